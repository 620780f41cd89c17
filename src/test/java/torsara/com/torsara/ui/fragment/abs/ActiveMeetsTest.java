/*
 * Drives the active meetings header and list on the map page: Dana attends a coffee with Yossi and
 * a lunch from Maya, switches the meet shown on the map, then stops both. Stopping the shown meet
 * puts the remaining one on the map with the list left open; stopping the last one hides the list,
 * shows the navigation buttons and clears the map's meet marker. The helpers open the list when
 * needed, find a meet's row by title and stop it through its dialog.
 */
package torsara.com.torsara.ui.fragment.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.MapHubTestCase;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.custom_views.MiniMeetView;
import torsara.com.torsara.ui.custom_views.marker_options.MeetMarker;
import torsara.com.torsara.ui.dialog.MeetStopDialog;

public class ActiveMeetsTest extends MapHubTestCase {

    @Test
    public void switchAndStopMeets() throws Exception {
        User dana = signIn(DANA);
        JSONObject coffee = coffeeWithYossi(dana, login(YOSSI));
        JSONObject lunch = new JSONObject(post(login(MAYA).getString("in_app_token"), "/meetings", "title", "Lunch",
                "user_id", dana.getId(), "lat", 32.0714, "lng", 34.7868, "place_name", "Sarona Market"));
        // Dana's attendance on the lunch is set to status 2 and visible.
        attend(lunch, dana.getId(), "status", 2, "is_visible", true);
        final MapNavigationActivity hub = openHub().get();
        // The map fragment is page 0 of the hub's pager.
        final MapViewFragment map = (MapViewFragment) hub.getViewPagerAdapter().getRegisteredFragment(0);
        hub.findViewById(R.id.btn_map).performClick();
        final TextView title = hub.findViewById(R.id.map_meet_header).findViewById(R.id.meet_name);
        waitFor("the first meet", () -> title.getText().length() > 0);
        // Which meet the header shows first is not fixed, so the test takes the other one.
        String other = title.getText().toString().equals("Coffee") ? "Lunch" : "Coffee";

        openList(hub).getChildAt(row(hub, other)).performClick();
        waitFor("the other meet", () -> title.getText().toString().equals(other));
        // Choosing a row closes the list.
        assertEquals(View.GONE, hub.findViewById(R.id.map_meet_list_layout).getVisibility());

        // Stopping the meet on the map puts the remaining one there, with the list still open.
        String remaining = other.equals("Coffee") ? "Lunch" : "Coffee";
        stop(hub, other);
        // Two children count as one meet row left, as openList waits for more than one child
        // before any row is there.
        waitFor("one row", () -> ((ListView) hub.findViewById(R.id.map_meet_list)).getChildCount() == 2);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.map_meet_list_layout).getVisibility());
        // The fragment's private marker field holds the meet drawn on the map.
        MeetMarker meetMarker = ReflectionHelpers.getField(map, "meetMarker");
        assertEquals(remaining, meetMarker.getMeeting().getTitle());
        // The stop is sent while the list is rebuilt, not before it.
        long stopped = (other.equals("Coffee") ? coffee : lunch).getLong("id");
        // Dana's attendance on the stopped meet must reach status 3 at the server.
        waitFor("the stop at the server", () -> attendee(stopped, dana.getId()).optInt("status") == 3);

        stop(hub, remaining);
        // With no meets left the main navigation buttons show again.
        waitFor("no meets", () -> hub.findViewById(R.id.main_navigtionn_buttons_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, hub.findViewById(R.id.map_meet_list_layout).getVisibility());
        assertEquals(null, ReflectionHelpers.getField(map, "meetMarker"));
    }

    private static ListView openList(MapNavigationActivity hub) {
        // The header is tapped only when the list is hidden, so an open list stays open.
        if (hub.findViewById(R.id.map_meet_list_layout).getVisibility() != View.VISIBLE) {
            hub.findViewById(R.id.map_meet_header).performClick();
        }
        final ListView list = hub.findViewById(R.id.map_meet_list);
        waitFor("the list", () -> list.getChildCount() > 1);
        return list;
    }

    private static int row(MapNavigationActivity hub, String title) {
        ListView list = openList(hub);
        // The returned index is a child position, counting children that are not meet rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MiniMeetView && ((TextView) list.getChildAt(i).findViewById(R.id.meet_name))
                    .getText().toString().equals(title)) {
                return i;
            }
        }
        // A missing title fails the test at once rather than tapping a wrong row.
        throw new AssertionError("no row " + title);
    }

    /** Taps the row's stop icon, says yes in the dialog and lets the list's rebuild delay pass. */
    private static void stop(MapNavigationActivity hub, String title) {
        ((MiniMeetView) openList(hub).getChildAt(row(hub, title))).getImageButton().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MeetStopDialog);
        dialog.findViewById(R.id.ok_btn).performClick();
        // Posted work due within 500 ms runs, the delayed rebuild among it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
