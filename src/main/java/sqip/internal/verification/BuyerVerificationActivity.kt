/*
 * Hosts the buyer verification screen. A caller launches it through start, with the parameters
 * wrapped in a parcelable extra. The activity passes lifecycle events and back or up navigation to
 * a BuyerVerificationController, which it gets from the component in ActivityControllerProvider.
 * The flow ends through finishWithSuccess or finishWithError. Both return RESULT_OK and mark the
 * outcome with a boolean extra. onActivityResult in the companion reads that flag to pick which
 * parcelable to unpack into a BuyerVerificationResult for the callback.
 */
package sqip.internal.verification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import sqip.BuyerVerificationResult
import sqip.Callback
import sqip.InAppPaymentsSdk
import sqip.VerificationParameters
import sqip.internal.ActivityControllerProvider
import sqip.internal.BuyerVerificationActivityComponent
import sqip.internal.SqipActivityDebouncer
import sqip.verifybuyer.R

class BuyerVerificationActivity : AppCompatActivity() {

  private lateinit var activityController: BuyerVerificationController
  private var buyerVerificationActivityComponent: BuyerVerificationActivityComponent? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.sqip_activity_buyer_verification)
    // Puts back the application id saved in onSaveInstanceState before the controller is obtained.
    // On a first launch savedInstanceState is null and nothing is set.
    savedInstanceState?.getString(APPLICATION_ID_KEY)?.let(InAppPaymentsSdk::setSquareApplicationId)
    buyerVerificationActivityComponent = ActivityControllerProvider.getActivityComponent()
    activityController = buyerVerificationActivityComponent!!.buyerVerificationActivityController()
    activityController.onActivityCreated(this, savedInstanceState)

    // Runs only after onActivityCreated has handed the controller this activity and any saved
    // state.
    activityController.continueFlow()
  }

  fun finishWithSuccess(result: BuyerVerificationSuccessResult) {
    val resultData = Intent()
    resultData.putExtra(ACTIVITY_RESULT_SUCCESS, true)
    resultData.putExtra(BUYER_VERIFICATION_SUCCESS_RESULT, result)
    setResult(Activity.RESULT_OK, resultData)
    ActivityControllerProvider.clear()
    finish()
  }

  fun finishWithError(result: BuyerVerificationFailureResult) {
    val resultData = Intent()
    resultData.putExtra(ACTIVITY_RESULT_SUCCESS, false)
    resultData.putExtra(BUYER_VERIFICATION_FAILURE_RESULT, result)
    // A failure still returns RESULT_OK. The outcome travels in the ACTIVITY_RESULT_SUCCESS extra,
    // not the result code.
    setResult(Activity.RESULT_OK, resultData)
    ActivityControllerProvider.clear()
    finish()
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun onBackPressed() {
    // Back does not finish the activity here. The controller's onCancel decides how the flow ends.
    activityController.onCancel()
  }

  override fun onSupportNavigateUp(): Boolean {
    activityController.onCancel()
    return true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saved next to the controller's own state so onCreate can put it back when the activity is
    // recreated.
    outState.putString(APPLICATION_ID_KEY, InAppPaymentsSdk.getSquareApplicationId())
    activityController.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    super.onDestroy()
    activityController.onActivityDestroyed(this)
  }

  companion object {
    const val VERIFY_BUYER_PARAMS_KEY = "VERIFY_BUYER_PARAMS_KEY"
    const val VERIFICATION_START_KEY = "VERIFICATION_START_KEY"
    const val VERIFICATION_STATE_KEY = "VERIFICATION_STATE_KEY"
    const val VERIFICATION_TOKEN_KEY = "VERIFICATION_TOKEN_KEY"
    const val CHALLENGED_USER_KEY = "CHALLENGED_USER_KEY"
    const val CHALLENGE_URL_KEY = "CHALLENGE_URL_KEY"

    private const val APPLICATION_ID_KEY = "APPLICATION_ID_KEY"
    private const val ACTIVITY_RESULT_SUCCESS = "com.squareup.ACTIVITY_RESULT_SUCCESS"
    private const val BUYER_VERIFICATION_SUCCESS_RESULT = "BUYER_VERIFICATION_SUCCESS_RESULT"
    private const val BUYER_VERIFICATION_FAILURE_RESULT = "BUYER_VERIFICATION_FAILURE_RESULT"

    fun start(activity: Activity, verificationParameters: VerificationParameters, requestCode: Int) {
      val tag = BuyerVerificationActivity::class.simpleName!!
      // If the debouncer refuses this tag for the given activity, start returns without launching
      // anything.
      if (!SqipActivityDebouncer.install(activity, tag)) {
        return
      }
      val verificationIntent = Intent(activity, BuyerVerificationActivity::class.java).apply {
        // Limiting the intent to the caller's own package keeps it from resolving to a component
        // in another app.
        this.setPackage(activity.packageName)
        putExtra(VERIFY_BUYER_PARAMS_KEY, VerifyBuyerParametersParcelable(verificationParameters))
      }
      activity.startActivityForResult(verificationIntent, requestCode)
    }

    fun onActivityResult(data: Intent?, callback: Callback<BuyerVerificationResult>) {
      // A null intent, or one without the flag, leaves the callback uncalled.
      if (data != null && data.hasExtra(ACTIVITY_RESULT_SUCCESS)) {
        val resultSuccess = data.getBooleanExtra(ACTIVITY_RESULT_SUCCESS, false)
        val verificationResult = if (resultSuccess) {
          // If the flag is true but the success parcelable is absent, the `!!` throws. The same
          // holds for the failure branch below.
          val result = data.getParcelableExtra<BuyerVerificationSuccessResult>(BUYER_VERIFICATION_SUCCESS_RESULT)!!
          BuyerVerificationResult.Success(
              hasChallengedUser = result.hasChallengedUser,
              verificationToken = result.verificationToken
          )
        } else {
          val result = data.getParcelableExtra<BuyerVerificationFailureResult>(BUYER_VERIFICATION_FAILURE_RESULT)!!
          BuyerVerificationResult.Error(result.code, result.message, result.debugCode, result.debugMessage)
        }
        callback.onResult(verificationResult)
      }
    }
  }
}
