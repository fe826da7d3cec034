/*
 * Top-level store data: the attribute definitions plus all stores.
 */
package co.ralnovan.chameleon.storefinder

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StoreData(
    val storeAttributes: List<StoreAttribute>,
    val stores: List<Store>
)
