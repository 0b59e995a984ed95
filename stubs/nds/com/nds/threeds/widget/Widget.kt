// Stand-in for the 3-D Secure SDK, which no registry serves. ThreeDSWidget.start() sends the
// authentication request to the 3DS server at client3DSEndpoint and reports, on the main thread,
// the authentication's status, then the challenge's status, or an error when the exchange fails.
package com.nds.threeds.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.nds.nudetect.TransactionStatus
import com.nds.threeds.core.EMVUiCustomization
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class DsConfig(val directoryServers: List<DirectoryServer>) {
  class DirectoryServer(val id: String, val caCert: String)
}

class Configuration(
  val client3DSEndpoint: String,
  val activity: WeakReference<Activity>,
  val callbacks: ThreeDSCallbacks,
  var uiCustomization: EMVUiCustomization?,
  val dsConfig: DsConfig
) {
  /** Seconds that the exchange may take. */
  var timeout: Int = 60
}

class ThreeDSCallbacks {
  val authenticate = Authenticate()
  val challenge = Challenge()
  val transaction = Transaction()

  class Result(val transStatus: TransactionStatus)
  class Error(val errorCode: Int, val errorDescription: String?)

  class Authenticate { var after: ((Result) -> Unit)? = null }
  class Challenge { var completed: ((Result) -> Unit)? = null }
  class Transaction { var error: ((Error?) -> Unit)? = null }
}

class ThreeDSWidget(private val configuration: Configuration) {
  private val mainThread = Handler(Looper.getMainLooper())

  /**
   * This stub never shows challenge screens: it ignores the activity, uiCustomization and each
   * directory server's caCert, and reports the challenge status straight from the server's answer,
   * whereas an EMV 3-D Secure SDK presents the challenge to the buyer on screen before reporting
   * it.
   */
  fun start() {
    Thread {
      val callbacks = configuration.callbacks
      try {
        val response = exchange()
        val authentication = TransactionStatus.fromCode(response.getString("authentication"))
        val challenge = TransactionStatus.fromCode(response.getString("challenge"))
        mainThread.post {
          callbacks.authenticate.after?.invoke(ThreeDSCallbacks.Result(authentication))
          callbacks.challenge.completed?.invoke(ThreeDSCallbacks.Result(challenge))
        }
      } catch (e: Exception) {
        val error = ThreeDSCallbacks.Error((e as? ExchangeException)?.code ?: 0, e.toString())
        mainThread.post { callbacks.transaction.error?.invoke(error) }
      }
    }.start()
  }

  private fun exchange(): JSONObject {
    val connection = URL(configuration.client3DSEndpoint).openConnection() as HttpURLConnection
    connection.connectTimeout = configuration.timeout * 1000
    connection.readTimeout = configuration.timeout * 1000
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    val servers = JSONArray(configuration.dsConfig.directoryServers.map { it.id })
    connection.outputStream.use { it.write(JSONObject().put("directory_servers", servers).toString().toByteArray()) }
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw ExchangeException(connection.responseCode)
      }
      return JSONObject(connection.inputStream.bufferedReader().readText())
    } finally {
      connection.disconnect()
    }
  }

  private class ExchangeException(val code: Int) : Exception("3DS server answered $code")
}
