/*
 * Tests MeetSummaryActivity for a group meeting. It creates a group of the active synced contacts
 * through GroupPost, then fills MeetingManager.INSTANCE with that group, a time 20 minutes ahead,
 * a place and a name, and opens the summary. It checks what the summary shows, taps the bus button
 * and reads the new meeting back from the server as JSON. There it checks the title, the place,
 * the group, the attendees and the signed-in user's transport.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.ui.activities.MeetSummaryActivity;
import torsara.com.torsara.ui.dialog.MeetCreatedDialog;

/** Job 23: the summary of a prepared meeting; a transport choice creates it. */
public class MeetSummaryActivityTest extends MeetingsTestCase {

    @Test
    public void showsThePreparedMeetingAndCreatesItForAGroup() throws Exception {
        User dana = signIn(DANA);
        syncContacts();
        MeetGroup friends = new MeetGroup();
        friends.setName("Friends");
        ArrayList<User> members = new ArrayList<>();
        // Only active contacts become group members.
        for (User contact : ContactsManager.getAllContacts()) {
            if (contact.getIsActive()) {
                members.add(contact);
            }
        }
        friends.setMembers(members);
        MeetGroup[] group = new MeetGroup[1];
        // The created group arrives through a callback into the one-slot array; the failure
        // callback ignores its argument.
        new GroupPost(app).create(friends, "", g -> group[0] = g, s -> { });
        waitFor("the group", () -> group[0] != null);

        MeetingManager.INSTANCE.clearManager();
        MeetingManager.INSTANCE.setGroup(group[0]);
        // The time is 20 minutes ahead.
        MeetingManager.INSTANCE.setWhen(new Date(System.currentTimeMillis() + 20 * 60000));
        Place place = new Place();
        place.setName("Sarona Market");
        place.setAddress("Kalman Magen St 3, Tel Aviv");
        place.setLatLng(new LatLng(32.0714, 34.7868));
        MeetingManager.INSTANCE.setWhere(place);
        MeetingManager.INSTANCE.setMeetName("Picnic");

        Activity summary = open(new Intent(app, MeetSummaryActivity.class)).get();
        assertEquals("Picnic", ((TextView) summary.findViewById(R.id.meet_name)).getText().toString());
        assertEquals("Kalman Magen St 3, Tel Aviv", ((TextView) summary.findViewById(R.id.meet_where)).getText().toString());
        Calendar when = Calendar.getInstance();
        when.setTime(MeetingManager.INSTANCE.getWhen());
        // The shown time ends with PM or AM to match the half of the day of the chosen time.
        assertTrue(((TextView) summary.findViewById(R.id.meet_when)).getText().toString()
                .endsWith(when.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
        summary.findViewById(R.id.bus_btn).performClick();
        dialog(MeetCreatedDialog.class).dismiss();
        waitFor("the summary to close", summary::isFinishing);

        // post with the newest meeting's path gives its JSON as stored at the server.
        JSONObject meeting = new JSONObject(post(null, "/meetings/" + newest().getId()));
        assertEquals("Picnic", meeting.getString("title"));
        assertEquals("Sarona Market", meeting.getString("place_name"));
        assertEquals(group[0].getId().longValue(), meeting.getJSONObject("group").getLong("id"));
        // One attendee more than the members: the signed-in creator.
        assertEquals(members.size() + 1, meeting.getJSONArray("attendees").length());
        assertTrue(members.size() >= 3);
        // I come by bus
        long id = meeting.getLong("id");
        // The bus choice reaches the server asynchronously, so the test waits until Dana's
        // transport_type reads 4.
        waitFor("my transport at the server", () -> attendee(id, dana.getId()).optInt("transport_type") == 4);
    }
}
