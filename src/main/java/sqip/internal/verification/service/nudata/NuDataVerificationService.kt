/*
 * Runs buyer verification through the NuData ThreeDSWidget and reports the outcome, together with
 * the notification URL, through a callback from the caller. verify stores the logger and callback
 * in fields, builds the directory-server config once per instance and reuses it on later calls,
 * then starts the widget. The widget callbacks log events and map the results: a completed
 * challenge with SUCCESS gives COMPLETED, and any other status or a transaction error gives
 * FAILED. The lambdas read the fields when they fire, so a later verify call redirects the reports
 * of a widget that is still running.
 */
package sqip.internal.verification.service.nudata

import android.app.Activity
import com.nds.nudetect.TransactionStatus
import com.nds.threeds.core.EMVUiCustomization
import com.nds.threeds.widget.Configuration
import com.nds.threeds.widget.DsConfig
import com.nds.threeds.widget.ThreeDSCallbacks
import com.nds.threeds.widget.ThreeDSWidget
import java.lang.ref.WeakReference
import sqip.internal.R.attr
import sqip.internal.event.EventLogger
import sqip.internal.event.IapEvent.BuyerVerification.NuDataAuthenticationRequestCompleted
import sqip.internal.event.IapEvent.BuyerVerification.NuDataChallengeCompleted
import sqip.internal.event.IapEvent.BuyerVerification.NuDataError
import sqip.internal.verification.models.NuDataVerificationStatus
import sqip.internal.verification.service.VerificationService
import sqip.verifybuyer.R.string
import sqip.verifybuyer.R.style

/**
 * Concrete class for the NuData Client-side Mobile SDK
 *
 */
internal class NuDataVerificationService : VerificationService {
  /**
   * Both lateinit fields are assigned in verify before the widget starts, so they are set before
   * any widget callback reads them.
   */
  private lateinit var eventLogger: EventLogger
  private lateinit var callback: (String, NuDataVerificationStatus) -> Unit
  private var dsConfig: DsConfig? = null

  override fun verify(
    activity: Activity,
    notificationUrl: String,
    eventLogger: EventLogger,
    callback: (notificationUrl: String, status: NuDataVerificationStatus) -> Unit
  ) {
    this.eventLogger = eventLogger
    this.callback = callback
    if (dsConfig == null) {
      dsConfig = createDsConfig()
    }
    // The non-null assertion holds because the branch above has just filled dsConfig when it was
    // null.
    startThreeDSWidget(activity, dsConfig!!, notificationUrl)
  }

  private fun startThreeDSWidget(
    activity: Activity,
    dsConfig: DsConfig,
    notificationUrl: String
  ) {
    // Set-up the call-back object
    val threeDSCallbacks = ThreeDSCallbacks().apply {
      // Only SUCCESS maps to COMPLETED; for example, REJECTED or CHALLENGE_REQUIRED both report
      // FAILED.
      challenge.completed = {
        it.transStatus.apply {
          eventLogger.log(NuDataChallengeCompleted(enumClassName()))
          if (this == TransactionStatus.SUCCESS) {
            callback(notificationUrl, NuDataVerificationStatus.COMPLETED)
          } else {
            callback(notificationUrl, NuDataVerificationStatus.FAILED)
          }
        }
      }

      // The error may be null; the template then logs the text "null" as the code, and the
      // description is null.
      transaction.error = {
        eventLogger.log(NuDataError("${it?.errorCode}", it?.errorDescription))
        callback(notificationUrl, NuDataVerificationStatus.FAILED)
      }

      // This branch only logs; the caller is told the result only through a completed challenge or
      // an error.
      authenticate.after = {
        it.transStatus.apply {
          eventLogger.log(NuDataAuthenticationRequestCompleted(enumClassName()))
        }
      }
    }

    // Set-up the configuration object
    val threeDSConfiguration = Configuration(
      client3DSEndpoint = notificationUrl,
      activity = WeakReference(activity),
      callbacks = threeDSCallbacks,
      uiCustomization = null,
      dsConfig = dsConfig
    ).apply {
      // The customization is built here instead of in the constructor because it needs the
      // activity's theme.
      uiCustomization = EMVUiCustomization().apply {
        setTheme(style.sqip_Theme_BuyerVerification)
        // Uses the theme attribute sqipActivityTitle when it resolves to a string, otherwise the
        // default header resource; the typed array is recycled right after it is read.
        toolbar().setHeaderText(
          activity.theme.obtainStyledAttributes(intArrayOf(attr.sqipActivityTitle))
            .run { getString(0).also { recycle() } }
            ?: activity.getString(string.sqip_verify_buyeraction_bar_header)
        )
      }
      timeout = 30
    }

    // Start widget
    ThreeDSWidget(threeDSConfiguration).start()
  }

  /**
   * Servers with a null or empty caCert are dropped before mapping, so the config may hold fewer
   * servers than DirectoryServers lists.
   */
  private fun createDsConfig(): DsConfig {
    val emvDirServers =
      DirectoryServers.getAllDirectoryServers()
        .asSequence()
        .filter { it.caCert.isNullOrEmpty().not() }
        .map { emvDirServerMapper(it) }
        .toMutableList()
    return DsConfig(emvDirServers)
  }

  /**
   * Gives fixed names for logging; any status not listed is logged as UNKNOWN_TRANSACTION_STATUS.
   */
  private fun TransactionStatus.enumClassName() = when (this) {
    TransactionStatus.SUCCESS -> "SUCCESS"
    TransactionStatus.NOT_AUTHENTICATED -> "NOT_AUTHENTICATED"
    TransactionStatus.AUTHENTICATION_NOT_PERFORMED -> "AUTHENTICATION_NOT_PERFORMED"
    TransactionStatus.ATTEMPTS_PROCESSING_PERFORMED -> "ATTEMPTS_PROCESSING_PERFORMED"
    TransactionStatus.CHALLENGE_REQUIRED -> "CHALLENGE_REQUIRED"
    TransactionStatus.DECOUPLED_AUTHENTICATION -> "DECOUPLED_AUTHENTICATION"
    TransactionStatus.REJECTED -> "REJECTED"
    TransactionStatus.INFORMATIONAL_ONLY -> "INFORMATIONAL_ONLY"
    TransactionStatus.CHALLENGE_SUPPRESSED -> "CHALLENGE_SUPPRESSED"
    else -> "UNKNOWN_TRANSACTION_STATUS"
  }
}
