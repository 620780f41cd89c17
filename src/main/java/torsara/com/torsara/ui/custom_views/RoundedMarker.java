/*
 * Builds the MarkerOptions once, in the constructor: the picture goes through
 * BaloonMarkerUtils.getUserMarker with the seagull colour, read through the application context,
 * and the result becomes the icon. Anchoring at 0.5, 0.5 puts the icon's centre on the
 * coordinates. getMarker returns the same object every time, so changes a caller makes to it
 * remain.
 */
package torsara.com.torsara.ui.custom_views;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.BaloonMarkerUtils;

/**
 * Marker options for a picture shown as a round user marker, anchored at its centre.
 */
public class RoundedMarker {
    private MarkerOptions markerOptions;

    public RoundedMarker(double lat, double lon, Bitmap picture) {
        markerOptions = new MarkerOptions()
                .position(new LatLng(lat, lon))
                .icon(BitmapDescriptorFactory.fromBitmap(BaloonMarkerUtils.getUserMarker(
                        TorsaraApplication.getContext().getResources().getColor(R.color.seagull), picture)))
                .anchor(0.5f, 0.5f);
    }

    public MarkerOptions getMarker() {
        return markerOptions;
    }
}
