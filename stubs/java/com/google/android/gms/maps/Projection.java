// Stand-in for the Google Maps SDK's Projection: Web-Mercator maths (256 px tiles, scale 2^zoom) for the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The region around the camera target that a view of this size shows at the camera's zoom. */
    public VisibleRegion getVisibleRegion() {
        double scale = worldSize(camera.zoom);
        double centreX = x(camera.target.longitude);
        double centreY = y(camera.target.latitude);
        double halfWidth = width / 2.0 / scale;
        double halfHeight = height / 2.0 / scale;
        double west = -180;
        double east = 180;
        if (halfWidth * 2 < 1) {
            west = longitude(centreX - halfWidth);
            east = longitude(centreX + halfWidth);
        }
        LatLng southwest = new LatLng(latitude(Math.min(1, centreY + halfHeight)), west);
        LatLng northeast = new LatLng(latitude(Math.max(0, centreY - halfHeight)), east);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Pixel position of the point in the map view (0,0 at the top left). */
    public Point toScreenLocation(LatLng latLng) {
        double scale = worldSize(camera.zoom);
        double dx = x(latLng.longitude) - x(camera.target.longitude);
        // The nearer copy of the repeating world.
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = y(latLng.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    /** Width of the whole world in pixels at a zoom. */
    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a Mercator fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        double longitude = x * 360 - 180;
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
