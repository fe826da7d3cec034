/*
 * Converts StoreData to and from a JSON object holding "storeAttributes" and "stores" arrays. Each
 * array is handed to a list adapter that is obtained from the Moshi instance when this adapter is
 * constructed. fromJson accepts the fields in any order, skips unknown names and rejects an
 * explicit null. After the object closes it requires that both lists were seen. toJson writes the
 * two fields in a fixed order and refuses a null StoreData.
 */
package co.ralnovan.chameleon.storefinder

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("unused", "DEPRECATION")
class StoreDataJsonAdapter(moshi: Moshi) : JsonAdapter<StoreData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("storeAttributes", "stores")
  /**
   * Built once per adapter instance. The parameterised List type lets Moshi pick the element
   * adapter for StoreAttribute, and the final argument names the property in Moshi's error
   * messages.
   */
  private val listOfStoreAttributeAdapter: JsonAdapter<List<StoreAttribute>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, StoreAttribute::class.java),
      emptySet(), "storeAttributes")
  private val listOfStoreAdapter: JsonAdapter<List<Store>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Store::class.java), emptySet(),
      "stores")

  override fun fromJson(reader: JsonReader): StoreData = reader.let {
    var storeAttributes: List<StoreAttribute>? = null
    var stores: List<Store>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
      -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      // An empty array is accepted and gives an empty list. Only a JSON null is rejected here; a
      // missing field is rejected after the loop.
      0 -> {
          storeAttributes =
              listOfStoreAttributeAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'storeAttributes' was null at ${reader.path}")
      }
      1 -> {
          stores =
              listOfStoreAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'stores' was null at ${reader.path}")
      }
      }
    }
    reader.endObject()
    // A payload such as {"stores":[]} gets through the loop but throws here, because
    // storeAttributes was never assigned.
    StoreData(
        storeAttributes = storeAttributes ?: throw JsonDataException("Required property 'storeAttributes' missing at ${reader.path}"),
        stores = stores ?: throw JsonDataException("Required property 'stores' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: StoreData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("storeAttributes")
    listOfStoreAttributeAdapter.toJson(writer, value.storeAttributes)
    writer.name("stores")
    listOfStoreAdapter.toJson(writer, value.stores)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(StoreData)"
}
