/*
 * Converts UnitToken to and from JSON with Moshi, reading "token" and "type" through one shared
 * string adapter. type may be left to the class's own default, so fromJson records in a bit mask
 * whether type was seen. If it was, the primary constructor is called directly. If not, Kotlin's
 * synthetic defaults constructor is looked up by reflection once, cached in a volatile field, and
 * called with the mask so UnitToken fills in type itself.
 */
package sqip.internal.verification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UnitTokenJsonAdapter(moshi: Moshi) : JsonAdapter<UnitToken>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token",
      "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "token")

  /**
   * Volatile makes a constructor cached by one thread visible to the others; if two threads race,
   * both just look up the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<UnitToken>? = null

  override fun toString(): String = StringBuilder(31)
      .append("GeneratedJsonAdapter(").append("UnitToken").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): UnitToken {
    var token: String? = null
    var type: String? = null
    // Starts as all ones. A set bit tells the defaults constructor to use that parameter's
    // default, and bit 1 (value 2) belongs to type, the second parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> token = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("token", "token", reader)
        1 -> {
          type = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("type", "type", reader)
          // Clears bit 1: -1 and 0xfffffffd gives 0xfffffffd, which marks type as supplied.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffffd only when type was read, so both arguments have values and no
    // defaults are needed.
    return if (mask0 == 0xfffffffd.toInt()) {
      UnitToken(
          token = token ?: throw Util.missingProperty("token", "token", reader),
          type = type ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
      )
    } else {
      // Reached when type was absent: type is null here, and mask bit 1 is still set, so the
      // constructor ignores that null and applies the default.
      val localConstructor: Constructor<UnitToken> = this.constructorRef ?:
          UnitToken::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
      localConstructor.newInstance(
          token ?: throw Util.missingProperty("token", "token", reader),
          type,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UnitToken?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
