/*
 * Runs whole buyer verifications under Robolectric: each test has the caller ask for a
 * verification, launches BuyerVerificationActivity, waits for it to finish, hands its result back
 * and reads the caller's latest result. VerificationServer on loopback picks the outcome from the
 * payment source string alone. "refuse" and "cancel" give FAILED and CANCELED; "challenge" gives a
 * pending 3-D Secure challenge, which fails on "fail" and gets a 500 on "error"; "slow" delays
 * each answer by a second. Tokens count up from vtok:1 per server, so the numbers asserted count
 * the verifications one test has created.
 */
package sqip.internal.verification

import android.content.ComponentName
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import sqip.BuyerAction
import sqip.BuyerVerificationResult
import sqip.BuyerVerificationResult.Error.Code
import sqip.Contact
import sqip.Currency
import sqip.InAppPaymentsSdk
import sqip.Money
import sqip.SquareIdentifier.LocationToken
import sqip.VerificationParameters
import sqip.example.Host
import sqip.stub.VerificationServer
import sqip.verifybuyer.R

/** Verifications from a calling app, through the activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BuyerVerificationFlowTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own server whose token
   * counter starts again at vtok:1.
   */
  private val server = VerificationServer()
  /**
   * The application id is set while the field initialises, so it is in place before any test body
   * asks for a verification.
   */
  private val host = Host(server.url).also { InAppPaymentsSdk.setSquareApplicationId("sandbox-app") }

  /**
   * stop(0) shuts the server down without waiting, freeing its port after each test.
   */
  @After fun tearDown() = server.close()

  /**
   * The source string is what steers the server; the action defaults to storing, and the server
   * ignores the action.
   */
  private fun params(source: String, action: BuyerAction = BuyerAction.Store()) =
    VerificationParameters(source, action, LocationToken("location-1"), Contact.Builder().build("Ada"))

  private fun launch(source: String, action: BuyerAction = BuyerAction.Store()): ActivityController<BuyerVerificationActivity> {
    // The caller must ask first; launch gives the controller of the activity it started, and the
    // !! fails the test when nothing was started.
    host.caller.get().verify(params(source, action))
    return host.launch()!!
  }

  /**
   * The order matters: the result exists only once the activity has finished and been delivered;
   * last() picks this verification's result because the caller keeps earlier ones.
   */
  private fun finish(verification: ActivityController<BuyerVerificationActivity>): BuyerVerificationResult {
    host.awaitFinish(verification)
    host.deliver(verification)
    return host.caller.get().results.last()
  }

  private fun verify(source: String, action: BuyerAction = BuyerAction.Store()) = finish(launch(source, action))

  /**
   * The cast throws, failing the test, if the verification succeeded instead.
   */
  private fun failureCode(source: String) = (verify(source) as BuyerVerificationResult.Error).code

  @Test fun launchesThroughManifestWithThemeAndLayout() {
    val activity = launch("cnon:ok").get()
    // The theme is read from the activity's manifest entry, so this checks the declared theme
    // rather than one set at run time.
    val info = activity.packageManager.getActivityInfo(ComponentName(activity, BuyerVerificationActivity::class.java), 0)
    assertEquals(R.style.sqip_Theme_BuyerVerification, info.themeResource)
    // Exactly one child under the content frame shows a single layout was set.
    assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
  }

  /**
   * The first run uses the default theme, the second AppCompat's light NoActionBar theme, and each
   * run's start event lists the attributes its theme changes: none, then colorPrimary and
   * colorPrimaryDark.
   */
  @Test fun eventsCarryTheAttributesThatTheAppThemeChanges() {
    verify("cnon:ok")
    host.caller.get().verify(params("cnon:ok"))
    finish(host.launch(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)!!)
    // Only start events are kept, in upload order, so the list lines up with the two launches.
    val attributes = host.awaitUploads(server).filter { it["event"] == "BuyerVerificationStarted" }
      .map { it["custom_theme_attributes"] }
    assertEquals(listOf("", "colorPrimary, colorPrimaryDark"), attributes)
  }

  @Test fun storeAndChargeWithoutChallengeSucceedWithServerToken() {
    assertEquals(BuyerVerificationResult.Success(false, "vtok:1"), verify("cnon:ok"))
    // The charge of 250 EUR gets vtok:2 because the server numbers tokens across the whole test
    // and looks only at the source.
    assertEquals(BuyerVerificationResult.Success(false, "vtok:2"), verify("cnon:ok", BuyerAction.Charge(Money(250, Currency.EUR))))
  }

  @Test fun passedChallengeSucceedsAndUploadsEventsInOrder() {
    // The creation answer is PENDING with one NuData 3-D Secure challenge; the 3DS exchange
    // answers Y, so the update passes, since it needs every reported challenge COMPLETED and a
    // stored result of Y.
    assertEquals(BuyerVerificationResult.Success(true, "vtok:1"), verify("challenge-pass"))
    val events = host.awaitUploads(server)
    assertEquals(
      listOf("BuyerVerificationStarted", "BuyerVerificationChallengePending", "NuDataAuthenticationRequestCompleted",
        "NuDataChallengeCompleted", "BuyerVerificationSuccess"),
      events.map { it["event"] })
    // By the order just checked, events[3] is NuDataChallengeCompleted and events[4] is
    // BuyerVerificationSuccess.
    assertEquals("SUCCESS", (events[3]["values"] as Map<*, *>)["transactionStatus"])
    assertEquals(true, (events[4]["values"] as Map<*, *>)["challengedUser"])
  }

  @Test fun failedChallengeRefusedAndCanceledVerificationsFail() {
    // challenge-fail gets N from the 3DS exchange and challenge-error a 500 there, while refuse
    // and cancel end at creation; all four reach the caller as FAILED.
    assertEquals(Code.FAILED, failureCode("challenge-fail"))
    assertEquals(Code.FAILED, failureCode("challenge-error"))
    assertEquals(Code.FAILED, failureCode("refuse"))
    assertEquals(Code.FAILED, failureCode("cancel"))
  }

  @Test fun serverErrorForEmptyPaymentSourceIsUsageError() {
    // An empty source gets a 400 MISSING_REQUIRED_PARAMETER from the server, and the server's code
    // appears in the debug code after the buyer_verification_ prefix.
    val error = verify("") as BuyerVerificationResult.Error
    assertEquals(Code.USAGE_ERROR, error.code)
    assertEquals("buyer_verification_MISSING_REQUIRED_PARAMETER", error.debugCode)
  }

  @Test fun backAndUpCancel() {
    // The one-second delay on slow answers leaves time to back out before the verification
    // completes.
    val verification = launch("slow")
    verification.get().onBackPressed()
    assertEquals(Code.CANCELED, (finish(verification) as BuyerVerificationResult.Error).code)
    val second = launch("slow")
    second.get().onSupportNavigateUp()
    assertEquals(Code.CANCELED, (finish(second) as BuyerVerificationResult.Error).code)
    // The challenge asked for after the buyer left starts nothing; the next verification, answered
    // a second after it, runs the main thread past it.
    val left = launch("challenge-slow")
    left.get().onBackPressed()
    assertEquals(Code.CANCELED, (finish(left) as BuyerVerificationResult.Error).code)
    // vtok:4 because the three launches before it each created a verification on the server, even
    // the ones canceled.
    assertEquals(BuyerVerificationResult.Success(false, "vtok:4"), verify("slow"))
    // challengeExchanges counts requests on the 3DS path, so 0 shows the abandoned challenge never
    // reached the server.
    assertEquals(0, server.challengeExchanges)
  }

  @Test fun offlineDeviceGetsNoNetwork() {
    host.goOffline()
    // Offline gives NO_NETWORK even for a source the server would complete.
    assertEquals(Code.NO_NETWORK, failureCode("cnon:ok"))
  }

  @Test fun recreationWhileCreatingResumesAndLogsConfigurationChange() {
    // The recreation happens while the slow creation request is still out; getting vtok:1 shows
    // the recreated activity carries on the same verification rather than creating another.
    val verification = launch("slow").recreate()
    assertEquals(BuyerVerificationResult.Success(false, "vtok:1"), finish(verification))
    assertTrue(host.awaitUploads(server).any { it["event"] == "ConfigurationChange" })
  }

  @Test fun recreationWhileChallengeRunsResumesChallenge() {
    val verification = launch("challenge-slow")
    // Waiting until the server has begun the 3DS exchange makes the recreation happen
    // mid-challenge.
    host.awaitChallenge(server)
    assertEquals(BuyerVerificationResult.Success(true, "vtok:1"), finish(verification.recreate()))
  }

  @Test fun secondStartWhileUnderWayStartsNothing() {
    host.caller.get().verify(params("cnon:ok"))
    host.caller.get().verify(params("cnon:ok"))
    val first = host.launch()!!
    // Two requests were queued but only one activity starts; the second launch gives null.
    assertNull(host.launch())
    finish(first)
    // vtok:2 shows the ignored request created nothing on the server; only the first verification
    // and this one did.
    assertEquals(BuyerVerificationResult.Success(false, "vtok:2"), verify("cnon:ok"))
  }
}
