/*
 * Defines the parcelable payloads of a success or failure result. Each writes its fields in a
 * fixed order, and its CREATOR reads them back in that same order. The failure result also has a
 * generated Moshi adapter.
 */
package sqip.internal.verification

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import sqip.BuyerVerificationResult.Error.Code

/** Carried in the result intent of a verification that succeeded. */
data class BuyerVerificationSuccessResult(
  val hasChallengedUser: Boolean,
  val verificationToken: String
) : Parcelable {

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The boolean travels as an int, 1 for true, and the reader treats any nonzero value as true.
    dest.writeInt(if (hasChallengedUser) 1 else 0)
    dest.writeString(verificationToken)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<BuyerVerificationSuccessResult> {
    /**
     * readString()!! throws if the token slot was written as null.
     */
    override fun createFromParcel(parcel: Parcel) =
      BuyerVerificationSuccessResult(parcel.readInt() != 0, parcel.readString()!!)

    override fun newArray(size: Int): Array<BuyerVerificationSuccessResult?> = arrayOfNulls(size)
  }
}

/** Carried in the result intent of a verification that failed. */
@JsonClass(generateAdapter = true)
data class BuyerVerificationFailureResult(
  val code: Code,
  val message: String,
  val debugCode: String,
  val debugMessage: String
) : Parcelable {

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The code travels as its enum name and is rebuilt with valueOf, so a name the reader does not
    // know throws.
    dest.writeString(code.name)
    dest.writeString(message)
    dest.writeString(debugCode)
    dest.writeString(debugMessage)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<BuyerVerificationFailureResult> {
    /**
     * Reads the four strings in the order writeToParcel wrote them; a null in any slot throws.
     */
    override fun createFromParcel(parcel: Parcel) = BuyerVerificationFailureResult(
      Code.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
    )

    override fun newArray(size: Int): Array<BuyerVerificationFailureResult?> = arrayOfNulls(size)
  }
}
