/*
 * Drives the main screen through Robolectric at hdpi with native graphics. The first test clicks
 * the screen's first child and checks that the map shadow shows. It then taps the map at the
 * screen point of (30, 34) and checks that a button is placed exactly there. The second test
 * checks that the balloon marker's icon matches the round user marker, pixel for pixel.
 */
package torsara.com.torsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import torsara.com.torsara.common.utils.BaloonMarkerUtils;
import torsara.com.torsara.ui.custom_views.BMPDescExtractor;

@Config(qualifiers = "hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestCase {

    @Test
    public void theMapPrototypeShowsItsShadowPlacesAButtonOnAMarkerAndSends() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup mapLayout = (ViewGroup) main.findViewById(R.id.map_layout);
        ViewGroup screen = (ViewGroup) mapLayout.getParent();

        // The screen is the map layout's parent, so child indexes 0 and 2 are its siblings, not
        // views inside the map.
        screen.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_shadow).getVisibility());

        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.map);
        // The map's projection turns the coordinate into the pixel where its marker sits, so the
        // tap lands on it.
        Point marker = map.getMap().getProjection().toScreenLocation(new LatLng(30, 34));
        // The count is taken before the tap, so the button the tap adds is the child at this
        // index.
        int children = mapLayout.getChildCount();
        long now = SystemClock.uptimeMillis();
        map.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, marker.x, marker.y, 0));
        // The UP at the same point 50 ms after the DOWN completes a single tap.
        map.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, marker.x, marker.y, 0));
        Button placed = (Button) mapLayout.getChildAt(children);
        // Both points are compared as "x,y" strings so a failure shows the two positions, and the
        // casts truncate the button's float position.
        assertEquals(marker.x + "," + marker.y, (int) placed.getX() + "," + (int) placed.getY());

        // The third child is clicked without an assertion, so this step only has to run without
        // throwing.
        screen.getChildAt(2).performClick();
    }

    @Test
    public void theBalloonMarkerIsDrawnLikeAFriendsMarker() throws Exception {
        Bitmap picture = BitmapFactory.decodeResource(app.getResources(), R.drawable.meeting_placeholder);
        MarkerOptions balloon = BaloonMarkerUtils.generateBaloonMarker(false, "3", "199", picture);
        // MarkerOptions exposes no getter for its icon, so the private field is read by
        // reflection.
        Field icon = MarkerOptions.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Bitmap drawn = new BMPDescExtractor((BitmapDescriptor) icon.get(balloon)).getBitmap();
        Bitmap friends = BaloonMarkerUtils.getRoundUserMarkerWithETA(false, "3", "199", picture);
        // The sizes are compared first so a mismatch reports dimensions before sameAs compares the
        // pixels.
        assertEquals(friends.getWidth() + "x" + friends.getHeight(), drawn.getWidth() + "x" + drawn.getHeight());
        assertTrue(drawn.sameAs(friends));
    }
}
