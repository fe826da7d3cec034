package co.ralnovan.chameleon.storefinder

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng

fun LatLng.toLocation(): Location {
  // Only latitude and longitude are set; other Location fields keep their defaults.
  val location = Location(LocationManager.GPS_PROVIDER)
  location.latitude = this.latitude
  location.longitude = this.longitude
  return location
}
