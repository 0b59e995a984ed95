/*
 * Converts VerificationChallenge to and from JSON via Moshi, using one sub-adapter per field taken
 * from the shared Moshi instance, including the adapter for the nested NuDataVerification object.
 * fromJson accepts keys in any order and skips unknown ones. type and status are required: an
 * explicit null fails at that key, and an absent key fails once the object closes. error and
 * nudata_verification may be null or absent. toJson writes all four keys in a fixed order and
 * rejects a null challenge.
 */
package sqip.internal.verification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import sqip.internal.verification.models.ConnectChallengeError
import sqip.internal.verification.models.ConnectChallengeStatus
import sqip.internal.verification.models.ConnectChallengeType

class VerificationChallengeJsonAdapter(moshi: Moshi) : JsonAdapter<VerificationChallenge>() {
  /**
   * selectName returns these positions, 0 to 3, and they must stay aligned with the branches of
   * the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type",
      "status",
      "error",
      "nudata_verification")

  private val connectChallengeTypeAdapter: JsonAdapter<ConnectChallengeType> =
      moshi.adapter(ConnectChallengeType::class.java, emptySet(), "type")

  private val connectChallengeStatusAdapter: JsonAdapter<ConnectChallengeStatus> =
      moshi.adapter(ConnectChallengeStatus::class.java, emptySet(), "status")

  private val nullableConnectChallengeErrorAdapter: JsonAdapter<ConnectChallengeError> =
      moshi.adapter(ConnectChallengeError::class.java, emptySet(), "error")

  /**
   * A nested nudata_verification object is parsed and written through this adapter, so its own
   * rules apply, such as its required status.
   */
  private val nullableNuDataVerificationAdapter: JsonAdapter<NuDataVerification> =
      moshi.adapter(NuDataVerification::class.java, emptySet(), "nudata_verification")

  override fun toString(): String = StringBuilder(43)
      .append("GeneratedJsonAdapter(").append("VerificationChallenge").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): VerificationChallenge {
    var type: ConnectChallengeType? = null
    var status: ConnectChallengeStatus? = null
    var error: ConnectChallengeError? = null
    var nudata_verification: NuDataVerification? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice is read twice, and the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> type = connectChallengeTypeAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("type", "type", reader)
        1 -> status = connectChallengeStatusAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("status", "status", reader)
        2 -> error = nullableConnectChallengeErrorAdapter.fromJson(reader)
        3 -> nudata_verification = nullableNuDataVerificationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value leaves the reader at the next key, so an unknown
          // nested object or array is passed over whole.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The required fields are checked here, after the loop, which is why the reader's position in
    // a missingProperty error is the end of the object.
    return VerificationChallenge(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        error = error,
        nudata_verification = nudata_verification
    )
  }

  override fun toJson(writer: JsonWriter, value_: VerificationChallenge?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    connectChallengeTypeAdapter.toJson(writer, value_.type)
    writer.name("status")
    connectChallengeStatusAdapter.toJson(writer, value_.status)
    writer.name("error")
    nullableConnectChallengeErrorAdapter.toJson(writer, value_.error)
    writer.name("nudata_verification")
    // A null nudata_verification is still handed to its adapter, just like error above, instead of
    // being left out.
    nullableNuDataVerificationAdapter.toJson(writer, value_.nudata_verification)
    writer.endObject()
  }
}
