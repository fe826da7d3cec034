/*
 * Converts a store record between JSON and the Store model, using Moshi's streaming reader and
 * writer instead of reflection. fromJson reads the object field by field into nullable locals,
 * checks the fourteen required fields once the object is closed, then builds the Store and copies
 * the two optional flags onto it. toJson writes all sixteen properties back under the same JSON
 * keys. This means a written store can be read back in. Some JSON keys differ from the Kotlin
 * property names: company_name is name, email_address is email, website_url is website and
 * store_id is storeId.
 */
package co.ralnovan.chameleon.storefinder

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class StoreJsonAdapter(moshi: Moshi) : JsonAdapter<Store>() {
  /**
   * selectName returns the position of the matched key in this list, and fromJson's when branches
   * depend on those positions. Reordering or inserting a key here shifts every later index, so the
   * branches must be updated with it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("company_name", "address",
      "address_addition", "city", "zipcode", "email_address", "website_url", "phone", "brands",
      "attributes", "hours", "latitude", "longitude", "store_id", "isPinnedOnMap", "isSelected")
  /**
   * A single adapter per value type serves every field of that type. The name given is only passed
   * to Moshi for its own reporting and does not limit which fields use the adapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "brands")
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "latitude")
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isPinnedOnMap")

  /**
   * Each field is held as a nullable local until the whole object has been read. This lets a
   * missing key be told apart from a present one. If a key appears twice, the later value
   * overwrites the earlier one.
   */
  override fun fromJson(reader: JsonReader): Store {
    var name: String? = null
    var address: String? = null
    var addressAddition: String? = null
    var city: String? = null
    var zipcode: String? = null
    var email: String? = null
    var website: String? = null
    var phone: String? = null
    var brands: List<String>? = null
    var attributes: List<String>? = null
    var hours: List<String>? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var storeId: String? = null
    var isPinnedOnMap: Boolean? = null
    var isSelected: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that is present with an explicit JSON null fails at once here, while a key that is
      // absent fails only after endObject in the checks below.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'name' was null at ${reader.path}")
        1 -> address = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'address' was null at ${reader.path}")
        2 -> addressAddition = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'addressAddition' was null at ${reader.path}")
        3 -> city = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'city' was null at ${reader.path}")
        4 -> zipcode = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'zipcode' was null at ${reader.path}")
        5 -> email = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'email' was null at ${reader.path}")
        6 -> website = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'website' was null at ${reader.path}")
        7 -> phone = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'phone' was null at ${reader.path}")
        8 -> brands = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'brands' was null at ${reader.path}")
        9 -> attributes = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'attributes' was null at ${reader.path}")
        10 -> hours = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'hours' was null at ${reader.path}")
        11 -> latitude = doubleAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'latitude' was null at ${reader.path}")
        12 -> longitude = doubleAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'longitude' was null at ${reader.path}")
        13 -> storeId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'storeId' was null at ${reader.path}")
        14 -> isPinnedOnMap = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'isPinnedOnMap' was null at ${reader.path}")
        15 -> isSelected = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'isSelected' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only the fourteen constructor fields are required. For example, an object lacking latitude
    // reaches this chain, passes the earlier checks and throws at the latitude check, naming that
    // property and the reader path.
    if (name == null) {
      throw JsonDataException("Required property 'name' missing at ${reader.path}")
    }
    if (address == null) {
      throw JsonDataException("Required property 'address' missing at ${reader.path}")
    }
    if (addressAddition == null) {
      throw JsonDataException("Required property 'addressAddition' missing at ${reader.path}")
    }
    if (city == null) {
      throw JsonDataException("Required property 'city' missing at ${reader.path}")
    }
    if (zipcode == null) {
      throw JsonDataException("Required property 'zipcode' missing at ${reader.path}")
    }
    if (email == null) {
      throw JsonDataException("Required property 'email' missing at ${reader.path}")
    }
    if (website == null) {
      throw JsonDataException("Required property 'website' missing at ${reader.path}")
    }
    if (phone == null) {
      throw JsonDataException("Required property 'phone' missing at ${reader.path}")
    }
    if (brands == null) {
      throw JsonDataException("Required property 'brands' missing at ${reader.path}")
    }
    if (attributes == null) {
      throw JsonDataException("Required property 'attributes' missing at ${reader.path}")
    }
    if (hours == null) {
      throw JsonDataException("Required property 'hours' missing at ${reader.path}")
    }
    if (latitude == null) {
      throw JsonDataException("Required property 'latitude' missing at ${reader.path}")
    }
    if (longitude == null) {
      throw JsonDataException("Required property 'longitude' missing at ${reader.path}")
    }
    if (storeId == null) {
      throw JsonDataException("Required property 'storeId' missing at ${reader.path}")
    }
    return Store(
        name = name,
        address = address,
        addressAddition = addressAddition,
        city = city,
        zipcode = zipcode,
        email = email,
        website = website,
        phone = phone,
        brands = brands,
        attributes = attributes,
        hours = hours,
        latitude = latitude,
        longitude = longitude,
        storeId = storeId
    ).apply {
      // isPinnedOnMap and isSelected are optional. When a key was absent, the local is null and
      // the property keeps whatever value the Store constructor gave it. Otherwise the parsed
      // value replaces it.
      this.isPinnedOnMap = isPinnedOnMap ?: this.isPinnedOnMap
      this.isSelected = isSelected ?: this.isSelected
    }
  }

  /**
   * Fields are written in a fixed order that mirrors the options list, and the two flag fields are
   * always written. A nullable Store must be handled by wrapping this adapter with nullSafe,
   * because a null value throws.
   */
  override fun toJson(writer: JsonWriter, value: Store?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("company_name")
    stringAdapter.toJson(writer, value.name)
    writer.name("address")
    stringAdapter.toJson(writer, value.address)
    writer.name("address_addition")
    stringAdapter.toJson(writer, value.addressAddition)
    writer.name("city")
    stringAdapter.toJson(writer, value.city)
    writer.name("zipcode")
    stringAdapter.toJson(writer, value.zipcode)
    writer.name("email_address")
    stringAdapter.toJson(writer, value.email)
    writer.name("website_url")
    stringAdapter.toJson(writer, value.website)
    writer.name("phone")
    stringAdapter.toJson(writer, value.phone)
    writer.name("brands")
    listOfStringAdapter.toJson(writer, value.brands)
    writer.name("attributes")
    listOfStringAdapter.toJson(writer, value.attributes)
    writer.name("hours")
    listOfStringAdapter.toJson(writer, value.hours)
    writer.name("latitude")
    doubleAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value.longitude)
    writer.name("store_id")
    stringAdapter.toJson(writer, value.storeId)
    // These keys keep their camel-case Kotlin names, unlike the snake_case keys above, and options
    // reads them back under the same spelling.
    writer.name("isPinnedOnMap")
    booleanAdapter.toJson(writer, value.isPinnedOnMap)
    writer.name("isSelected")
    booleanAdapter.toJson(writer, value.isSelected)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Store)"
}
