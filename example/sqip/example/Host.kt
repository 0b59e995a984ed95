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

  /**
   * Launches the verification that the caller started last, in the app's own [theme] when given,
   * or returns null when it started none.
   */
  fun launch(theme: Int = 0): ActivityController<BuyerVerificationActivity>? {
    val intent = shadowOf(caller.get()).nextStartedActivityForResult ?: return null
    started = intent
    caller.pause()
    return Robolectric.buildActivity(BuyerVerificationActivity::class.java, intent.intent)
      .apply { if (theme != 0) get().setTheme(theme) }
      .setup()
  }

  /** Runs the main thread until the verification finishes. */
  fun awaitFinish(verification: ActivityController<BuyerVerificationActivity>) =
    runMainThreadUntil("The verification's finish") { verification.get().isFinishing }

  /** Runs the main thread until the 3-D Secure exchange has begun. */
  fun awaitChallenge(server: VerificationServer) =
    runMainThreadUntil("A 3-D Secure exchange") { server.challengeExchanges > 0 }

  private fun runMainThreadUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "$what did not come in $timeoutMs ms" }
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
    val events = { synchronized(server) { server.events.toList() } }
    runMainThreadUntil("The events' upload") { events().count { it["event"] in ends } >= caller.get().results.size }
    return events()
  }

  @Suppress("DEPRECATION")
  fun goOffline() {
    val connectivity = caller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setActiveNetworkInfo(null)
  }
}
