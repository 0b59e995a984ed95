/*
 * Checks that the public results and the failure result survive a JSON round trip through
 * HttpModule's Moshi, that the generated adapter is picked, and that a missing required field is
 * rejected.
 */
package sqip

import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sqip.BuyerVerificationResult.Error.Code
import sqip.internal.HttpModule
import sqip.internal.verification.BuyerVerificationFailureResult

/** The public results and the failure result through the program's Moshi and the committed adapters. */
class JsonTest {
  private val moshi = HttpModule.moshi()

  /**
   * Writes value to JSON and parses it back with the adapter for T's class, so the data-class
   * equality check compares every field.
   */
  private inline fun <reified T> roundTrip(value: T) = moshi.adapter(T::class.java).run { fromJson(toJson(value)) }

  @Test fun resultsRoundTrip() {
    val success = BuyerVerificationResult.Success(true, "vtok:1")
    val error = BuyerVerificationResult.Error(Code.NO_NETWORK, "m", "dc", "dm")
    val failure = BuyerVerificationFailureResult(Code.FAILED, "m", "dc", "dm")
    assertEquals(success, roundTrip(success))
    assertEquals(error, roundTrip(error))
    assertEquals(failure, roundTrip(failure))
    // A generated adapter's toString begins with GeneratedJsonAdapter(, which tells it apart from
    // the reflective factory's adapter.
    assertTrue(moshi.adapter(BuyerVerificationResult.Error::class.java).toString().startsWith("GeneratedJsonAdapter("))
  }

  @Test(expected = JsonDataException::class)
  fun missingRequiredFieldIsRefused() {
    // debugMessage is missing, and it is a non-null field with no default, so the generated
    // adapter throws JsonDataException.
    moshi.adapter(BuyerVerificationResult.Error::class.java).fromJson("""{"code":"FAILED","message":"m","debugCode":"d"}""")
  }
}
