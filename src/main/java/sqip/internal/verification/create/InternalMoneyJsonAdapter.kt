/*
 * Converts InternalMoney to and from a JSON object with the keys amount and currencyCode. Both
 * fields are required: fromJson fails on a missing key or an explicit null, and toJson writes both
 * keys, using the Int and Currency adapters taken from the Moshi instance.
 */
package sqip.internal.verification.create

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import sqip.Currency

internal class InternalMoneyJsonAdapter(moshi: Moshi) : JsonAdapter<InternalMoney>() {
  /**
   * Index 0 is amount and 1 is currencyCode, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("amount", "currencyCode")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "amount")

  private val currencyAdapter: JsonAdapter<Currency> = moshi.adapter(Currency::class.java,
      emptySet(), "currencyCode")

  /**
   * The capacity equals the result length: 21 for the prefix, 13 for the type name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("InternalMoney").append(')')
  }

  override fun fromJson(reader: JsonReader): InternalMoney {
    // Nullable locals mark a key as not yet seen, so the checks after the loop can detect absent
    // keys.
    var amount: Int? = null
    var currencyCode: Currency? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> amount = intAdapter.fromJson(reader) ?:
            throw unexpectedNull("amount", "amount", reader)
        1 -> currencyCode = currencyAdapter.fromJson(reader) ?:
            throw unexpectedNull("currencyCode", "currencyCode", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes the unknown field's value before the next name is read.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"amount":100} with no currencyCode passes the loop but throws missingProperty
    // for currencyCode here.
    return InternalMoney(
        amount = amount ?: throw missingProperty("amount", "amount", reader),
        currencyCode = currencyCode ?: throw missingProperty("currencyCode", "currencyCode", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: InternalMoney?) {
    // Null is refused; callers must wrap the adapter with nullSafe() to write null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("amount")
    intAdapter.toJson(writer, value_.amount)
    writer.name("currencyCode")
    currencyAdapter.toJson(writer, value_.currencyCode)
    writer.endObject()
  }
}
