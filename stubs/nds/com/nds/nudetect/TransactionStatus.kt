// Stand-in for the 3-D Secure SDK, which no registry serves: the transaction statuses of EMV 3-D Secure.
package com.nds.nudetect

enum class TransactionStatus(val code: String) {
  SUCCESS("Y"),
  NOT_AUTHENTICATED("N"),
  AUTHENTICATION_NOT_PERFORMED("U"),
  ATTEMPTS_PROCESSING_PERFORMED("A"),
  CHALLENGE_REQUIRED("C"),
  DECOUPLED_AUTHENTICATION("D"),
  REJECTED("R"),
  INFORMATIONAL_ONLY("I"),
  CHALLENGE_SUPPRESSED("S");

  companion object {
    fun fromCode(code: String) = values().first { it.code == code }
  }
}
