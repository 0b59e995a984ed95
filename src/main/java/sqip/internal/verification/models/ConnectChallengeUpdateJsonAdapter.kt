/*
 * Converts a ConnectChallengeUpdate to and from a JSON object with a type and a
 * nudata_verification value, each handled by an adapter obtained from Moshi at construction.
 * fromJson reads the keys in any order and skips unknown names together with their values. It
 * builds the result only after endObject, so both keys must be present and non-null. toJson writes
 * type first, then nudata_verification.
 */
package sqip.internal.verification.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import sqip.internal.verification.NuDataVerification

class ConnectChallengeUpdateJsonAdapter(moshi: Moshi) :
  JsonAdapter<ConnectChallengeUpdate>() {

  /**
   * Index 0 selects type, index 1 selects nudata_verification, and any other name yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "nudata_verification")

  private val connectChallengeTypeAdapter: JsonAdapter<ConnectChallengeType> = moshi.adapter(ConnectChallengeType::class.java,
      emptySet(), "type")

  private val nuDataVerificationAdapter: JsonAdapter<NuDataVerification> = moshi.adapter(NuDataVerification::class.java,
      emptySet(), "nudata_verification")

  override fun toString(): String =
      StringBuilder(44).run {
        append("GeneratedJsonAdapter(").append("ConnectChallengeUpdate").append(')')
        toString()
      }

  override fun fromJson(reader: JsonReader): ConnectChallengeUpdate {
    var type: ConnectChallengeType? = null
    var nudata_verification: NuDataVerification? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          type = connectChallengeTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        1 -> {
          // A JSON null for this key throws at once instead of leaving the local unset.
          nudata_verification = nuDataVerificationAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "nudata_verification", "nudata_verification", reader)
        }
      }
    }
    reader.endObject()

    return ConnectChallengeUpdate(type = type ?: throw Util.missingProperty("type", "type", reader),
        nudata_verification = nudata_verification ?: throw Util.missingProperty("nudata_verification",
            "nudata_verification", reader))
  }

  override fun toJson(writer: JsonWriter, value_: ConnectChallengeUpdate?) {
    // Null input throws; callers that need null written out must wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values."
      )
    }
    writer.beginObject()
    writer.name("type")
    connectChallengeTypeAdapter.toJson(writer, value_.type)
    writer.name("nudata_verification")
    nuDataVerificationAdapter.toJson(writer, value_.nudata_verification)
    writer.endObject()
  }
}
