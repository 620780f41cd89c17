// Stand-in for Google Maps' Projection (the Maps library needs Play services): converts between
// LatLng and pixels on the map view by Web Mercator, for the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;
    private final double worldSize; // pixels across the whole world at the camera's zoom

    Projection(CameraPosition camera, int width, int height, double tileSize) {
        centreX = mercatorX(camera.target.longitude);
        centreY = mercatorY(camera.target.latitude);
        this.width = width;
        this.height = height;
        worldSize = tileSize * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (mercatorX(location.longitude) - centreX) * worldSize + width / 2.0;
        double y = (mercatorY(location.latitude) - centreY) * worldSize + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + (point.x - width / 2.0) / worldSize;
        double y = centreY + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /** 0 at longitude -180, 1 at 180. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the top of the map (about latitude 85), 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
