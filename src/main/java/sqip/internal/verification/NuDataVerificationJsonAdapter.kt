/*
 * Converts NuDataVerification objects to and from JSON through Moshi, using the keys "status" and
 * "notification_url". Reading walks the object once, matches each key by its position in the
 * options table, and hands each value to its sub-adapter. The object is built only after
 * endObject, so a status that never appeared can still be reported. Writing emits both keys in a
 * fixed order.
 */
package sqip.internal.verification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import sqip.internal.verification.models.NuDataVerificationStatus

class NuDataVerificationJsonAdapter(moshi: Moshi) : JsonAdapter<NuDataVerification>() {
  /**
   * The positions here (status 0, notification_url 1) are what selectName returns, so reordering
   * these names means reordering the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status",
      "notification_url")

  private val nuDataVerificationStatusAdapter: JsonAdapter<NuDataVerificationStatus> =
      moshi.adapter(NuDataVerificationStatus::class.java, emptySet(), "status")

  private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "notification_url")

  override fun toString(): String = StringBuilder(40)
      .append("GeneratedJsonAdapter(").append("NuDataVerification").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): NuDataVerification {
    var status: NuDataVerificationStatus? = null
    var notification_url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for status fails right away, while a null notification_url is kept as null.
        0 -> status = nuDataVerificationStatusAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("status", "status", reader)
        1 -> notification_url = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // status is checked only after the whole object is read. An absent key throws missingProperty
    // here, while an explicit null already threw unexpectedNull above.
    return NuDataVerification(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        notification_url = notification_url
    )
  }

  override fun toJson(writer: JsonWriter, value_: NuDataVerification?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nuDataVerificationStatusAdapter.toJson(writer, value_.status)
    writer.name("notification_url")
    // A null notification_url is still passed to the string adapter rather than skipped.
    nullableStringAdapter.toJson(writer, value_.notification_url)
    writer.endObject()
  }
}
