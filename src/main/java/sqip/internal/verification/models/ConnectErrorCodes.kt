/*
 * Holds the four strings of a Connect error and maps its code onto a known enum constant.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConnectErrorCodes(val code: String, val detail: String, val field: String, val category: String) {

  enum class Code {
    MISSING_REQUIRED_PARAMETER,
    NOT_AUTHORIZED,
    UNSUPPORTED_CLIENT_VERSION
  }

  fun codeAsEnum(): Code? {
    // Only an exact, case-sensitive name match such as "NOT_AUTHORIZED" yields a constant; any
    // other code returns null.
    return if (Code.values().map { it.name }.contains(code)) Code.valueOf(code) else null
  }
}
