/*
 * Holds the enums and JSON classes shared by the create and update calls: challenge types and
 * statuses, the verification status, challenge errors, the challenge update sent on update and the
 * verification details sent on create.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonClass
import sqip.internal.verification.NuDataVerification
import sqip.internal.verification.create.InternalContact
import sqip.internal.verification.create.InternalMoney

enum class ConnectChallengeType {
  NUDATA_THREEDS,
  UNKNOWN_CHALLENGE_TYPE
}

enum class ConnectChallengeStatus {
  PENDING,
  COMPLETED,
  FAILED
}

enum class NuDataVerificationStatus {
  PENDING,
  COMPLETED,
  FAILED
}

/**
 * Moshi reads these by name, so a status not listed here makes parsing fail.
 */
enum class VerificationStatus {
  UNKNOWN_VERIFICATION_STATUS,
  PENDING,
  FAILED,
  COMPLETED,
  CANCELED
}

enum class ConnectChallengeErrorCategory {
  API_ERROR,
  AUTHENTICATION_ERROR,
  INVALID_REQUEST_ERROR
}

@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
data class ConnectChallengeUpdate(
  val type: ConnectChallengeType,
  val nudata_verification: NuDataVerification
)

@JsonClass(generateAdapter = true)
data class ConnectChallengeError(
  val code: ConnectErrorCodes,
  val detail: String,
  val field: String,
  val category: ConnectChallengeErrorCategory
)

@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
data class VerificationDetails(
  val billing_contact: InternalContact,
  val total: InternalMoney?,
  val intent: String
) {
  enum class Intent { STORE, CHARGE }
}
