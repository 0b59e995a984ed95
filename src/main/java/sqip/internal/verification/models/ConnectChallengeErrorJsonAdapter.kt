/*
 * Converts a ConnectChallengeError to and from a JSON object with the keys code, detail, field and
 * category. Each value goes through an adapter that is looked up from the Moshi instance when this
 * adapter is built. fromJson reads the keys in any order into nullable locals and builds the
 * result only after the object is closed. The code value is itself a nested object read by the
 * ConnectErrorCodes adapter. toJson writes the same four keys in a fixed order.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConnectChallengeErrorJsonAdapter(moshi: Moshi) :
  JsonAdapter<ConnectChallengeError>() {

  /**
   * selectName returns a position in this list, which drives the when in fromJson: 0 is code, 1
   * detail, 2 field, 3 category, and -1 is any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "detail", "field", "category")

  private val connectErrorCodesAdapter: JsonAdapter<ConnectErrorCodes> = moshi.adapter(ConnectErrorCodes::class.java,
      emptySet(), "code")

  /**
   * One String adapter serves both detail and field; the "detail" label only names the lookup in
   * Moshi's error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "detail")

  private val connectChallengeErrorCategoryAdapter: JsonAdapter<ConnectChallengeErrorCategory> =
      moshi.adapter(ConnectChallengeErrorCategory::class.java, emptySet(), "category")

  override fun toString(): String =
      StringBuilder(43).run {
        append("GeneratedJsonAdapter(").append("ConnectChallengeError").append(')')
        toString()
      }

  override fun fromJson(reader: JsonReader): ConnectChallengeError {
    var code: ConnectErrorCodes? = null
    var detail: String? = null
    var field: String? = null
    var category: ConnectChallengeErrorCategory? = null
    reader.beginObject()
    // If a key appears twice, its last value wins, because each branch overwrites its local.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws here at once, while an absent key is caught only after
          // endObject.
          code = connectErrorCodesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
              reader)
        }
        1 -> {
          detail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("detail", "detail",
              reader)
        }
        2 -> {
          // Error messages call this property "field_", but the JSON key it matches is "field".
          field = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("field_", "field",
              reader)
        }
        3 -> {
          category = connectChallengeErrorCategoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category", "category",
              reader)
        }
      }
    }
    reader.endObject()

    // If keys are missing, missingProperty is thrown for the first absent one in this order.
    return ConnectChallengeError(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        detail = detail ?: throw Util.missingProperty("detail", "detail", reader),
        field = field ?: throw Util.missingProperty("field_", "field", reader),
        category = category ?: throw Util.missingProperty("category", "category", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ConnectChallengeError?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values."
      )
    }
    writer.beginObject()
    writer.name("code")
    connectErrorCodesAdapter.toJson(writer, value_.code)
    writer.name("detail")
    stringAdapter.toJson(writer, value_.detail)
    writer.name("field")
    stringAdapter.toJson(writer, value_.field)
    writer.name("category")
    connectChallengeErrorCategoryAdapter.toJson(writer, value_.category)
    writer.endObject()
  }
}
