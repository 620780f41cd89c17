/*
 * Wraps a map marker that cycles through a fixed sequence of drawable resource frames. Both
 * constructors turn each resource ID into a BitmapDescriptor up front. addToMap places the marker
 * and keeps the returned Marker, and after that each setNextFrame call moves to the next frame and
 * sets it as the icon. Frame steps taken before addToMap still advance the counter but change no
 * icon.
 */
package torsara.com.torsara.ui.custom_views;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AnimatableMarker {
    private MarkerOptions markerOptions;
    private Marker marker = null;
    /**
     * Drawable resource IDs, in the same order as bitmapDescriptors. At least one frame is
     * required, because setNextFrame indexes into this array and divides by its length.
     */
    private int[] animationFrames;
    private BitmapDescriptor[] bitmapDescriptors = new BitmapDescriptor[1];
    private int curFrame = 0;

    public AnimatableMarker(double lat, double lon, int[] animationFrames) {
        markerOptions = new MarkerOptions().position(new LatLng(lat, lon));
        this.animationFrames = animationFrames;
        bitmapDescriptors = new BitmapDescriptor[animationFrames.length];
        for (int i = 0; i < animationFrames.length; ++i) {
            this.bitmapDescriptors[i] = BitmapDescriptorFactory.fromResource(animationFrames[i]);

        }
    }

    public AnimatableMarker(MarkerOptions markerOptions, int[] animationFrames) {
        this.markerOptions = markerOptions;
        this.animationFrames = animationFrames;
        bitmapDescriptors = new BitmapDescriptor[animationFrames.length];
        for (int i = 0; i < animationFrames.length; ++i) {
            this.bitmapDescriptors[i] = BitmapDescriptorFactory.fromResource(animationFrames[i]);

        }
    }

    /**
     * Advances curFrame, wrapping to 0, and then shows the frame at the new index, so the first
     * call after addToMap shows frame 1, not 0. With 3 frames and curFrame at 2, (2+1) % 3 gives
     * 0, and descriptor 0 is set.
     */
    public void setNextFrame() {
        int animationFrame = animationFrames[curFrame];
        curFrame = (++curFrame) % animationFrames.length;

        if (marker != null && curFrame < bitmapDescriptors.length) {
            marker.setIcon(bitmapDescriptors[curFrame]);
        }
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    /**
     * Keeps the Marker the map returns so setNextFrame can change its icon. A second call adds
     * another marker, and only the newest one is animated.
     */
    public void addToMap(GoogleMap map) {
        this.marker = map.addMarker(markerOptions);
    }

    public int[] getAnimationFrames() {
        return animationFrames;
    }

    public int getCurFrame() {
        return curFrame;
    }
}
