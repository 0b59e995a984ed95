/*
 * Runs buyer verification for a BuyerVerificationActivity as a state machine. The state lives in
 * currentState, with the token, challenge URL, start time and challenged flag, and is written to
 * the saved-instance Bundle so a recreated activity can resume. continueFlow dispatches on the
 * state: it asks the request handler to create a verification, runs a challenge URL through the
 * verification service on top of the attached activity, and reports the challenge outcome with an
 * update request. Every handler response goes through handleResponse, which starts another
 * challenge or update, or ends the activity with a success or error result after logging the
 * elapsed time and uploading logs. onActivityCreated must run before continueFlow, because
 * startCreateVerification dereferences parameters read from the activity's intent.
 */
package sqip.internal.verification

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import androidx.annotation.VisibleForTesting
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import sqip.BuyerAction.Charge
import sqip.BuyerVerificationResult
import sqip.BuyerVerificationResult.Error.Code
import sqip.Contact
import sqip.SquareIdentifier.LocationToken
import sqip.internal.Result
import sqip.internal.event.EventLogger
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationCancel
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationChallengePending
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationError
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationStarted
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationSuccess
import sqip.internal.event.IapEvent.CardEntry.ConfigurationChange
import sqip.internal.verification.BuyerVerificationActivity.Companion.CHALLENGED_USER_KEY
import sqip.internal.verification.BuyerVerificationActivity.Companion.CHALLENGE_URL_KEY
import sqip.internal.verification.BuyerVerificationActivity.Companion.VERIFICATION_START_KEY
import sqip.internal.verification.BuyerVerificationActivity.Companion.VERIFICATION_STATE_KEY
import sqip.internal.verification.BuyerVerificationActivity.Companion.VERIFICATION_TOKEN_KEY
import sqip.internal.verification.BuyerVerificationActivity.Companion.VERIFY_BUYER_PARAMS_KEY
import sqip.internal.verification.BuyerVerificationState.COMPLETED_NUDATA
import sqip.internal.verification.BuyerVerificationState.FAILED_FLOW
import sqip.internal.verification.BuyerVerificationState.FAILED_NUDATA
import sqip.internal.verification.BuyerVerificationState.FINISHED_CREATE_VERIFICATION
import sqip.internal.verification.BuyerVerificationState.FINISHED_UPDATE_VERIFICATION
import sqip.internal.verification.BuyerVerificationState.INITIAL_STATE
import sqip.internal.verification.BuyerVerificationState.STARTED_CREATE_VERIFICATION
import sqip.internal.verification.BuyerVerificationState.STARTED_UPDATE_VERIFICATION
import sqip.internal.verification.models.ConnectChallengeType
import sqip.internal.verification.models.ConnectChallengeType.NUDATA_THREEDS
import sqip.internal.verification.models.ConnectChallengeUpdate
import sqip.internal.verification.models.NuDataVerificationStatus
import sqip.internal.verification.models.VerificationStatus
import sqip.internal.verification.service.VerificationService
import sqip.verifybuyer.R

