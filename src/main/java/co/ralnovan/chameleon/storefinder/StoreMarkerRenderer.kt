/*
 * Draws stores on a Google Map through the maps utility clustering renderer. A single store gets a
 * pin drawable, with a separate drawable when the store is selected. A group of stores gets a
 * generated bitmap that shows the store count on a cluster background. updateClusterItem lets
 * callers change the pin of a marker that is already on screen after a store's isSelected flag
 * changes, without re-clustering.
 */
package co.ralnovan.chameleon.storefinder

import android.content.Context
import android.support.v4.content.ContextCompat

import co.ralnovan.chameleon.R

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

class StoreMarkerRenderer(context: Context, map: GoogleMap?,
    clusterManager: ClusterManager<Store>?) : DefaultClusterRenderer<Store>(context, map,
    clusterManager) {

  /**
   * The constructor parameter alone is not a property, so it is kept here for the drawable lookup
   * in onBeforeClusterRendered.
   */
  private val context: Context = context
  private val clusterIconGenerator = IconGenerator(context.applicationContext)

  override fun onBeforeClusterItemRendered(item: Store?, markerOptions: MarkerOptions?) {
    item?.let {
      val icon: Int = if (it.isSelected) R.drawable.map_pin_selected else R.drawable.map_pin
      markerOptions?.icon(BitmapDescriptorFactory.fromResource(icon))
    }
  }

  override fun onBeforeClusterRendered(cluster: Cluster<Store>,
      markerOptions: MarkerOptions) {
    // The background and text style are applied again on every cluster render, before makeIcon
    // turns the size into a bitmap. For example, a cluster of 12 stores shows the text "12".
    clusterIconGenerator.setBackground(ContextCompat.getDrawable(context,
        R.drawable.cluster_marker))
    clusterIconGenerator.setTextAppearance(R.style.AppTheme_ClusterMarkerText)
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
        clusterIconGenerator.makeIcon(cluster.size.toString())))
  }

  /**
   * Returns true when the renderer currently holds a marker for the item and its icon was swapped.
   * It returns false when getMarker finds none, for example while the store is drawn as part of a
   * cluster.
   */
  fun updateClusterItem(item: Store): Boolean {
    val marker: Marker? = getMarker(item)
    marker?.let {
      it.setIcon(BitmapDescriptorFactory.fromResource(if (item.isSelected)
        R.drawable.map_pin_selected else R.drawable.map_pin))
      return true
    }
    return false
  }
}
