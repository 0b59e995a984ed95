// Stand-in for the verification server, which can't be had here. It runs on this machine's loopback
// and answers each request by the plain rules in README.md, from the request alone and what it recorded.
package sqip.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class VerificationServer : AutoCloseable {
  private val json = Moshi.Builder().build().adapter<Any>(Any::class.java)
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val verifications = mutableMapOf<String, String>()
  private val challengeResults = mutableMapOf<String, String>()
  private var lastToken = 0

  /** The events uploaded to this server, in the order received. */
  val events = mutableListOf<Map<*, *>>()

  /** How many 3-D Secure exchanges have begun. */
  @Volatile var challengeExchanges = 0
    private set

  val url: String get() = "http://127.0.0.1:${server.address.port}/"

  init {
    server.createContext("/v1/verifications") { exchange -> respond(exchange) { body -> verification(exchange, body) } }
    server.createContext("/v1/3ds/") { exchange ->
      val token = exchange.requestURI.path.substringAfterLast('/')
      synchronized(this) { challengeExchanges++ }
      respond(exchange) { threeDs(token) }
    }
    server.createContext("/v1/events") { exchange -> respond(exchange) { body -> events.addAll(body as List<Map<*, *>>); 200 to emptyMap<String, Any>() } }
    server.start()
  }

  override fun close() = server.stop(0)

  private fun respond(exchange: HttpExchange, answer: (Any?) -> Pair<Int, Any>) {
    val text = exchange.requestBody.bufferedReader().readText()
    val (status, body) = synchronized(this) { answer(if (text.isEmpty()) null else json.fromJson(text)) }
    val token = (body as? Map<*, *>)?.get("token") ?: exchange.requestURI.path.substringAfterLast('/')
    if (synchronized(this) { verifications[token] }?.contains("slow") == true) Thread.sleep(1000)
    val bytes = json.toJson(body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun verification(exchange: HttpExchange, body: Any?): Pair<Int, Any> {
    val request = body as Map<*, *>
    if (request["client_id"].toString().isEmpty()) {
      return 401 to error("NOT_AUTHORIZED", "client_id", "AUTHENTICATION_ERROR")
    }
    val token = exchange.requestURI.path.removePrefix("/v1/verifications").removePrefix("/")
    return if (exchange.requestMethod == "POST") create(request) else update(token, request)
  }

  private fun create(request: Map<*, *>): Pair<Int, Any> {
    val paymentSource = request["payment_source"]?.toString().orEmpty()
    if (paymentSource.isEmpty()) {
      return 400 to error("MISSING_REQUIRED_PARAMETER", "payment_source", "INVALID_REQUEST_ERROR")
    }
    val token = "vtok:${++lastToken}"
    verifications[token] = paymentSource
    return 200 to when {
      "refuse" in paymentSource -> mapOf("token" to token, "status" to "FAILED")
      "cancel" in paymentSource -> mapOf("token" to token, "status" to "CANCELED")
      "challenge" in paymentSource -> mapOf(
        "token" to token,
        "status" to "PENDING",
        "challenges" to listOf(
          mapOf(
            "type" to "NUDATA_THREEDS",
            "status" to "PENDING",
            "nudata_verification" to mapOf("status" to "PENDING", "notification_url" to "${url}v1/3ds/$token")
          )
        )
      )
      else -> mapOf("token" to token, "status" to "COMPLETED")
    }
  }

  /** The 3-D Secure exchange: a challenge is always required; it fails when the source says fail. */
  private fun threeDs(token: String): Pair<Int, Any> {
    val paymentSource = verifications[token] ?: return 404 to error("NOT_FOUND", "token", "INVALID_REQUEST_ERROR")
    if ("error" in paymentSource) return 500 to emptyMap<String, Any>()
    val result = if ("fail" in paymentSource) "N" else "Y"
    challengeResults[token] = result
    return 200 to mapOf("authentication" to "C", "challenge" to result)
  }

  private fun update(token: String, request: Map<*, *>): Pair<Int, Any> {
    if (token !in verifications) return 404 to error("NOT_FOUND", "token", "INVALID_REQUEST_ERROR")
    val reported = (request["challenges"] as List<*>).map { ((it as Map<*, *>)["nudata_verification"] as Map<*, *>)["status"] }
    val passed = reported.isNotEmpty() && reported.all { it == "COMPLETED" } && challengeResults[token] == "Y"
    return 200 to mapOf("token" to token, "status" to if (passed) "COMPLETED" else "FAILED")
  }

  private fun error(code: String, field: String, category: String) = mapOf(
    "errors" to listOf(mapOf("code" to code, "detail" to "$field: $code", "field" to field, "category" to category))
  )
}
