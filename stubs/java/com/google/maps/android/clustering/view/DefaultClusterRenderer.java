// Stand-in for the Maps clustering library's DefaultClusterRenderer: draws clusters and single items as markers.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private int minClusterSize = 4;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public int getMinClusterSize() {
        return minClusterSize;
    }

    /** Groups of at least this many items are drawn as one cluster marker. */
    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    /** Replaces the markers this renderer drew with markers for the given groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        List<Marker> oldMarkers = new ArrayList<>(markerItems.keySet());
        oldMarkers.addAll(markerClusters.keySet());
        for (Marker marker : oldMarkers) {
            marker.remove();
        }
        itemMarkers.clear();
        markerItems.clear();
        markerClusters.clear();

        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= minClusterSize) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerClusters.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(item, marker);
                    markerItems.put(marker, item);
                }
            }
        }
    }

    /** Called before the marker of a single item is added to the map. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called before the marker of a cluster is added to the map. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** The item's own marker, or null while it is drawn as part of a cluster (or not at all). */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}
