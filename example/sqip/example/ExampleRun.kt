/*
 * Drives one end-to-end verification under Robolectric. Options come from a properties file and
 * -Dexample.* system properties, parameters() turns them into a request, and run() starts a
 * VerificationServer, sets the application id, builds a Host and walks the caller and the
 * verification activity through the case the host option names. That option picks the path: none,
 * offline, back, up, recreate, recreate-challenge or second-start, and any other value runs like
 * none. At the end it waits for the server to receive the closing events and prints them.
 */
package sqip.example

import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sqip.BuyerAction
import sqip.Contact
import sqip.Country
import sqip.Currency
import sqip.InAppPaymentsSdk
import sqip.Money
import sqip.SquareIdentifier
import sqip.VerificationParameters
import sqip.stub.VerificationServer

/**
 * The example: a calling app verifies a buyer against the stand-in server. Parameters come from
 * -Dexample.* options or the properties file named by -Dexample.file (README.md lists them).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  /**
   * The file is loaded first and each example.* system property is copied in afterwards with its
   * prefix removed, so -Dexample.city=X overrides a city line in the file.
   */
  private val options = Properties().apply {
    System.getProperty("example.file")?.let { file -> File(file).reader().use(::load) }
    System.getProperties().stringPropertyNames().filter { it.startsWith("example.") }
      .forEach { setProperty(it.removePrefix("example."), System.getProperty(it)) }
  }

  /**
   * Uses default only when neither source sets name, and returns null when there is no default
   * either.
   */
  private fun option(name: String, default: String? = null): String? = options.getProperty(name, default)

  private fun parameters(): VerificationParameters {
    // Only options that are set reach the builder, so the rest stay null in the Contact.
    // addressLines is split on '|', so "a|b" gives two lines, and countryCode must be a Country
    // constant's name or valueOf throws.
    val contact = Contact.Builder().apply {
      option("familyName")?.let(::familyName)
      option("email")?.let(::email)
      option("phone")?.let(::phone)
      option("addressLines")?.let { addressLines(it.split('|')) }
      option("city")?.let(::city)
      option("region")?.let(::region)
      option("postalCode")?.let(::postalCode)
      option("countryCode")?.let { countryCode(Country.valueOf(it)) }
    }.build(option("givenName", "Ada")!!)
    // Only "charge" charges: with action=charge and no amount or currency set, this gives
    // Charge(Money(100, USD)). Any other value stores.
    val action = when (option("action", "store")) {
      "charge" -> BuyerAction.Charge(Money(option("amount", "100")!!.toInt(), Currency.valueOf(option("currency", "USD")!!)))
      else -> BuyerAction.Store()
    }
    return VerificationParameters(
      option("paymentSource", "cnon:ok")!!,
      action,
      SquareIdentifier.LocationToken(option("locationId", "location-1")!!),
      contact
    )
  }

  @Test
  fun run() {
    VerificationServer().use { server ->
      InAppPaymentsSdk.setSquareApplicationId(option("applicationId", "sandbox-app")!!)
      val host = Host(server.url)
      val hostAction = option("host", "none")
      if (hostAction == "offline") host.goOffline()
      // Host.launch later takes the activity start that this call records on the caller.
      host.caller.get().verify(parameters())
      if (hostAction == "second-start") {
        host.caller.get().verify(parameters())
      }
      // The option must name a style resource in the app, because getIdentifier returns 0 when
      // there is none and require rejects that. A result of 0 makes launch keep the default theme.
      val theme = option("theme")?.let { name ->
        val app = host.caller.get()
        app.resources.getIdentifier(name, "style", app.packageName).also { require(it != 0) { "No style named $name" } }
      } ?: 0
      // The !! fails the run if verify started no activity.
      var verification = host.launch(theme)!!
      if (hostAction == "second-start") {
        println("Second start while the first is under way started a verification: ${host.launch() != null}")
      }
      // back and up leave through the activity's own handlers. recreate swaps in the recreated
      // controller so that later waits watch the live instance. recreate-challenge first waits
      // until the server has seen a challenge exchange, so the recreation happens during the
      // challenge.
      when (hostAction) {
        "back" -> verification.get().onBackPressed()
        "up" -> verification.get().onSupportNavigateUp()
        "recreate" -> verification = verification.recreate()
        "recreate-challenge" -> {
          host.awaitChallenge(server)
          verification = verification.recreate()
        }
      }
      // Finish must come before deliver, which reads the finished activity's result code and
      // result intent.
      host.awaitFinish(verification)
      host.deliver(verification)
      // With the first result back and the caller resumed, a new verify is expected to launch and
      // finish normally.
      if (hostAction == "second-start") {
        host.caller.get().verify(parameters())
        val again = host.launch(theme)!!
        host.awaitFinish(again)
        host.deliver(again)
      }
      println("Events the server received:")
      // Returns once the end events reach the number of results the caller holds, then prints
      // every event the server recorded.
      host.awaitUploads(server).forEach { println("  $it") }
    }
  }
}
