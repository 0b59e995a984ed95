/*
 * Checks that EventLogger keeps its events across a save and restore, uploads them once as a JSON
 * array, and removes only each upload's own records when two uploads overlap.
 */
package sqip.internal.event

import android.os.Bundle
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sqip.internal.HttpModule
import sqip.internal.event.IapEvent.BuyerVerification.BuyerVerificationCancel
import sqip.internal.event.IapEvent.BuyerVerification.NuDataError
import sqip.internal.event.IapEvent.CardEntry.ConfigurationChange

@RunWith(RobolectricTestRunner::class)
class EventLoggerTest {
  @Test fun eventsSurviveRecreationAndAreUploadedOnce() {
    MockWebServer().use { server ->
      server.enqueue(MockResponse())
      // Each call builds a new logger against the same MockWebServer with the same theme
      // attributes, so first and restored act like one logger before and after recreation.
      val logger = {
        EventLogger(OkHttpClient(), server.url("/"), HttpModule.moshi()).apply { updateCustomThemeAttributes("colorAccent") }
      }
      val first = logger()
      first.log(NuDataError("null", null))
      first.log(ConfigurationChange)
      // first's records go into the bundle; restored starts empty, so onRestoreInstanceState takes
      // them in.
      val saved = Bundle().also(first::onSaveInstanceState)

      val restored = logger()
      restored.onRestoreInstanceState(saved)
      restored.log(BuyerVerificationCancel(5))
      restored.uploadLogs()
      val upload = server.takeRequest()
      assertEquals("/v1/events", upload.path)
      assertEquals(
        """[{"event":"NuDataError","custom_theme_attributes":"colorAccent","values":{"errorCode":"null"}},""" +
          """{"event":"ConfigurationChange","custom_theme_attributes":"colorAccent","values":{}},""" +
          """{"event":"BuyerVerificationCancel","custom_theme_attributes":"colorAccent","values":{"durationMs":5}}]""",
        upload.body.readUtf8()
      )
      // The sleep gives the response callback time to remove the sent records. The next upload
      // then finds nothing, returns early and sends no request.
      Thread.sleep(200)
      restored.uploadLogs()
      assertNull(server.takeRequest(300, java.util.concurrent.TimeUnit.MILLISECONDS))

      // Two uploads under way at once, the later one answered last: each drops only what it sent.
      server.dispatcher = object : Dispatcher() {
        // An upload holding a Cancel record is answered 300 ms late, after the upload holding only
        // ConfigurationChange.
        override fun dispatch(request: RecordedRequest) = MockResponse()
          .setHeadersDelay(if ("BuyerVerificationCancel" in request.body.readUtf8()) 300L else 0L, java.util.concurrent.TimeUnit.MILLISECONDS)
      }
      restored.log(ConfigurationChange)
      restored.uploadLogs()
      restored.log(BuyerVerificationCancel(6))
      restored.uploadLogs()
      // Takes both requests and then waits past the delay. The final upload sending nothing shows
      // that the two identity-matched removals together dropped every record.
      repeat(2) { server.takeRequest() }
      Thread.sleep(600)
      restored.uploadLogs()
      assertNull(server.takeRequest(300, java.util.concurrent.TimeUnit.MILLISECONDS))
    }
  }
}
