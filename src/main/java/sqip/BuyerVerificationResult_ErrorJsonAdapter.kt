/*
 * Converts BuyerVerificationResult.Error to and from a JSON object with four required keys: code,
 * message, debugCode and debugMessage. fromJson matches each name against the options table and
 * decodes its value with a delegate adapter fetched once from Moshi at construction. toJson writes
 * the same four keys in a fixed order. An explicit null value and an absent key both fail, but
 * with different errors.
 */
package sqip

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BuyerVerificationResult_ErrorJsonAdapter(moshi: Moshi) : JsonAdapter<BuyerVerificationResult.Error>() {
    /**
     * selectName returns the position of the matched name in this list, so the when branches 0 to
     * 3 depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "debugCode", "debugMessage")
    private val codeAdapter = moshi.adapter<BuyerVerificationResult.Error.Code>(BuyerVerificationResult.Error.Code::class.java, emptySet(), "code")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "message")

    override fun fromJson(reader: JsonReader): BuyerVerificationResult.Error {
        // Each holder starts null, so after the loop a null means the key never appeared.
        var code: BuyerVerificationResult.Error.Code? = null
        var message: String? = null
        var debugCode: String? = null
        var debugMessage: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null fails here at once, and a repeated key simply overwrites the earlier
                // value.
                0 -> code = codeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("code", "code", reader)
                1 -> message = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("message", "message", reader)
                2 -> debugCode = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("debugCode", "debugCode", reader)
                3 -> debugMessage = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("debugMessage", "debugMessage", reader)
                -1 -> {
                    // Unknown property: skip it
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are detected only after the whole object is consumed. They are checked in
        // argument order, so the first missing one among code, message, debugCode and debugMessage
        // is the one reported.
        return BuyerVerificationResult.Error(
                code ?: throw Util.missingProperty("code", "code", reader),
                message ?: throw Util.missingProperty("message", "message", reader),
                debugCode ?: throw Util.missingProperty("debugCode", "debugCode", reader),
                debugMessage ?: throw Util.missingProperty("debugMessage", "debugMessage", reader))
    }

    override fun toJson(writer: JsonWriter, value_: BuyerVerificationResult.Error?) {
        if (value_ == null) {
            // Callers that need null in the output must wrap this adapter with nullSafe().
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

    /**
     * 51 is the exact result length: 21 characters for the prefix, 29 for the type name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = StringBuilder(51).run {
        append("GeneratedJsonAdapter(")
        append("BuyerVerificationResult.Error")
        append(')')
        toString()
    }
}
