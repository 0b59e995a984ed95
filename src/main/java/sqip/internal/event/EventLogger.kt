package sqip.internal.event

import android.os.Bundle
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Records each event as JSON with the custom theme attributes in force, keeps the records across
 * recreation, and uploads them to the server's events endpoint.
 */
@Singleton
internal class EventLogger @Inject constructor(
  private val client: OkHttpClient,
  private val baseUrl: HttpUrl,
  private val moshi: Moshi
) {
  private val recordAdapter = moshi.adapter<Map<String, Any?>>(
    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
  )
  private val events = mutableListOf<String>()
  private var customThemeAttributes = ""

  fun updateCustomThemeAttributes(customThemeAttributes: String) {
    this.customThemeAttributes = customThemeAttributes
  }

  fun log(event: IapEvent) {
    val values = if (event::class.objectInstance != null) emptyMap<String, Any?>()
    else moshi.adapter(event.javaClass).toJsonValue(event)
    val record = mapOf(
      "event" to event.javaClass.simpleName,
      "custom_theme_attributes" to customThemeAttributes,
      "values" to values
    )
    synchronized(events) { events.add(recordAdapter.toJson(record)) }
  }

  fun onSaveInstanceState(outState: Bundle) {
    synchronized(events) { outState.putStringArrayList(EVENTS_KEY, ArrayList(events)) }
  }

  /** A logger that outlived the recreation already holds the saved events and more. */
  fun onRestoreInstanceState(savedInstanceState: Bundle) {
    synchronized(events) {
      if (events.isEmpty()) savedInstanceState.getStringArrayList(EVENTS_KEY)?.let(events::addAll)
    }
  }

  fun uploadLogs() {
    val sent = synchronized(events) { events.toList() }
    if (sent.isEmpty()) return
    val body = sent.joinToString(",", "[", "]").toRequestBody("application/json".toMediaType())
    client.newCall(Request.Builder().url(baseUrl.resolve(EVENTS_PATH)!!).post(body).build())
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = Unit

        override fun onResponse(call: Call, response: Response) {
          response.use {
            // Another upload may have dropped some of these records already: drop just the ones sent.
            if (it.isSuccessful) synchronized(events) { events.removeAll { record -> sent.any { sentRecord -> sentRecord === record } } }
          }
        }
      })
  }

  internal companion object {
    const val EVENTS_PATH = "v1/events"
    private const val EVENTS_KEY = "sqip.internal.event.EVENTS"
  }
}
