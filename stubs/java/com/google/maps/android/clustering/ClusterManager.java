// Stand-in for the Maps clustering library's ClusterManager: groups items by screen distance at the current zoom.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener {
    /** Items whose screen positions lie within this many pixels of a group's first item join that group. */
    private static final double CLUSTER_DISTANCE_PX = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Groups the items at the map's current zoom and has the renderer draw the groups. */
    public void cluster() {
        // Runs synchronously on the calling thread, unlike the library, which clusters in a
        // background task.
        Projection projection = map.getProjection();
        List<Point> points = new ArrayList<>();
        for (T item : items) {
            points.add(projection.toScreenLocation(item.getPosition()));
        }
        boolean[] grouped = new boolean[items.size()];
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (int i = 0; i < items.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            grouped[i] = true;
            List<T> group = new ArrayList<>();
            group.add(items.get(i));
            for (int j = i + 1; j < items.size(); j++) {
                // Euclidean pixel distance to the group's first item; the library's default
                // algorithm uses a square search box measured in dp.
                if (!grouped[j] && Math.hypot(points.get(j).x - points.get(i).x,
                        points.get(j).y - points.get(i).y) <= CLUSTER_DISTANCE_PX) {
                    grouped[j] = true;
                    group.add(items.get(j));
                }
            }
            clusters.add(new StaticCluster<>(group));
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        // Re-clusters on every idle; the library skips this when the zoom has not changed.
        cluster();
    }

    /** Routes a marker tap to the cluster listener or the item listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** A group of items placed at their mean position. */
    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        StaticCluster(List<T> items) {
            this.items = Collections.unmodifiableList(items);
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            // Mean position; the library's default algorithm places a cluster at its first item's
            // position.
            this.position = new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
