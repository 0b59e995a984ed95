/*
 * Writes verification parameters and results into a Parcel and reads them back through their
 * companion creators, as happens to intent extras, then checks they come back equal. A charge with
 * a fully filled contact round-trips unchanged. A store whose contact has an empty address list
 * comes back with null address_lines, and the test pins that by comparing against a copy with
 * null.
 */
package sqip.internal.verification

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sqip.BuyerAction
import sqip.BuyerVerificationResult.Error.Code
import sqip.Contact
import sqip.Country
import sqip.Currency
import sqip.Money
import sqip.SquareIdentifier.LocationToken
import sqip.VerificationParameters

/** Intent extras as a device parcels them. */
@RunWith(RobolectricTestRunner::class)
class ParcelTest {
  /**
   * Rewinding to position 0 is needed because writing leaves the position at the end, where the
   * creator would find no data; the parcel is recycled only after reading.
   */
  private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
    val parcel = Parcel.obtain()
    value.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    return creator.createFromParcel(parcel).also { parcel.recycle() }
  }

  @Test fun parametersAndResultsSurviveParceling() {
    val contact = Contact.Builder().familyName("Lovelace").email("ada@example.com").phone("555")
      .addressLines(listOf("1 Main St", "Apt 2")).city("London").region("LDN").postalCode("N1")
      .countryCode(Country.GB).build("Ada")
    val charge = VerificationParameters("cnon:1", BuyerAction.Charge(Money(250, Currency.EUR)), LocationToken("L1"), contact)
    // The wrapper is compared through its params, so equality rests on VerificationParameters and
    // the Money and Contact inside it.
    assertEquals(charge, roundTrip(VerifyBuyerParametersParcelable(charge), VerifyBuyerParametersParcelable).params)

    val store = VerificationParameters("cnon:2", BuyerAction.Store(), LocationToken("L2"), Contact.Builder().addressLines(emptyList()).build("Bo"))
    val storeBack = roundTrip(VerifyBuyerParametersParcelable(store), VerifyBuyerParametersParcelable).params
    assertTrue(storeBack.action is BuyerAction.Store)
    // An empty address list is not kept: it comes back as null.
    assertNull(storeBack.contact.address_lines)
    assertEquals(store.contact.copy(address_lines = null), storeBack.contact)

    val success = BuyerVerificationSuccessResult(true, "vtok:1")
    // Results are Parcelable themselves, with their companions serving as creators.
    assertEquals(success, roundTrip(success, BuyerVerificationSuccessResult))
    val failure = BuyerVerificationFailureResult(Code.CANCELED, "m", "dc", "dm")
    assertEquals(failure, roundTrip(failure, BuyerVerificationFailureResult))
  }
}
