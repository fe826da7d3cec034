/*
 * Holds one store as parsed from JSON by a generated Moshi adapter, with @Json mapping the
 * differing key names. It is exposed to map clustering through its fixed position and a null title
 * and snippet.
 */
package co.ralnovan.chameleon.storefinder

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Store(
        @Json(name = "company_name")
        val name: String,
        val address: String,
        @Json(name = "address_addition")
        val addressAddition: String,
        val city: String,
        val zipcode: String,
        @Json(name = "email_address")
        val email: String,
        @Json(name = "website_url")
        val website: String,
        val phone: String,
        val brands: List<String>,
        val attributes: List<String>,
        val hours: List<String>,
        val latitude: Double,
        val longitude: Double,
        @Json(name = "store_id")
        val storeId: String
) : ClusterItem {

    /**
     * Built once at construction; the space appears only when addressAddition is non-empty, e.g.
     * "Main 1", "", "1000", "Town" gives "Main 1" then a line break and "1000 Town".
     */
    val fullAddress = String.format("%s%s%s\n%s %s",
            address,
            if (addressAddition.isEmpty()) "" else " ",
            addressAddition,
            zipcode,
            city)

    val coordinate = LatLng(latitude, longitude)
    override fun getPosition(): LatLng = coordinate

    override fun getTitle(): String? = null

    override fun getSnippet(): String? = null

    /**
     * Declared in the body, so these flags are excluded from the data class equals, hashCode and
     * copy.
     */
    var isSelected = false
    var isPinnedOnMap = false


}
