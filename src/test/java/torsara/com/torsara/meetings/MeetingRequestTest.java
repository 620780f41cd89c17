package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.dialog.MeetingRequestDialog;
import torsara.com.torsara.ui.dialog.QuickExposeRequestDialog;

/** Job 20: a refresh finds another user's request and opens the dialog that answers it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeetingRequestTest extends MeetingsTestCase {

    @Test
    public void aRefreshOpensTheRequestAndSendsTheAnswer() throws Exception {
        User dana = signIn(DANA);
        String yossi = login(YOSSI).getString("in_app_token");
        long id = meetingBy(yossi, 15, "title", "Lunch", "place_name", "Sarona", "lat", 32.07, "lng", 34.78,
                "user_id", dana.getId()).getLong("id");

        Robolectric.buildActivity(MapNavigationActivity.class).setup();
        MeetingRequestDialog request = dialog(MeetingRequestDialog.class);
        assertEquals("Lunch", text(request, R.id.meet_name));
        assertEquals("Yossi" + app.getString(R.string.generic_text_want_to_see_you), text(request, R.id.header2));
        request.findViewById(R.id.yes_btn).performClick();
        // Within 30 minutes of the meeting, the reminder follows the answer.
        dialog(MeetReminderDialog.class);
        assertFalse(request.isShowing());

        JSONObject me = attendee(id, dana.getId());
        assertEquals(2, me.getInt("status"));
        assertTrue(me.getBoolean("is_visible"));
    }

    @Test
    public void whichDialogARefreshOpens() throws Exception {
        User dana = signIn(DANA);
        String yossi = login(YOSSI).getString("in_app_token");
        meetingBy(yossi, -40, "title", "Breakfast", "lat", 32.07, "lng", 34.78, "user_id", dana.getId());
        long old = meetingBy(yossi, -40, "is_quick_expose", true, "title", "Here", "lat", 32.07, "lng", 34.78,
                "user_id", dana.getId()).getLong("id");
        // Any screen of the app refreshes the meetings when it resumes.
        ActivityController<CreateMeetActivity> screen = Robolectric.buildActivity(CreateMeetActivity.class).setup();
        refreshed(old);
        // Requests more than 30 minutes old open nothing.
        assertNull(showing(MeetingRequestDialog.class));
        assertNull(showing(QuickExposeRequestDialog.class));

        // A share request of now: accept and share sends my position, from the next fix.
        device.location(32.0853, 34.7818);
        long share = meetingBy(yossi, 0, "is_quick_expose", true, "title", "Come see", "lat", 32.07, "lng", 34.78,
                "user_id", dana.getId()).getLong("id");
        screen.pause().resume();
        QuickExposeRequestDialog quick = dialog(QuickExposeRequestDialog.class);
        assertEquals("Come see", text(quick, R.id.message));
        quick.findViewById(R.id.accept_and_share).performClick();
        waitFor("the share answer", () -> attendee(share, dana.getId()).optInt("status") == 2);
        assertTrue(attendee(share, dana.getId()).getBoolean("is_visible"));
        assertEquals(32.0853, attendee(share, dana.getId()).getDouble("lat"), 1e-4);

        // A meeting in 20 minutes: backing out sends "seen" (1), and the reminder follows.
        long seen = meetingBy(yossi, 20, "title", "Dinner", "lat", 32.07, "lng", 34.78, "user_id", dana.getId()).getLong("id");
        screen.pause().resume();
        dialog(MeetingRequestDialog.class).onBackPressed();
        dialog(MeetReminderDialog.class).onBackPressed();
        waitFor("the seen answer", () -> attendee(seen, dana.getId()).optInt("status") == 1);

        // Now that meeting is the closest: its reminder comes before a newer request.
        long drinks = meetingBy(yossi, 25, "title", "Drinks", "lat", 32.07, "lng", 34.78, "user_id", dana.getId()).getLong("id");
        screen.pause().resume();
        refreshed(drinks);
        assertEquals("Dinner", text(dialog(MeetReminderDialog.class), R.id.meet_name));
    }

    /** Waits for the refresh to bring the meeting with this id, then for what it posts. */
    private static void refreshed(long id) throws InterruptedException {
        waitFor("the refresh", () -> {
            for (Meeting meeting : MeetingManager.INSTANCE.getCurrentMeetings()) {
                if (meeting.getId() == id) {
                    return true;
                }
            }
            return false;
        });
        Thread.sleep(300);
        waitFor("the posted dialogs", () -> true);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