@Singleton
internal class BuyerVerificationController @Inject constructor(
  private val buyerVerificationRequestHandler: BuyerVerificationRequestHandler,
  private val verificationService: VerificationService,
  private val eventLogger: EventLogger,
  private val resources: Resources
) {

  /**
   * The attached activity, or null after onActivityDestroyed. While it is null, finish calls
   * deliver no result and no challenge is started.
   */
  private var activity: BuyerVerificationActivity? = null

  /**
   * Read from the intent on every create. startCreateVerification requires it to be non-null.
   */
  private var verifyBuyerParameters: VerifyBuyerParametersParcelable? = null
  /**
   * Decides what continueFlow does next. It is saved to outState, so a recreated activity resumes
   * from here instead of starting over.
   */
  private var currentState = INITIAL_STATE
  /**
   * Epoch milliseconds used as the baseline for the durations logged on success, error and cancel.
   */
  private var verificationStartTime = 0L
  /**
   * Token from the latest PENDING response. It is empty until one arrives and is sent with every
   * update request.
   */
  private var verificationToken = ""
  /**
   * Notification URL of the challenge being run. It is empty until a PENDING response names one.
   */
  private var currentChallengeUrl = ""
  /**
   * Set once a challenge has been started. It is reported in the success result and event.
   */
  private var didChallengeUser = false

  fun onActivityCreated(
    buyerVerificationActivity: BuyerVerificationActivity,
    savedInstanceState: Bundle?
  ) {
    val customThemeAttributes = computeCustomThemeAttributes(buyerVerificationActivity)
    eventLogger.updateCustomThemeAttributes(customThemeAttributes)
    verifyBuyerParameters = buyerVerificationActivity.intent?.getParcelableExtra(VERIFY_BUYER_PARAMS_KEY)
    // On restore the saved start time is kept, so durations span recreations. For example, if the
    // activity was created at 1000 and recreated at 5000, a success at 9000 logs 8000.
    verificationStartTime = savedInstanceState?.getLong(
      VERIFICATION_START_KEY,
      System.currentTimeMillis()
    ) ?: System.currentTimeMillis()

    // The nullable cast turns a missing key into INITIAL_STATE rather than a cast failure.
    currentState = (savedInstanceState?.getSerializable(VERIFICATION_STATE_KEY) as BuyerVerificationState?) ?: INITIAL_STATE

    verificationToken = savedInstanceState?.getString(VERIFICATION_TOKEN_KEY, "") ?: ""

    currentChallengeUrl = savedInstanceState?.getString(CHALLENGE_URL_KEY, "") ?: ""

    didChallengeUser = savedInstanceState?.getBoolean(CHALLENGED_USER_KEY) ?: false

    // Only a fresh start logs the started event, so a recreation is not counted twice. A restore
    // hands the bundle to the event logger instead.
    if (savedInstanceState == null) {
      verifyBuyerParameters?.params?.let {
        eventLogger.log(
          BuyerVerificationStarted(
            it.action.javaClass.simpleName.uppercase(Locale.US),
            (it.action as? Charge)?.money?.amount ?: -1,
            (it.action as? Charge)?.money?.currencyCode?.code,
            (it.squareIdentifier as? LocationToken)?.tokenId,
            it.contact.missingValuesToString()
          )
        )
      }
    } else {
      eventLogger.onRestoreInstanceState(savedInstanceState)
    }

    this.activity = buyerVerificationActivity
  }

  fun onActivityDestroyed(buyerVerificationActivity: BuyerVerificationActivity) {
    // A configuration change is logged here because the destroy is followed by a recreation that
    // restores the saved state.
    if(buyerVerificationActivity.isChangingConfigurations) {
      eventLogger.log(ConfigurationChange)
    }
    // The reference is cleared only when it is the instance being destroyed, so a different
    // activity attached in the meantime keeps its reference.
    if (this.activity == buyerVerificationActivity) this.activity = null
  }

  /**
   * Logs are uploaded even when no activity is attached, in which case the result is not
   * delivered.
   */
  private fun finishWithSuccess(successResult: BuyerVerificationSuccessResult) {
    eventLogger.log(
      BuyerVerificationSuccess(
        successResult.hasChallengedUser,
        System.currentTimeMillis() - verificationStartTime
      )
    )

    eventLogger.uploadLogs()
    this.activity?.finishWithSuccess(successResult)
  }

  private fun finishWithError(errorResult: BuyerVerificationFailureResult) {
    eventLogger.log(
      BuyerVerificationError(
        errorResult.code.toString(),
        errorResult.message,
        System.currentTimeMillis() - verificationStartTime
      )
    )

    eventLogger.uploadLogs()
    activity?.finishWithError(errorResult)
  }

  /**
   * Does not use finishWithError, so a cancel is logged as a cancel event with its own duration
   * rather than as an error event.
   */
  fun onCancel() {
    eventLogger.log(BuyerVerificationCancel(System.currentTimeMillis() - verificationStartTime))
    eventLogger.uploadLogs()
    activity?.finishWithError(BuyerVerificationFailureResult(
      code = BuyerVerificationResult.Error.Code.CANCELED,
      message = resources.getString(R.string.sqip_error_message_user_canceled),
      debugCode = "buyer_verification_canceled",
      debugMessage = resources.getString(R.string.sqip_debug_error_message_user_canceled)
    ))
  }

  /**
   * Writes the same keys that onActivityCreated reads back.
   */
  fun onSaveInstanceState(outState: Bundle) {
    eventLogger.onSaveInstanceState(outState)
    outState.putLong(VERIFICATION_START_KEY, verificationStartTime)
    outState.putSerializable(VERIFICATION_STATE_KEY, currentState)
    outState.putString(VERIFICATION_TOKEN_KEY, verificationToken)
    outState.putString(CHALLENGE_URL_KEY, currentChallengeUrl)
    outState.putBoolean(CHALLENGED_USER_KEY, didChallengeUser)
  }

  /**
   * errorCode is used raw as the debug code and with a "buyer_verification_" prefix inside both
   * message strings.
   */
  private fun finishWithUsageError(errorCode: String) {
    val code = Code.USAGE_ERROR
    val message = resources.getString(sqip.internal.R.string.sqip_developer_error_message, "buyer_verification_$errorCode")
    val debugMessage = String.format(Locale.US, resources.getString(sqip.internal.R.string.sqip_debug_message_unexpected), "buyer_verification_$errorCode")
    finishWithError(BuyerVerificationFailureResult(code, message, errorCode, debugMessage))
  }

  /**
   * Shared outcome for FAILED and CANCELED server statuses and for both failure states.
   */
  private fun finishWithFailure() {
    val code = Code.FAILED
    val message = resources.getString(R.string.sqip_verify_buyer_failure_message)
    val debugMessage = resources.getString(R.string.sqip_verify_buyer_debug_failure_message)
    finishWithError(BuyerVerificationFailureResult(code, message, "buyer_verification_failed", debugMessage))
  }

  /**
   * The STARTED states do nothing because a handler callback is still pending. The FINISHED states
   * rerun the saved challenge URL, for example after a recreation interrupted it. A blank URL or
   * token ends the flow with a usage error.
   */
  fun continueFlow() {
    when (currentState) {
      INITIAL_STATE -> startCreateVerification()
      STARTED_CREATE_VERIFICATION -> { /* no-op while we wait for BuyerVerificationRequestHandler response */
      }
      FINISHED_CREATE_VERIFICATION -> {
        if (currentChallengeUrl.isNotBlank()) {
          startVerificationService(currentChallengeUrl)
        } else {
          finishWithUsageError(UNEXPECTED_ERROR_CODE)
        }
      }
      STARTED_UPDATE_VERIFICATION -> { /* no-op while we wait for BuyerVerificationRequestHandler response */
      }
      FINISHED_UPDATE_VERIFICATION -> {
        if (currentChallengeUrl.isNotBlank()) {
          startVerificationService(currentChallengeUrl)
        } else {
          finishWithUsageError(UNEXPECTED_ERROR_CODE)
        }
      }
      COMPLETED_NUDATA -> {
        // Resends the completed-challenge update from the saved token and URL.
        if (verificationToken.isNotBlank() && currentChallengeUrl.isNotBlank()) {
          startUpdateVerification(verificationToken, NuDataVerificationStatus.COMPLETED ,currentChallengeUrl)
        } else {
          finishWithUsageError(UNEXPECTED_ERROR_CODE)
        }
      }
      FAILED_NUDATA -> finishWithFailure()
      FAILED_FLOW -> finishWithFailure()
    }
  }

  private fun startCreateVerification() {
    // The state is set before the request is made, so a continueFlow call during the wait is a
    // no-op instead of a second create.
    currentState = BuyerVerificationState.STARTED_CREATE_VERIFICATION
    buyerVerificationRequestHandler.createVerification(
      verifyBuyerParameters!!.params
    ) { result -> onCreateVerificationSuccess(result) }
  }

  private fun startUpdateVerification(
    token: String,
    status: NuDataVerificationStatus,
    notificationUrl: String
  ) {
    // Same guard as create: a pending update turns continueFlow into a no-op.
    currentState = BuyerVerificationState.STARTED_UPDATE_VERIFICATION
    // The body is a one-element list holding a NUDATA_THREEDS update with the given status and
    // notification URL.
    buyerVerificationRequestHandler.updateVerification(
      token,
      listOf(
        createChallengeUpdateWith(
          NUDATA_THREEDS,
          status,
          notificationUrl,
        )
      )
    ) { result -> onUpdateVerificationSuccess(result) }
  }

  /**
   * Receives failures as well as successes. The state moves to FINISHED before handling, so a
   * recreation during the following challenge restarts it from currentChallengeUrl.
   */
  internal fun onCreateVerificationSuccess(result: Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) {
    currentState = BuyerVerificationState.FINISHED_CREATE_VERIFICATION
    handleResponse(result)
  }

  internal fun onUpdateVerificationSuccess(result: Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) {
    currentState = BuyerVerificationState.FINISHED_UPDATE_VERIFICATION
    handleResponse(result)
  }

  /**
   * Records the challenge outcome as a state, then always sends an update with the saved token,
   * whatever the status. The update response decides the final result.
   */
  internal fun handleVerificationServiceResponse(
    notificationUrl: String,
    status: NuDataVerificationStatus
  ) {
    currentState = if (status == NuDataVerificationStatus.COMPLETED) {
      BuyerVerificationState.COMPLETED_NUDATA
    } else {
      BuyerVerificationState.FAILED_NUDATA
    }
    startUpdateVerification(verificationToken, status, notificationUrl)
  }

  private fun startVerificationService(notificationUrl: String) {
    // The challenge runs on top of the attached activity; with none left (the buyer backed out
    // while the request ran), no challenge is started.
    verificationService.verify(activity ?: return, notificationUrl, eventLogger) { url, status ->
      handleVerificationServiceResponse(url, status)
    }
  }

  /**
   * UNKNOWN_VERIFICATION_STATUS, and a PENDING response without an incomplete challenge, both send
   * a FAILED update. PENDING with an incomplete challenge runs the challenge instead. FAILED and
   * CANCELED end with the failure result, COMPLETED ends with success, and an error result is
   * passed on unchanged.
   */
  private fun handleResponse(result: Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) {
    if (result.isSuccess) {
      // Relies on the success value being present whenever isSuccess is true.
      val verifyBuyerSuccessResponse = result.successValue!!
      when (verifyBuyerSuccessResponse.status) {
        VerificationStatus.UNKNOWN_VERIFICATION_STATUS -> {
          startUpdateVerification(verificationToken, NuDataVerificationStatus.FAILED, currentChallengeUrl)
        }
        VerificationStatus.PENDING -> {
          // Stored before any branch, so the update sent next uses this response's token.
          verificationToken = verifyBuyerSuccessResponse.token
          if (verifyBuyerSuccessResponse.challenges != null &&
            verifyBuyerSuccessResponse.challenges!!.containsIncompleteChallenge()
          ) {
            // Logs progress. For example, three challenges with one completed logs 1 and 3.
            eventLogger.log(
              BuyerVerificationChallengePending(
                verifyBuyerSuccessResponse.challenges!!.countCompletedChallenges(),
                verifyBuyerSuccessResponse.challenges!!.size
              )
            )
            val challenge = verifyBuyerSuccessResponse.challenges!!.findFirstIncompleteChallenge()
            didChallengeUser = true

            // Only the first incomplete challenge is run; the update that follows returns the next
            // status.
            // Kept for continueFlow, which restarts the challenge after a recreation.
            currentChallengeUrl = challenge.nudata_verification!!.notification_url!!
            startVerificationService(currentChallengeUrl)
          } else {
            startUpdateVerification(verificationToken, NuDataVerificationStatus.FAILED, currentChallengeUrl)
          }
        }
        VerificationStatus.FAILED -> finishWithFailure()
        // The success carries whether any challenge ran during this flow and the token from this
        // final response.
        VerificationStatus.COMPLETED -> finishWithSuccess(BuyerVerificationSuccessResult(didChallengeUser, verifyBuyerSuccessResponse.token))
        VerificationStatus.CANCELED -> finishWithFailure()
      }
    } else {
      val error = result.error!!
      finishWithError(error)
    }
  }

  private fun createChallengeUpdateWith(
    challengeType: ConnectChallengeType,
    verificationStatus: NuDataVerificationStatus,
    notificationUrl: String
  ): ConnectChallengeUpdate {
    // Wraps the status and URL in the single challenge-update shape sent by
    // startUpdateVerification.
    return ConnectChallengeUpdate(
      type = challengeType,
      nudata_verification = NuDataVerification(
        status = verificationStatus,
        notification_url = notificationUrl
      )
    )
  }

  // Lists the names of the theme attributes whose values differ from the base buyer verification theme.
  private fun computeCustomThemeAttributes(activity: Activity): String {
    // A fresh theme with only the base style applied, forced, gives the reference values that the
    // activity's theme is compared against.
    val defaultAttributesTheme = activity.resources.newTheme().apply {
      applyStyle(R.style.sqip_Theme_BaseBuyerVerification, true)
    }
    // Array order matters: the indices recorded below map back into this array to get attribute
    // names.
    val themeAttributes = intArrayOf(
      android.R.attr.buttonStyle,
      android.R.attr.editTextStyle,
      android.R.attr.windowAnimationStyle,
      android.R.attr.actionBarStyle,
      android.R.attr.alertDialogStyle,
      android.R.attr.alertDialogTheme,
      sqip.internal.R.attr.sqipActivityTitle,
      android.R.attr.colorAccent,
      android.R.attr.colorPrimary,
      android.R.attr.colorPrimaryDark,
      sqip.internal.R.attr.sqipCustomParentTheme,
      android.R.attr.homeAsUpIndicator,
      android.R.attr.colorBackgroundCacheHint,
      android.R.attr.textColorHint,
      android.R.attr.windowActionBar,
      android.R.attr.windowIsTranslucent,
      android.R.attr.windowNoTitle,
      android.R.attr.windowBackground
    )

    // Both arrays are obtained with the same attribute array, so index i refers to the same
    // attribute in each.
    val defaultTypedArray = defaultAttributesTheme.obtainStyledAttributes(themeAttributes)
    val customTypedArray = activity.theme.obtainStyledAttributes(themeAttributes)
    val customAttributes = mutableListOf<Int>()

    // Each index gets two new TypedValues: getValue leaves a TypedValue unchanged for an attribute
    // that a theme does not define, so reused ones would compare it on the previous index's values.
    themeAttributes.indices.forEach { themeAttributeIndex ->
      val defaultValue = TypedValue()
      val customValue = TypedValue()
      defaultTypedArray.getValue(themeAttributeIndex, defaultValue)
      customTypedArray.getValue(themeAttributeIndex, customValue)
      // Any differing field marks the attribute as customised.
      if (defaultValue.differentTypedValues(customValue)) {
        customAttributes.add(themeAttributeIndex)
      }
    }
    // joinToString uses ", " by default. For example, if colorAccent and windowBackground differ
    // the result is "colorAccent, windowBackground", and with no differences it is an empty
    // string.
    val customThemeAttributes = customAttributes.joinToString { attributeIndex ->
      resources.getResourceEntryName(themeAttributes[attributeIndex])
    }
    // Recycled only after every value and name has been read.
    defaultTypedArray.recycle()
    customTypedArray.recycle()
    return customThemeAttributes
  }

  /**
   * Compares each field that getValue fills in, so a change in type, data, string or resource id
   * all count as a difference.
   */
  private fun TypedValue.differentTypedValues(themeTypedValue: TypedValue): Boolean {
    return this.type != themeTypedValue.type ||
      this.string != themeTypedValue.string ||
      this.data != themeTypedValue.data ||
      this.assetCookie != themeTypedValue.assetCookie ||
      this.resourceId != themeTypedValue.resourceId ||
      this.density != themeTypedValue.density
  }

  /**
   * Builds a comma-separated list of absent contact fields. For example, a contact missing only
   * email and city gives "email, city". Address lines count as missing when null or empty.
   */
  private fun Contact.missingValuesToString(): String {
    val missingValues = StringBuilder()

    missingValues.append(if (this.family_name == null) "family_name, " else "")
    missingValues.append(if (this.email == null) "email, " else "")
    missingValues.append(if (this.phone == null) "phone, " else "")
    missingValues.append(if (this.address_lines.isNullOrEmpty()) "address_lines, " else "")
    missingValues.append(if (this.city == null) "city, " else "")
    missingValues.append(if (this.region == null) "region, " else "")
    missingValues.append(if (this.postal_code == null) "postal_code, " else "")
    missingValues.append(if (this.country_code == null) "country_code, " else "")

    // Drop the trailing ", "
    if (missingValues.isNotEmpty()) missingValues.setLength(missingValues.length - 2)
    return missingValues.toString()
  }

  /**
   * Lets tests check whether an activity is currently attached.
   */
  @VisibleForTesting
  fun hasActivity() = activity != null

  companion object {
    /**
     * Passed to finishWithUsageError when continueFlow finds a blank token or URL in a state that
     * needs one.
     */
    private const val UNEXPECTED_ERROR_CODE: String = "buyer_verification_unexpected_buyer_verification_failure"
  }
}
