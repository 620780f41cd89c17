// Stand-in for Google Maps' MarkerOptions (the Maps library needs Play services): what a marker
// starts with when it is added to a map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    // By default the bottom centre of the icon sits on the position.
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
