/*
 * Walks the map hub through its modes for Dana. With no meets, only the navigation buttons and a
 * start message show. With an active meeting, the header, chat bar, markers, route and ETA appear,
 * and the locate button first fits all markers and then centres on her. With a quick expose picked
 * from the meets list, the meet marker and the route go and only the sharer's marker stays. The
 * hub is paused and resumed after each change on the server before the test waits for the new
 * state.
 */
package torsara.com.torsara.ui.fragment.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.ui.MapHubTestCase;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.custom_views.MiniMeetView;
import torsara.com.torsara.ui.custom_views.marker_options.TorsaraMarker;

public class MapModesTest extends MapHubTestCase {

    @Test
    public void noMeetsThenMeetingThenQuickExpose() throws Exception {
        User dana = signIn(DANA);
        ActivityController<MapNavigationActivity> controller = openHub();
        final MapNavigationActivity hub = controller.get();
        waitFor("no meets", () -> hub.findViewById(R.id.main_navigtionn_buttons_layout).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) hub.findViewById(R.id.start_meet_msg)).getText().toString().contains("Dana Levi"));
        assertEquals(View.GONE, hub.findViewById(R.id.map_meet_header).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.chat_action_layout).getVisibility());

        // Yossi sets up a meeting with Dana and Maya; Yossi shares his place, Maya doesn't.
        JSONObject yossi = login(YOSSI);
        long maya = login(MAYA).getLong("id");
        JSONObject meeting = coffeeWithYossi(dana, yossi, maya);
        // Maya attends with a place but with is_visible false, so only Yossi is expected among the
        // friend markers.
        attend(meeting, maya, "status", 2, "lat", 32.07, "lng", 34.78, "is_visible", false);
        // The travel time, in seconds, is read from the directions route between the same
        // coordinates that are asserted below for myMarker and meetMarker.
        long duration = new JSONObject(post(null, "/outer/maps.googleapis.com/maps/api/directions/json?origin=32.0853,34.7818"
                + "&destination=32.0753,34.7749&mode=driving")).getJSONArray("routes").getJSONObject(0)
                .getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getLong("value");
        // The values before and after bracket the reload, so the asserted ETA lies between before
        // + duration·1000 and after + duration·1000. For example, with a 600 s route and before =
        // T, the ETA is at least T + 600000 ms.
        long before = System.currentTimeMillis();
        controller.pause().resume();
        final MapViewFragment map = (MapViewFragment) hub.getViewPagerAdapter().getRegisteredFragment(0);
        waitFor("my route", () -> ReflectionHelpers.getField(map, "polylines") != null);
        long after = System.currentTimeMillis();

        assertEquals(View.VISIBLE, hub.findViewById(R.id.map_meet_header).getVisibility());
        assertEquals("Coffee", ((TextView) hub.findViewById(R.id.map_meet_header).findViewById(R.id.meet_name)).getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.main_navigtionn_buttons_layout).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.chat_action_layout).getVisibility());
        assertAt(32.0853, 34.7818, marker(map, "myMarker"));
        assertAt(32.0753, 34.7749, marker(map, "meetMarker"));
        // Maya's hidden place leaves exactly one friend marker, Yossi's.
        assertEquals(1, map.friendsMarkers.size());
        assertAt(32.08, 34.79, map.friendsMarkers.get(yossi.getLong("id")));
        Date eta = MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval();
        assertTrue(eta.getTime() >= before + duration * 1000 && eta.getTime() <= after + duration * 1000);

        // The locate button fits every marker on the screen, then follows me.
        GoogleMap googleMap = googleMap(hub);
        View mapView = hub.findViewById(R.id.map);
        hub.findViewById(R.id.my_location_btn).performClick();
        // After the first tap, each of the three markers must project to a point inside the map
        // view's bounds.
        for (TorsaraMarker marker : new TorsaraMarker[]{marker(map, "myMarker"), marker(map, "meetMarker"),
                map.friendsMarkers.get(yossi.getLong("id"))}) {
            Point at = googleMap.getProjection().toScreenLocation(marker.getMarker().getPosition());
            assertTrue(at.x >= 0 && at.x <= mapView.getWidth() && at.y >= 0 && at.y <= mapView.getHeight());
        }
        // A second tap centres the camera on Dana's own position at zoom 17 or more.
        hub.findViewById(R.id.my_location_btn).performClick();
        assertEquals(32.0853, googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(34.7818, googleMap.getCameraPosition().target.longitude, 1e-6);
        assertTrue(googleMap.getCameraPosition().zoom >= 17);

        // Maya shares her location with Dana, who picks it from the list of active meets.
        JSONObject expose = new JSONObject(post(login(MAYA).getString("in_app_token"), "/meetings",
                "user_id", dana.getId(), "is_quick_expose", true));
        attend(expose, maya, "lat", 32.07, "lng", 34.76, "is_visible", true);
        attend(expose, dana.getId(), "status", 2, "is_visible", true);
        controller.pause().resume();
        waitFor("two active meets", () -> MeetingManager.INSTANCE.getCurrentActiveMeets().size() == 2);
        hub.findViewById(R.id.map_meet_header).performClick();
        final ListView list = hub.findViewById(R.id.map_meet_list);
        // The list is awaited with three children, but only the first two are checked for the one
        // in expose mode.
        waitFor("the list", () -> list.getChildCount() == 3);
        settle();
        for (int i = 0; i < 2; i++) {
            if (((MiniMeetView) list.getChildAt(i)).isInExposeMode()) {
                list.getChildAt(i).performClick();
            }
        }
        // In expose mode the header stays, while the meet marker and the route are cleared and the
        // only friend marker is Maya's at her shared place.
        waitFor("the quick expose", () -> map.isMiniMeetViewInExposeMose());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.map_meet_header).getVisibility());
        assertNull(ReflectionHelpers.getField(map, "meetMarker"));
        assertTrue(((java.util.List<?>) ReflectionHelpers.getField(map, "polylines")).isEmpty());
        assertEquals(1, map.friendsMarkers.size());
        assertAt(32.07, 34.76, map.friendsMarkers.get(maya));
    }

    /**
     * Lets the requests already queued (a route asked for by the meetings mode) finish and reach
     * the screen, so none of them lands after the mode has changed.
     */
    private static void settle() throws Exception {
        // The connector's static executor, where the server requests run.
        ExecutorService requests = ReflectionHelpers.getStaticField(AbstractServerApiConnector.class, "EXECUTOR");
        // Blocks until an empty task, submitted after the requests already queued, has run.
        requests.submit(() -> { }).get();
        // Alternates between running on the main looper what finished requests posted there, which
        // can queue new requests, and waiting on the executor again. It stops once the looper has
        // nothing left to run.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            requests.submit(() -> { }).get();
        }
    }

    /**
     * Reads a private TorsaraMarker field of the fragment by name, such as myMarker or meetMarker.
     */
    private static TorsaraMarker marker(MapViewFragment map, String field) {
        return ReflectionHelpers.getField(map, field);
    }

    /**
     * Compares the marker's position with a tolerance of 1e-6 degrees on each axis.
     */
    private static void assertAt(double lat, double lng, TorsaraMarker marker) {
        LatLng position = marker.getMarker().getPosition();
        assertEquals(lat, position.latitude, 1e-6);
        assertEquals(lng, position.longitude, 1e-6);
    }
}
