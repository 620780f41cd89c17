/*
 * Taps the markers of a meeting between Dana and Yossi on the map and checks what each one opens.
 * The meet's marker shows its info window, Dana's own marker shows a visibility toggle whose
 * effect is checked on the server, and Yossi's marker shows a route that a second tap removes.
 */
package torsara.com.torsara.ui.fragment.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.MapHubTestCase;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

public class MarkerOptionsTest extends MapHubTestCase {

    @Test
    public void meetInfoMyVisibilityAndAFriendsRoute() throws Exception {
        User dana = signIn(DANA);
        JSONObject yossi = login(YOSSI);
        long meeting = coffeeWithYossi(dana, yossi).getLong("id");
        final MapNavigationActivity hub = openHub().get();
        final MapViewFragment map = (MapViewFragment) hub.getViewPagerAdapter().getRegisteredFragment(0);
        hub.findViewById(R.id.btn_map).performClick();
        // Waits until the friend markers exist and hold only Yossi, so every marker tapped below
        // is on the map.
        waitFor("Yossi on the map", () -> map.friendsMarkers != null && map.friendsMarkers.size() == 1);
        hub.findViewById(R.id.map_tutorial_layout).performClick();
        GoogleMap googleMap = googleMap(hub);
        final View options = hub.findViewById(R.id.map_options_layout);
        View window = hub.findViewById(R.id.option_buttons_layout);

        tap(hub, new LatLng(32.0753, 34.7749));
        waitFor("the meet's options", () -> options.getVisibility() == View.VISIBLE);
        // The meeting has no picture: its info window shows with the placeholder icon
        waitFor("the meet's info", () -> window.getVisibility() == View.VISIBLE);
        assertEquals("Dizengoff Center", ((TextView) window.findViewById(R.id.meet_name)).getText().toString());
        assertEquals("Dizengoff St 50", ((TextView) window.findViewById(R.id.meet_address)).getText().toString());
        // While the options are open the map cannot be scrolled; back closes them and turns
        // scrolling on again.
        assertFalse(googleMap.getUiSettings().isScrollGesturesEnabled());
        hub.onBackPressed();
        waitFor("the options closed", () -> options.getVisibility() == View.GONE);
        assertTrue(googleMap.getUiSettings().isScrollGesturesEnabled());

        tap(hub, new LatLng(32.0853, 34.7818));
        waitFor("my options", () -> options.getVisibility() == View.VISIBLE);
        TextView toggle = window.findViewById(R.id.extra_option_btn);
        // The toggle's label names the action: while Dana is shown, it offers to hide her.
        assertEquals(app.getString(R.string.dialog_marker_options_dont_show), toggle.getText().toString());
        toggle.performClick();
        // optBoolean also gives false when the field is absent, so this wait ends once the server
        // no longer reports Dana as visible.
        waitFor("hidden on the server", () -> !attendee(meeting, dana.getId()).optBoolean("is_visible"));
        // Once Dana is hidden, Yossi's marker is gone from the map as well.
        assertTrue(map.friendsMarkers.isEmpty());
        tap(hub, new LatLng(32.0853, 34.7818));
        waitFor("my options", () -> options.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.dialog_marker_options_show), toggle.getText().toString());
        toggle.performClick();
        waitFor("shown on the server", () -> attendee(meeting, dana.getId()).optBoolean("is_visible"));
        assertEquals(1, map.friendsMarkers.size());

        tap(hub, new LatLng(32.08, 34.79));
        waitFor("the route to Yossi", () -> ReflectionHelpers.getField(map, "friendPolyLineInMeet") != null);
        // A second tap on Yossi removes the route at once, since no wait comes before the check.
        tap(hub, new LatLng(32.08, 34.79));
        assertNull(ReflectionHelpers.getField(map, "friendPolyLineInMeet"));
    }
}
