// Stand-in for Google Maps' CameraUpdate (the Maps library needs Play services): a move of the
// camera, applied at once by moveCamera and animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;       // null keeps the target
    private final float zoom;          // NaN keeps the zoom
    private final LatLngBounds bounds; // when set, the camera fits these bounds
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update on a map view of width x height pixels whose world is
     * tileSize pixels wide at zoom 0.
     */
    CameraPosition apply(CameraPosition from, int width, int height, double tileSize) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : from.target, Float.isNaN(zoom) ? from.zoom : zoom);
        }
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
        // The largest zoom at which the bounds fit in the view less the padding on every side.
        double scale = Math.min(Math.max(width - 2 * padding, 1) / (east - west),
                Math.max(height - 2 * padding, 1) / (south - north));
        return new CameraPosition(centre, (float) (Math.log(scale / tileSize) / Math.log(2)));
    }
}
