// Stand-in for Google Maps' GoogleMap (the real one is a renderer that needs Play services): keeps
// the markers, polylines, camera and listeners the app gives it. Its view draws no map; a tap on
// the view reaches the marker click listener (a marker within 24dp of the tap) or else the map
// click listener, and an info window is the view the InfoWindowAdapter makes, placed above its
// marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final int TAP_RADIUS_DP = 24;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private FrameLayout view;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Here a bounds update made before the view is laid out still moves the camera, using a size
     * of 0 by 0, whereas the real map throws IllegalStateException.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(camera, width(), height(), tileSize());
        camera = new CameraPosition(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
    }

    /** There is no animation: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), tileSize());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Marker.showInfoWindow lands here. Shows nothing before the map has a view. */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (view == null) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle());
            text.setBackgroundColor(0xffffffff);
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point at = getProjection().toScreenLocation(marker.getPosition());
        window.setX(at.x - window.getMeasuredWidth() / 2f);
        window.setY(at.y - window.getMeasuredHeight());
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = window;
        infoWindowMarker = marker;
    }

    /** Marker.remove lands here. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
    }

    /** Polyline.remove lands here. */
    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** A tap at (x, y) on the view goes to the topmost visible marker near it, else to the map. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        double radius = TAP_RADIUS_DP * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point at = projection.toScreenLocation(marker.getPosition());
            // The hit test is a circle around the position rather than the area of the icon, as on
            // the real map.
            if (marker.isVisible() && Math.hypot(at.x - x, at.y - y) <= radius) {
                // Unless the listener takes the tap, the marker's info window opens.
                if ((markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                        && marker.getTitle() != null) {
                    // The camera stays put here, whereas on the real map a marker click that the
                    // listener does not take also centres the camera on the marker.
                    showInfoWindow(marker);
                }
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** The map's view for MapFragment. */
    View createView(Context context) {
        // Only taps are handled here: unlike the real map, drags and pinches never move the
        // camera, and the UiSettings flags are never read.
        view = new FrameLayout(context) {
            private float downX;
            private float downY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - downX, event.getY() - downY) <= TAP_RADIUS_DP * density()) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        };
        view.setBackgroundColor(0xffe8e4dc);
        return view;
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    private float density() {
        return (view == null ? Resources.getSystem() : view.getResources()).getDisplayMetrics().density;
    }

    /** Pixels across the world at zoom 0: 256dp. */
    private double tileSize() {
        return 256 * density();
    }
}
