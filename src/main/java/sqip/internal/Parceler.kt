package sqip.internal

import android.os.Parcel

/** Writes a value to a parcel and reads it back in the same order. */
internal interface Parceler<T> {
  fun create(parcel: Parcel): T
  fun T.write(parcel: Parcel, flags: Int)
}
