/*
 * Covers the reminder and the stop dialog. The first case backs out of the request, takes the walk
 * choice on the reminder and checks Dana is accepted, walking and visible; then the hub's meet
 * list offers a stop button whose confirmation sets status 3 and hides her. The second case opens
 * the reminder directly over a bare activity for four meetings and checks the transport type and
 * status each button sends.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.custom_views.MiniMeetView;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.dialog.MeetStopDialog;
import torsara.com.torsara.ui.dialog.MeetingRequestDialog;

/** Job 21: the reminder sends how I come; the stop dialog stops my sharing. */
public class ReminderAndStopTest extends MeetingsTestCase {

    @Test
    public void theReminderSendsHowIComeAndStopEndsMySharing() throws Exception {
        User dana = signIn(DANA);
        // Fifteen minutes ahead puts the meeting close enough that the reminder follows the
        // request.
        long id = meetingBy(login(YOSSI).getString("in_app_token"), 15, "title", "Lunch", "place_name", "Sarona",
                "lat", 32.07, "lng", 34.78, "user_id", dana.getId()).getLong("id");
        ActivityController<MapNavigationActivity> hub = Robolectric.buildActivity(MapNavigationActivity.class).setup();
        // Backing out still leads to the reminder, so the status and transport asserted below come
        // from the walk button alone.
        dialog(MeetingRequestDialog.class).onBackPressed();
        MeetReminderDialog reminder = dialog(MeetReminderDialog.class);
        reminder.findViewById(R.id.walk_btn).performClick();
        waitFor("the reminder to close", () -> !reminder.isShowing());
        JSONObject me = attendee(id, dana.getId());
        assertEquals(2, me.getInt("status"));
        assertEquals(2, me.getInt("transport_type"));
        assertTrue(me.getBoolean("is_visible"));

        // The hub lists the meeting I share my location in; its stop button asks first.
        hub.pause().resume();
        Activity map = hub.get();
        waitFor("the meet header", () -> map.findViewById(R.id.map_meet_header).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.map_meet_header).performClick();
        ListView list = map.findViewById(R.id.map_meet_list);
        // The first row is cast to MiniMeetView, so the wait needs more than one child laid out
        // before it is used.
        waitFor("the meet list", () -> list.getChildCount() > 1 && !list.isLayoutRequested());
        ((MiniMeetView) list.getChildAt(0)).getImageButton().performClick();
        dialog(MeetStopDialog.class).findViewById(R.id.ok_btn).performClick();
        // Status 3 is what the stop confirmation sends; visibility is checked off alongside it.
        waitFor("the stop", () -> attendee(id, dana.getId()).optInt("status") == 3);
        assertFalse(attendee(id, dana.getId()).getBoolean("is_visible"));
    }

    @Test
    public void eachReminderChoiceSendsItsTransportAndStatus() throws Exception {
        User dana = signIn(DANA);
        String yossi = login(YOSSI).getString("in_app_token");
        for (int i = 0; i < 4; i++) {
            meetingBy(yossi, 10, "title", "Meet" + i, "lat", 32.07, "lng", 34.78, "user_id", dana.getId());
        }
        ArrayList<Meeting> meetings = new ArrayList<>();
        // Reads Dana's meetings from the server outside any screen; the list fills from the
        // callback, so the test waits on its size, and the error callback does nothing.
        new ServiceGetMeetings(app).getAll(false, meetings::addAll, s -> { });
        waitFor("the meetings", () -> meetings.size() >= 4);
        // Keeps only the meetings this loop made, by their title prefix.
        meetings.removeIf(m -> !m.getTitle().startsWith("Meet"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row is button id, expected transport_type, expected status: car 1 and 2, walk 2 and
        // 2, bus 4 and 2, while no keeps transport 1 and sends status 3.
        int[][] choices = {{R.id.car_btn, 1, 2}, {R.id.walk_btn, 2, 2}, {R.id.bus_btn, 4, 2}, {R.id.no_btn, 1, 3}};
        for (int i = 0; i < 4; i++) {
            // Each choice answers a different meeting, so no answer overwrites the one checked for
            // an earlier button.
            MeetReminderDialog reminder = new MeetReminderDialog(screen, meetings.get(i));
            reminder.show();
            reminder.findViewById(choices[i][0]).performClick();
            waitFor("the reminder to close", () -> !reminder.isShowing());
            JSONObject me = attendee(meetings.get(i).getId(), dana.getId());
            assertEquals(choices[i][1], me.getInt("transport_type"));
            assertEquals(choices[i][2], me.getInt("status"));
        }
    }
}
