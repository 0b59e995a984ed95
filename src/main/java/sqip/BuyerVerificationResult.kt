/*
 * Defines the two outcomes a caller receives, a token on success or a coded error, with generated
 * Moshi adapters for both.
 */
package sqip

import com.squareup.moshi.JsonClass

/** What a buyer verification returns to the caller's [Callback]. */
sealed class BuyerVerificationResult {

  @JsonClass(generateAdapter = true)
  data class Success(
    val hasChallengedUser: Boolean,
    val verificationToken: String
  ) : BuyerVerificationResult()

  @JsonClass(generateAdapter = true)
  data class Error(
    val code: Code,
    val message: String,
    val debugCode: String,
    val debugMessage: String
  ) : BuyerVerificationResult() {

    /**
     * Moshi writes these by constant name, so renaming a constant changes the JSON.
     */
    enum class Code {
      CANCELED,
      USAGE_ERROR,
      FAILED,
      NO_NETWORK,
      UNSUPPORTED_SDK_VERSION
    }
  }
}
