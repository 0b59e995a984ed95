/*
 * Acts as the app that asks for verification: verify starts BuyerVerificationActivity for a result
 * under a fixed request code, and onActivityResult passes the returned intent to that activity's
 * parser, whose callback prints and keeps each result.
 */
package sqip.example

import android.app.Activity
import android.content.Intent
import sqip.BuyerVerificationResult
import sqip.VerificationParameters
import sqip.internal.verification.BuyerVerificationActivity

/** Plays the calling app: starts a verification and prints the result its Callback receives. */
class CallerActivity : Activity() {
  /**
   * Results in arrival order; Host.awaitUploads waits until the server holds at least this many
   * end events.
   */
  val results = mutableListOf<BuyerVerificationResult>()

  fun verify(parameters: VerificationParameters) {
    BuyerVerificationActivity.start(this, parameters, REQUEST_CODE)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE) return
    BuyerVerificationActivity.onActivityResult(data) { result ->
      println("Result: $result")
      results.add(result)
    }
  }

  private companion object {
    const val REQUEST_CODE = 1
  }
}
