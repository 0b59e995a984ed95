/*
 * Writes a Contact into an Android Parcel and rebuilds it field by field. The reads in create must
 * follow exactly the same order as the writes in write, or values land in the wrong fields.
 */
package sqip.internal.verification

import android.os.Parcel
import sqip.Contact
import sqip.Country
import sqip.internal.Parceler

internal object ContactParceler : Parceler<Contact> {

    override fun create(parcel: Parcel): Contact = Contact.Builder().let { builder ->
        val givenName = parcel.readString()
        parcel.readString()?.let(builder::familyName)
        parcel.readString()?.let(builder::email)
        parcel.readString()?.let(builder::phone)
        // An empty address list is treated like a missing one, so the builder keeps its default.
        parcel.createStringArrayList()
            ?.takeUnless { it.isEmpty() }
            ?.let(builder::addressLines)
        parcel.readString()?.let(builder::city)
        parcel.readString()?.let(builder::region)
        parcel.readString()?.let(builder::postalCode)
        // The country travels as its enum name and is restored with valueOf, which throws for a
        // name that does not match.
        parcel.readString()?.let { builder.countryCode(Country.valueOf(it)) }
        builder.build(givenName!!)
    }

    override fun Contact.write(parcel: Parcel, flags: Int) {
        parcel.writeString(given_name)
        parcel.writeString(family_name)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeStringList(address_lines)
        parcel.writeString(city)
        parcel.writeString(region)
        parcel.writeString(postal_code)
        parcel.writeString(country_code?.name)
    }
}
