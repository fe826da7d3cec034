/*
 * Reads and writes a StoreAttribute as a JSON object whose "store_attribute_id" field feeds the
 * key property and whose "name" field feeds name. fromJson walks the object once, skipping unknown
 * names, and builds the attribute only if both fields were present and non-null. toJson writes
 * both fields in a fixed order and rejects a null attribute.
 */
package co.ralnovan.chameleon.storefinder

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class StoreAttributeJsonAdapter(moshi: Moshi) : JsonAdapter<StoreAttribute>() {
  /**
   * The order is significant: selectName returns 0 for "store_attribute_id" and 1 for "name", and
   * the when branches below depend on those indexes.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("store_attribute_id", "name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "key")

  override fun fromJson(reader: JsonReader): StoreAttribute = reader.let {
    var key: String? = null
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A field that appears twice keeps its later value, so {"name":"a","name":"b"} yields name
      // "b".
      when (reader.selectName(options)) {
      -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      0 -> {
          key =
              stringAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'key' was null at ${reader.path}")
      }
      1 -> {
          name =
              stringAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
      }
      }
    }
    reader.endObject()
    // Absence is checked only after endObject, so an object without "name" is consumed in full
    // before JsonDataException is thrown.
    StoreAttribute(
        key = key ?: throw JsonDataException("Required property 'key' missing at ${reader.path}"),
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: StoreAttribute?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("store_attribute_id")
    stringAdapter.toJson(writer, value.key)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(StoreAttribute)"
}
