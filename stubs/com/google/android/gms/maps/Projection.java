/*
 * Stand-in of Google Maps (com.google.android.gms.maps) for this build: the served SDK is built on
 * AndroidX and renders through Google Play services, which these machines lack. It renders nothing;
 * converts between points on the map and pixels of the map view, for the camera and view size at
 * the time the projection was taken. It uses the map's Web Mercator projection (a world 256 dp
 * wide at zoom 0, twice as wide at each zoom level up), puts the camera target at the centre of
 * the view inside its padding and turns by the camera bearing; it ignores the tilt.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final int width;
    private final int height;
    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom, float density) {
        this.width = width;
        this.height = height;
        centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        targetX = worldX(camera.target);
        targetY = worldY(camera.target);
        double bearing = Math.toRadians(camera.bearing);
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - targetX;
        double dy = worldY(location) - targetY;
        return new Point((int) Math.round(centerX + dx * cos + dy * sin),
                (int) Math.round(centerY - dx * sin + dy * cos));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        // West and east are the least and greatest corner longitudes, so a view across the 180th
        // meridian gets bounds covering the rest of the globe; the SDK's bounds can run across
        // that meridian instead.
        double south = Math.min(Math.min(nearLeft.latitude, nearRight.latitude), Math.min(farLeft.latitude, farRight.latitude));
        double north = Math.max(Math.max(nearLeft.latitude, nearRight.latitude), Math.max(farLeft.latitude, farRight.latitude));
        double west = Math.min(Math.min(nearLeft.longitude, nearRight.longitude), Math.min(farLeft.longitude, farRight.longitude));
        double east = Math.max(Math.max(nearLeft.longitude, nearRight.longitude), Math.max(farLeft.longitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private LatLng fromScreen(double x, double y) {
        double dx = x - centerX;
        double dy = y - centerY;
        double wx = targetX + dx * cos - dy * sin;
        double wy = targetY + dx * sin + dy * cos;
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(LatLng latLng) {
        double sinLat = Math.sin(Math.toRadians(latLng.latitude));
        return (0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI)) * worldSize;
    }
}
