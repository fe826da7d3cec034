/*
 * Pairs an attribute name with its id, read from JSON field store_attribute_id.
 */
package co.ralnovan.chameleon.storefinder

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StoreAttribute(
        @Json(name = "store_attribute_id")
        val key: String,
        val name: String)
