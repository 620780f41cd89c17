/*
 * Checks that accepting a meeting and choosing to walk makes the app start MeetingUpdaterService
 * in the foreground, and that a later location fix reaches the server as Dana's position,
 * transport type and ETA. The second case declines a meeting and checks that the refresh on the
 * next resume stops that service. Both cases create the meeting as Yossi through meetingBy, drive
 * the app's dialogs as Dana, and read the result back from the server per attendee.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.services.MeetingUpdaterService;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.SplashActivity;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.dialog.MeetingRequestDialog;

/** Job 22: while a meeting is active, each location fix sends my position and ETA. */
public class MeetingUpdaterServiceTest extends MeetingsTestCase {

    @Test
    public void eachFixSendsMyPositionAndEta() throws Exception {
        User dana = signIn(DANA);
        // Fifteen minutes ahead is close enough that the yes answer is followed by the reminder,
        // and its walk button is what makes the meeting active.
        long id = meetingBy(login(YOSSI).getString("in_app_token"), 15, "title", "Lunch", "place_name", "Sarona",
                "lat", 32.0714, "lng", 34.7868, "user_id", dana.getId()).getLong("id");
        Robolectric.buildActivity(CreateMeetActivity.class).setup();
        dialog(MeetingRequestDialog.class).findViewById(R.id.yes_btn).performClick();
        dialog(MeetReminderDialog.class).findViewById(R.id.walk_btn).performClick();

        // An active meeting switches to intense updates, which start the service.
        Intent start = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the first queued start, so this proves the first service
        // the app started was MeetingUpdaterService.
        assertEquals(MeetingUpdaterService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it from the captured
        // intent and runs onStartCommand with flags 0 and start id 1.
        ServiceController<MeetingUpdaterService> service =
                Robolectric.buildService(MeetingUpdaterService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("You are sharing your location in a Meet", shadowOf(notification).getContentText());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Thread.sleep(500);
        device.location(32.0853, 34.7818);
        // optDouble gives NaN while lat is absent, and NaN equals nothing, so the wait lasts until
        // the server holds the fix.
        waitFor("my position", () -> attendee(id, dana.getId()).optDouble("lat") == 32.0853);
        JSONObject me = attendee(id, dana.getId());
        assertEquals(34.7818, me.getDouble("lng"), 1e-6);
        // 2 is the transport type the walk button sends, as in the reminder test's table.
        assertEquals(2, me.getInt("transport_type"));
        // Only the presence of eta is checked, not its value.
        assertTrue(me.has("eta"));
    }

    @Test
    public void withNoActiveMeetingSoftModeStopsTheService() throws Exception {
        User dana = signIn(DANA);
        meetingBy(login(YOSSI).getString("in_app_token"), 10, "title", "Tea", "lat", 32.07, "lng", 34.78,
                "user_id", dana.getId());
        ActivityController<CreateMeetActivity> screen = Robolectric.buildActivity(CreateMeetActivity.class).setup();
        // Not coming: the meeting is no longer active for me.
        MeetingRequestDialog request = dialog(MeetingRequestDialog.class);
        request.findViewById(R.id.no_btn).performClick();
        waitFor("the answer", () -> !request.isShowing());
        // Each call removes one recorded stop, so the empty loop drains all earlier stops and only
        // a stop recorded after the resume can end the wait below.
        while (shadowOf(app).getNextStoppedService() != null) {
            // only stops from the next refresh count
        }

        screen.pause().resume();
        waitFor("the service to stop", () -> {
            Intent stopped = shadowOf(app).getNextStoppedService();
            // Stops of other services are consumed and skipped; only a stop of
            // MeetingUpdaterService ends the wait.
            return stopped != null && stopped.getComponent().getClassName().equals(MeetingUpdaterService.class.getName());
        });
    }
}
