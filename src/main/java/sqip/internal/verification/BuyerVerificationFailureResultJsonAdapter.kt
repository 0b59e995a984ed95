/*
 * Converts BuyerVerificationFailureResult to and from a JSON object with the keys code, message,
 * debugCode and debugMessage. code goes through the enum adapter for Code, and the other three go
 * through a string adapter. fromJson maps each key through the options table, so the indexes in
 * its when must match the order of names in options. toJson writes the keys in that same order.
 */
package sqip.internal.verification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import sqip.BuyerVerificationResult.Error.Code

class BuyerVerificationFailureResultJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BuyerVerificationFailureResult>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "debugCode",
      "debugMessage")

  private val codeAdapter: JsonAdapter<Code> = moshi.adapter(Code::class.java, emptySet(), "code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  override fun toString(): String {
    return buildString(52) {
      append("GeneratedJsonAdapter(").append("BuyerVerificationFailureResult").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): BuyerVerificationFailureResult {
    var code: Code? = null

    var message: String? = null

    var debugCode: String? = null

    var debugMessage: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Indexes 0 to 3 follow the order in options. -1 marks an unknown key, and its name and
      // value are skipped so parsing goes on.
      when (reader.selectName(options)) {
        // An explicit JSON null for a field throws unexpectedNull rather than leaving the field
        // unset.
        0 -> code = codeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)

        1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)

        2 -> debugCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("debugCode",
            "debugCode", reader)

        3 -> debugMessage = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("debugMessage",
            "debugMessage", reader)

        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key never seen leaves its variable null and throws missingProperty, so all four keys are
    // required. For example, an object without debugMessage fails here.
    return BuyerVerificationFailureResult(code ?: throw Util.missingProperty("code", "code", reader),
        message ?: throw Util.missingProperty("message", "message", reader), debugCode ?:
        throw Util.missingProperty("debugCode", "debugCode", reader), debugMessage ?:
        throw Util.missingProperty("debugMessage", "debugMessage", reader))
  }

  override fun toJson(writer: JsonWriter, value_: BuyerVerificationFailureResult?) {
    // Null input is refused. A caller wanting null written must wrap this adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    codeAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("debugCode")
    stringAdapter.toJson(writer, value_.debugCode)
    writer.name("debugMessage")
    stringAdapter.toJson(writer, value_.debugMessage)
    writer.endObject()
  }
}
