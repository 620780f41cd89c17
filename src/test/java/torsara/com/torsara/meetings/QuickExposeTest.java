/*
 * Drives quick expose as Dana: the hub's button opens the people screen, one contact found by
 * search is picked, the finish dialog takes a message, and the meeting that results is checked
 * both in the app and on the server. newest() picks that meeting out as the highest id the app
 * holds.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.activities.WhoActivity;
import torsara.com.torsara.ui.dialog.QuickExposeFinishDialog;

/** Job 19: quick expose — the people, a message, and a meeting that shares my location now. */
public class QuickExposeTest extends MeetingsTestCase {

    @Test
    public void sharesMyLocationWithAMessage() throws Exception {
        User dana = signIn(DANA);
        syncContacts();
        Activity hub = Robolectric.buildActivity(MapNavigationActivity.class).setup().get();
        hub.findViewById(R.id.btn_quick_expose).performClick();
        // Runs the main looper's clock on so the delayed post that opens the people screen has run
        // before next() looks for it.
        later(20);
        Activity who = next(hub, WhoActivity.class);
        ListView list = who.findViewById(R.id.list_view);
        waitFor("the contacts", () -> list.getAdapter() != null);
        ((EditText) who.findViewById(R.id.search_field)).setText("Yo");
        // The row is clicked only once the search leaves exactly one entry and the list has laid
        // out, so getChildAt(0) is that entry's view.
        waitFor("Yossi", () -> list.getAdapter().getCount() == 1 && !list.isLayoutRequested());
        list.getChildAt(0).performClick();
        who.findViewById(R.id.finish_button).performClick();
        later(500);

        QuickExposeFinishDialog finish = dialog(QuickExposeFinishDialog.class);
        ((EditText) finish.findViewById(R.id.edit_text)).setText("On my way");
        finish.findViewById(R.id.finish_btn).performClick();
        waitFor("the people screen to close", who::isFinishing);
        waitFor("the quick expose", () -> newest() != null);

        Meeting meeting = newest();
        // The server's own copy of the meeting, to check what the app sent.
        JSONObject sent = new JSONObject(post(null, "/meetings/" + meeting.getId()));
        assertTrue(sent.getBoolean("is_quick_expose"));
        assertEquals("On my way", sent.getString("title"));
        // A quick expose is scheduled for the present, so its time must lie within a minute of
        // now.
        assertTrue(Math.abs(meeting.getTime().getTime() - System.currentTimeMillis()) < 60000);
        assertEquals("Yossi", meeting.getOtherAttendees().get(0).getUser().getName());
        // The creator is stored with status 2, the same accepted status a yes answer gives.
        assertEquals(2, attendee(meeting.getId(), dana.getId()).getInt("status"));
    }
}
