/*
 * Checks how the flow reports answers that VerificationServer never gives, by scripting a
 * MockWebServer. answer() queues the given responses, runs one Store verification and returns the
 * caller's latest result. MockWebServer hands out queued responses in order whatever the path. The
 * first therefore answers the creation request, later ones later requests, and the trailing {}
 * whatever comes after them. takeRequest() reads the recorded requests back in that same order.
 */
package sqip.internal.verification

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sqip.BuyerAction
import sqip.BuyerVerificationResult
import sqip.BuyerVerificationResult.Error.Code
import sqip.Contact
import sqip.InAppPaymentsSdk
import sqip.SquareIdentifier.LocationToken
import sqip.VerificationParameters
import sqip.example.Host
import sqip.internal.R

/** Answers that the stand-in server never gives, from a local mock server. */
@RunWith(RobolectricTestRunner::class)
class ServerAnswersTest {
  /**
   * Started on construction so its URL exists when Host is built.
   */
  private val server = MockWebServer().apply { start() }
  private val host = Host(server.url("/").toString()).also { InAppPaymentsSdk.setSquareApplicationId("app") }

  @After fun tearDown() = server.shutdown()

  private fun answer(vararg responses: MockResponse): BuyerVerificationResult {
    responses.forEach(server::enqueue)
    // The trailing empty object answers the request after the scripted ones, so it is not left
    // waiting on an empty queue.
    server.enqueue(MockResponse().setBody("{}"))
    host.caller.get().verify(
      VerificationParameters("cnon:ok", BuyerAction.Store(), LocationToken("location-1"), Contact.Builder().build("Ada"))
    )
    val verification = host.launch()!!
    host.awaitFinish(verification)
    host.deliver(verification)
    return host.caller.get().results.last()
  }

  private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

  /**
   * A 400 holding one well-formed error entry, with only its code varying.
   */
  private fun error(code: String) =
    json(400, """{"errors":[{"code":"$code","detail":"d","field":"f","category":"INVALID_REQUEST_ERROR"}]}""")

  private fun debugCodeOf(vararg responses: MockResponse) = (answer(*responses) as BuyerVerificationResult.Error).debugCode

  @Test fun unsupportedClientVersionGetsItsOwnCodeAndMessage() {
    val error = answer(error("UNSUPPORTED_CLIENT_VERSION")) as BuyerVerificationResult.Error
    assertEquals(Code.UNSUPPORTED_SDK_VERSION, error.code)
    // The message comes from the SDK's own string resource, not from the server's detail "d".
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sqip_error_message_unsupported_client_version), error.message)
  }

  @Test fun malformedAnswersAndDroppedConnectionsAreReported() {
    // An error entry without fields, an empty error list, a non-JSON 502 body and a 200 body
    // without a token each get their own debug code.
    assertEquals("buyer_verification_unexpected_json_error_response", debugCodeOf(json(400, """{"errors":[{}]}""")))
    assertEquals("buyer_verification_unexpected_empty_response_error_list", debugCodeOf(json(400, """{"errors":[]}""")))
    assertEquals("buyer_verification_unexpected_json_error_response", debugCodeOf(json(502, "<html>Bad Gateway</html>")))
    assertEquals("buyer_verification_unexpected_json_response", debugCodeOf(json(200, """{"status":"COMPLETED"}""")))
    // A socket closed before any answer counts as no network, as being offline does.
    val dropped = answer(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) as BuyerVerificationResult.Error
    assertEquals(Code.NO_NETWORK, dropped.code)
  }

  @Test fun pendingWithoutChallengeAndUnknownStatusReportAFailedChallenge() {
    for (status in listOf("PENDING", "UNKNOWN_VERIFICATION_STATUS")) {
      // The first answer is PENDING with no challenges, or an unknown status; the second answers
      // the update the flow then sends, with FAILED.
      val result = answer(json(200, """{"token":"t","status":"$status","challenges":[]}"""), json(200, """{"token":"t","status":"FAILED"}"""))
      assertEquals(Code.FAILED, (result as BuyerVerificationResult.Error).code)
      // The three takes read creation, update and the request answered by {}; only the middle one
      // must report FAILED, and taking all three empties the record before the next status runs.
      server.takeRequest()
      assertTrue(server.takeRequest().body.readUtf8().contains(""""status":"FAILED""""))
      server.takeRequest()
    }
  }

  @Test fun successWithErrorsGivesOneUsageError() {
    // A COMPLETED answer that also lists errors becomes a usage error.
    val result = answer(json(200, """{"token":"t","status":"COMPLETED","errors":[{"code":"C","detail":"d","field":"f","category":"x"}]}"""))
    assertEquals(Code.USAGE_ERROR, (result as BuyerVerificationResult.Error).code)
    // Reads requests until none arrives within a second; generateSequence stops at the first null,
    // and last() keeps the final body for the event search.
    val events = generateSequence { server.takeRequest(1, java.util.concurrent.TimeUnit.SECONDS) }
      .map { it.body.readUtf8() }.last()
    // Exactly one success or error event shows the outcome was reported once, not as both.
    assertEquals(1, Regex("BuyerVerification(Success|Error)").findAll(events).count())
  }
}
