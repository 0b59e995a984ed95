/*
 * Converts InternalContact values to and from JSON objects with snake_case keys using Moshi.
 * fromJson reads fields in any order into local variables, matching each key by its index in
 * options, and builds the contact only after the object closes. toJson writes all nine keys in a
 * fixed order. Each field type is handled by an adapter fetched once from the Moshi instance when
 * the adapter is constructed.
 */
package sqip.internal.verification.create

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import sqip.Country

internal class InternalContactJsonAdapter(moshi: Moshi) : JsonAdapter<InternalContact>() {
  /**
   * selectName returns a position in this list, so the order here must match the branches 0 to 8
   * in fromJson; reordering names without renumbering those branches would store values in the
   * wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("given_name", "family_name", "email", "phone",
      "address_lines", "city", "region", "postal_code", "country_code")

  /**
   * Used only for given_name, the one required field; an explicit null read through it is rejected
   * by the check in fromJson.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "given_name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "family_name")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "address_lines")

  private val nullableCountryAdapter: JsonAdapter<Country?> = moshi.adapter(Country::class.java,
      emptySet(), "country_code")

  /**
   * The capacity equals the result length: 21 characters for the prefix, 15 for the type name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("InternalContact").append(')')
  }

  override fun fromJson(reader: JsonReader): InternalContact {
    var given_name: String? = null
    var family_name: String? = null
    var email: String? = null
    var phone: String? = null
    var address_lines: List<String>? = null
    var city: String? = null
    var region: String? = null
    var postal_code: String? = null
    var country_code: Country? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A known key maps to its index and an unlisted key to -1; a key that appears twice keeps
      // its last value.
      when (reader.selectName(options)) {
        // An explicit JSON null for given_name fails at once, while every other field accepts
        // null.
        0 -> given_name = stringAdapter.fromJson(reader) ?:
            throw unexpectedNull("given_name", "given_name", reader)
        1 -> family_name = nullableStringAdapter.fromJson(reader)
        2 -> email = nullableStringAdapter.fromJson(reader)
        3 -> phone = nullableStringAdapter.fromJson(reader)
        4 -> address_lines = nullableListOfStringAdapter.fromJson(reader)
        5 -> city = nullableStringAdapter.fromJson(reader)
        6 -> region = nullableStringAdapter.fromJson(reader)
        7 -> postal_code = nullableStringAdapter.fromJson(reader)
        8 -> country_code = nullableCountryAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes the unknown field's value so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent given_name throws missingProperty, and absent optional fields stay null; e.g.
    // {"given_name":"A"} yields a contact with only given_name set.
    return InternalContact(
        given_name = given_name ?: throw missingProperty("given_name", "given_name", reader),
        family_name = family_name,
        email = email,
        phone = phone,
        address_lines = address_lines,
        city = city,
        region = region,
        postal_code = postal_code,
        country_code = country_code
    )
  }

  override fun toJson(writer: JsonWriter, value_: InternalContact?) {
    if (value_ == null) {
      // Null is refused here; callers that need null output must wrap this adapter with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("given_name")
    stringAdapter.toJson(writer, value_.given_name)
    writer.name("family_name")
    nullableStringAdapter.toJson(writer, value_.family_name)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value_.phone)
    writer.name("address_lines")
    nullableListOfStringAdapter.toJson(writer, value_.address_lines)
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value_.region)
    writer.name("postal_code")
    nullableStringAdapter.toJson(writer, value_.postal_code)
    writer.name("country_code")
    nullableCountryAdapter.toJson(writer, value_.country_code)
    writer.endObject()
  }
}
