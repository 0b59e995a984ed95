package sqip.example

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import sqip.internal.SqipInitProvider
import sqip.internal.UrlModule
import sqip.internal.verification.BuyerVerificationActivity
import sqip.stub.VerificationServer

/**
 * Does the Android host's part under Robolectric: creates the library's provider at app start,
 * launches the activity that the caller started, runs the main thread, and hands the result back.
 */
class Host(serverUrl: String) {
  val caller: ActivityController<CallerActivity>
  private var started: IntentForResult? = null

  init {
    System.setProperty(UrlModule.BASE_URL_PROPERTY, serverUrl)
    Robolectric.setupContentProvider(SqipInitProvider::class.java, "sqip.verifybuyer.init")
    caller = Robolectric.buildActivity(CallerActivity::class.java).setup()
  }

  /** Launches the verification that the caller started last, or returns null when it started none. */
  fun launch(): ActivityController<BuyerVerificationActivity>? {
    val intent = shadowOf(caller.get()).nextStartedActivityForResult ?: return null
    started = intent
    caller.pause()
    return Robolectric.buildActivity(BuyerVerificationActivity::class.java, intent.intent).setup()
  }

  /** Runs the main thread until the verification finishes; fails after [timeoutMs]. */
  fun awaitFinish(verification: ActivityController<BuyerVerificationActivity>, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!verification.get().isFinishing) {
      check(System.currentTimeMillis() < end) { "The verification did not finish in $timeoutMs ms" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** Hands the finished verification's result to the caller, which comes back to the foreground. */
  fun deliver(verification: ActivityController<BuyerVerificationActivity>) {
    val finished = shadowOf(verification.get())
    shadowOf(caller.get()).receiveResult(started!!.intent, finished.resultCode, finished.resultIntent)
    verification.pause().stop().destroy()
    caller.resume()
  }

  /** Waits until the server has received the events that end each result the caller got. */
  fun awaitUploads(server: VerificationServer): List<Map<*, *>> {
    val ends = setOf("BuyerVerificationSuccess", "BuyerVerificationError", "BuyerVerificationCancel")
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end) {
      val events = synchronized(server) { server.events.toList() }
      if (events.count { it["event"] in ends } >= caller.get().results.size) return events
      Thread.sleep(20)
    }
    error("The server did not receive the events")
  }

  @Suppress("DEPRECATION")
  fun goOffline() {
    val connectivity = caller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setActiveNetworkInfo(null)
  }
}
