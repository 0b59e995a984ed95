package sqip.internal.verification.service

import android.app.Activity
import sqip.internal.event.EventLogger
import sqip.internal.verification.models.NuDataVerificationStatus

/** Runs a challenge on top of the activity and reports its outcome for the notification URL. */
internal interface VerificationService {
  fun verify(
    activity: Activity,
    notificationUrl: String,
    eventLogger: EventLogger,
    callback: (notificationUrl: String, status: NuDataVerificationStatus) -> Unit
  )
}
