/*
 * Adds an optional coordinate pair to a model: getLatLng returns null unless hasLocation holds,
 * and setLatLng expects a non-null LatLng.
 */
package torsara.com.torsara.framework.models.abs;

import com.google.android.gms.maps.model.LatLng;

import torsara.com.torsara.framework.annotations.DBSyncableClass;

@DBSyncableClass
public abstract class LatLonModel<T> extends BaseModel<T> {

    protected Double lat;
    protected Double lng;

    public LatLng getLatLng() {
        LatLng ll = null;
        if (hasLocation()) {
            ll = new LatLng(lat, lng);
        }
        return ll;
    }

    public void setLatLng(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
    }

    /**
     * Zero counts as unset, so lat 0.0 with lng 12.5 has no location.
     */
    public boolean hasLocation() {
        return lat != null && lng != null && lat != 0 && lng != 0;
    }
}
