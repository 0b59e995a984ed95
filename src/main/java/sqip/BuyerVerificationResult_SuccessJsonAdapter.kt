/*
 * Converts BuyerVerificationResult.Success to and from a JSON object with two required keys,
 * hasChallengedUser and verificationToken. Reading matches names against the options table and
 * decodes values with delegate adapters fetched once from Moshi. Writing emits the same two keys
 * in that order.
 */
package sqip

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BuyerVerificationResult_SuccessJsonAdapter(moshi: Moshi) : JsonAdapter<BuyerVerificationResult.Success>() {
    private val options = JsonReader.Options.of("hasChallengedUser", "verificationToken")
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "hasChallengedUser")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "verificationToken")

    override fun fromJson(reader: JsonReader): BuyerVerificationResult.Success {
        // Nullable holders let the final checks tell an absent key from a present one.
        var hasChallengedUser: Boolean? = null
        var verificationToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Indexes 0 and 1 follow the order of names in options. A JSON null fails
                // immediately, while a repeated key keeps the last value.
                0 -> hasChallengedUser = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("hasChallengedUser", "hasChallengedUser", reader)
                1 -> verificationToken = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("verificationToken", "verificationToken", reader)
                -1 -> {
                    // Unknown property: skip it
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are found only after endObject, with hasChallengedUser checked before
        // verificationToken.
        return BuyerVerificationResult.Success(
                hasChallengedUser ?: throw Util.missingProperty("hasChallengedUser", "hasChallengedUser", reader),
                verificationToken ?: throw Util.missingProperty("verificationToken", "verificationToken", reader))
    }

    override fun toJson(writer: JsonWriter, value_: BuyerVerificationResult.Success?) {
        // Null input is rejected, so null output requires wrapping this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hasChallengedUser")
        booleanAdapter.toJson(writer, value_.hasChallengedUser)
        writer.name("verificationToken")
        stringAdapter.toJson(writer, value_.verificationToken)
        writer.endObject()
    }

    /**
     * 53 is the exact result length: 21 prefix characters, 31 for the type name and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = StringBuilder(53).run {
        append("GeneratedJsonAdapter(")
        append("BuyerVerificationResult.Success")
        append(')')
        toString()
    }
}
