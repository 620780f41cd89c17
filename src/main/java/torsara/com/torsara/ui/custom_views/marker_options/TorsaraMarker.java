/*
 * Base for map markers that pair a Google Maps marker with a model object and remember the anchor
 * set on it. Subclasses draw the icons and check wasRemoved before applying any bitmap produced
 * asynchronously.
 */
package torsara.com.torsara.ui.custom_views.marker_options;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Marker;

import torsara.com.torsara.common.interfaces.TAction;

public abstract class TorsaraMarker {

    private Marker marker;
    private Object markerObject;

    private float anchorX;
    private float anchorY;

    /**
     * Once removeMarker sets this flag, nothing in this class clears it.
     */
    protected  boolean wasRemoved = false;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Object getMarkerObject() {
        return markerObject;
    }

    public void setMarkerObject(Object markerObject) {
        this.markerObject = markerObject;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public float getAnchorX() {
        return anchorX;
    }

    /**
     * Stores the anchor even before a marker exists but updates only a live marker; a later
     * setMarker does not reapply the stored anchor.
     */
    public void setAnchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;

        if (marker != null) {
            marker.setAnchor(x, y);
        }
    }

    public abstract Bitmap getDefualtBitmapIcon();

    public abstract void loadIconAsync(TAction<Bitmap> onFinishLoading);

    /**
     * Sets wasRemoved even when there is no marker, so icon loads still pending are discarded.
     */
    public void removeMarker() {
        if (getMarker() != null) {
            getMarker().remove();
        }
        wasRemoved = true;
    }
}
