/*
 * Converts a ConnectErrorCodes to and from a JSON object of four string values: code, detail,
 * field and category. A single String adapter from Moshi serves all four. fromJson reads the keys
 * in any order into nullable locals, skips unknown names, and builds the object only once the JSON
 * object is closed. toJson writes the four keys in a fixed order.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConnectErrorCodesJsonAdapter(moshi: Moshi) :
  JsonAdapter<ConnectErrorCodes>() {

  /**
   * Reordering this list would change which branch in fromJson reads which key, since 0 maps to
   * code and 3 to category.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "detail", "field", "category")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  override fun toString(): String =
      StringBuilder(39).run {
        append("GeneratedJsonAdapter(").append("ConnectErrorCodes").append(')')
        toString()
      }

  override fun fromJson(reader: JsonReader): ConnectErrorCodes {
    var code: String? = null
    var detail: String? = null
    var field: String? = null
    var category: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A duplicate key overwrites its earlier value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
              reader)
        }
        1 -> {
          detail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("detail", "detail",
              reader)
        }
        2 -> {
          // The property is reported as "field_" in errors, while the JSON key matched is "field".
          field = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("field_", "field",
              reader)
        }
        3 -> {
          category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category", "category",
              reader)
        }
      }
    }
    reader.endObject()

    // For {"code":"NOT_AUTHORIZED","detail":"x","field":"y"}, code, detail and field pass, and the
    // missing category makes this throw missingProperty.
    return ConnectErrorCodes(code = code ?: throw Util.missingProperty("code", "code", reader),
        detail = detail ?: throw Util.missingProperty("detail", "detail", reader), field =
        field ?: throw Util.missingProperty("field_", "field", reader), category =
        category ?: throw Util.missingProperty("category", "category", reader))
  }

  override fun toJson(writer: JsonWriter, value_: ConnectErrorCodes?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values."
      )
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("detail")
    stringAdapter.toJson(writer, value_.detail)
    writer.name("field")
    stringAdapter.toJson(writer, value_.field)
    writer.name("category")
    stringAdapter.toJson(writer, value_.category)
    writer.endObject()
  }
}
