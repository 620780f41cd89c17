/*
 * Callback that receives a clicked map Marker together with a BaseModel, so a handler can act on
 * both at once.
 */
package torsara.com.torsara.common.interfaces;

import com.google.android.gms.maps.model.Marker;

import torsara.com.torsara.framework.models.abs.BaseModel;

public interface OnMarkerClickedListner {
    void onMarkerClicked(Marker marker, BaseModel model);
}
