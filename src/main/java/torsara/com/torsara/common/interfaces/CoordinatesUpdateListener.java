/*
 * Callback that receives a map position as a LatLng whenever it is invoked.
 */
package torsara.com.torsara.common.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface CoordinatesUpdateListener {
    void locationUpdated(LatLng location);
}
