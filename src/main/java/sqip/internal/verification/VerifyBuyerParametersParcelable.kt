/*
 * Lets verification parameters travel in an Android Parcel by writing the payment source id, buyer
 * action, location token id and contact in a fixed order, and rebuilding them through
 * readVerifyBuyerParams.
 */
package sqip.internal.verification

import android.os.Parcel
import android.os.Parcelable
import sqip.SquareIdentifier.LocationToken
import sqip.VerificationParameters

internal class VerifyBuyerParametersParcelable(
  internal val params: VerificationParameters
) : Parcelable {

  override fun writeToParcel(
    dest: Parcel,
    flags: Int
  ) {
    with(params) {
      dest.let {
        it.writeString(paymentSourceId)
        // Parcel fields carry no tags, so the reading side must consume them in this exact order.
        with(BuyerActionParceler) { action.write(dest, flags) }
        // Only location tokens are written as the Square identifier.
        it.writeString((squareIdentifier as LocationToken).tokenId)
        with(ContactParceler) { contact.write(dest, flags) }
      }
    }
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<VerifyBuyerParametersParcelable> {
    override fun createFromParcel(parcel: Parcel): VerifyBuyerParametersParcelable = VerifyBuyerParametersParcelable(parcel.readVerifyBuyerParams())

    /**
     * Returns an all-null array of the requested size.
     */
    override fun newArray(size: Int): Array<VerifyBuyerParametersParcelable?> = arrayOfNulls(size)
  }
}
