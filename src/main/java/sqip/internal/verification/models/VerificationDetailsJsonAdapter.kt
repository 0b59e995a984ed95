/*
 * Converts VerificationDetails to and from a JSON object with the keys billing_contact, total and
 * intent, handing each field to a Moshi adapter that is fetched once when the adapter is built.
 * fromJson gathers fields into local nullables as names match, then builds the object after
 * endObject. It fails if billing_contact or intent is missing or null, while total may be absent
 * or null. toJson writes all three keys in a fixed order.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import sqip.internal.verification.create.InternalContact
import sqip.internal.verification.create.InternalMoney

class VerificationDetailsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<VerificationDetails>() {

  /**
   * Indices 0, 1 and 2 of these names are the branch numbers in fromJson, so reordering the
   * strings would send values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("billing_contact", "total",
      "intent")

  private val internalContactAdapter: JsonAdapter<InternalContact> =
      moshi.adapter(InternalContact::class.java, emptySet(), "billing_contact")

  private val nullableInternalMoneyAdapter: JsonAdapter<InternalMoney> =
      moshi.adapter(InternalMoney::class.java, emptySet(), "total")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "intent")

  override fun toString(): String {
    return buildString(41) {
      append("GeneratedJsonAdapter(").append("VerificationDetails").append(')')
    }
  }

  /**
   * If a key repeats, its last value wins, because each branch overwrites its local.
   */
  override fun fromJson(reader: JsonReader): VerificationDetails {
    var billing_contact: InternalContact? = null
    var total: InternalMoney? = null
    var intent: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // An explicit JSON null throws here at once, while a key that is missing throws later,
          // when the object is built.
          billing_contact = this.internalContactAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("billing_contact", "billing_contact", reader)
        }

        1 -> {
          // A null or absent total stays null and raises no error.
          total= this.nullableInternalMoneyAdapter.fromJson(reader)
        }

        2 -> {
          intent = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("intent", "intent", reader)
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be skipped, or the reader would be left mid-entry and
          // the next selectName would fail.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return VerificationDetails(
        billing_contact = billing_contact ?: throw Util.missingProperty("billing_contact",
            "billing_contact", reader),
        total = total,
        intent = intent ?: throw Util.missingProperty("intent", "intent", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: VerificationDetails?) {
    // Callers that need to write null must wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("billing_contact")
    this.internalContactAdapter.toJson(writer, value.billing_contact)
    writer.name("total")
    this.nullableInternalMoneyAdapter.toJson(writer, value.total)
    writer.name("intent")
    this.stringAdapter.toJson(writer, value.intent)
    writer.endObject()
  }
}
