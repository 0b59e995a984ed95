/*
 * Converts ConnectErrorResponse to and from JSON with Moshi. Its single property, errors, is read
 * and written through a list adapter obtained from the Moshi instance.
 */
package sqip.internal.verification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import sqip.internal.verification.models.ConnectErrorCodes

internal class ConnectErrorResponseJsonAdapter(moshi: Moshi) :
        JsonAdapter<ConnectErrorResponse>() {
    /**
     * Pre-encoded names let selectName return 0 for errors and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("errors")
    private val listOfConnectErrorCodesAdapter: JsonAdapter<List<ConnectErrorCodes>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    ConnectErrorCodes::class.java), emptySet(), "errors")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("ConnectErrorResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ConnectErrorResponse {
        var errors: List<ConnectErrorCodes>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for errors is rejected with a JsonDataException, just as a
                // missing key is.
                0 -> errors = listOfConnectErrorCodesAdapter.fromJson(reader) ?: throw Util
                        .unexpectedNull("errors", "errors", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped with their values, so extra server fields do not
                    // break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fails with a JsonDataException if the errors key never appeared, since the response
        // requires a non-null list.
        return ConnectErrorResponse(
                errors = errors ?: throw Util.missingProperty("errors", "errors", reader)
       )
   }

    override fun toJson(writer: JsonWriter, value_: ConnectErrorResponse?) {
        if (value_ == null) {
            // This adapter does not write null itself; the caller must wrap it with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("errors")
        listOfConnectErrorCodesAdapter.toJson(writer, value_.errors)
        writer.endObject()
    }
}
