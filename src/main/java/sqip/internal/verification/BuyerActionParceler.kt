/*
 * Writes a BuyerAction into a Parcel and reads it back. A type tag string comes first. A Charge
 * adds the amount as an int and the currency enum name, and create must read them in the same
 * order write puts them.
 */
package sqip.internal.verification

import android.os.Parcel
import sqip.BuyerAction
import sqip.Currency
import sqip.Money
import sqip.internal.Parceler

internal object BuyerActionParceler : Parceler<BuyerAction> {
  override fun create(parcel: Parcel): BuyerAction {
    return when (parcel.readString()) {
      "Store" -> {
        BuyerAction.Store()
      }
      "Charge" -> {
        // If the currency string is null, the `!!` throws. If the name matches no Currency
        // constant, valueOf throws instead.
        val money = Money(parcel.readInt(), Currency.valueOf(parcel.readString()!!))
        BuyerAction.Charge(money)
      }
      else -> throw RuntimeException("BuyerAction must be either Store or Charge")
    }
  }

  override fun BuyerAction.write(
    parcel: Parcel,
    flags: Int
  ) {
    when (this) {
      is BuyerAction.Store -> {
        parcel.writeString("Store")
      }
      is BuyerAction.Charge -> {
        parcel.writeString("Charge")
        parcel.writeInt(money.amount)
        parcel.writeString(money.currencyCode.name)
      }
    }
  }
}
