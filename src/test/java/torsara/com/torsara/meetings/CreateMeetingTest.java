/*
 * Drives meeting creation through its screens under Robolectric. The hub button opens the create
 * form, whose who, when and where parts open WhoActivity, WhenActivity and WhereActivity. Each of
 * these stores its choice in the MeetingManager.INSTANCE singleton, which the form,
 * CreateMeetSelectIconActivity and insertCurrentTorsara read back. Some tests skip the screens by
 * setting the manager directly after clearManager. Results are then checked on the newest stored
 * meeting and its attendee records through helpers of MeetingsTestCase. pick, contact, withText
 * and text are local helpers for tapping a list row, finding a synced contact by name, finding a
 * view by its label and reading a TextView.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.CreateMeetActivity;
import torsara.com.torsara.ui.activities.CreateMeetSelectIconActivity;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.activities.SelectLocationDialogActivity;
import torsara.com.torsara.ui.activities.WhenActivity;
import torsara.com.torsara.ui.activities.WhereActivity;
import torsara.com.torsara.ui.activities.WhoActivity;
import torsara.com.torsara.ui.adapters.SearchPlaceListAdapter;
import torsara.com.torsara.ui.dialog.MeetCreatedDialog;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.fragment.MapSelectLocationFragment;

/** Job 17: creating a meeting — who, when, where, icon, then the created dialog and the reminder. */
public class CreateMeetingTest extends MeetingsTestCase {

    @Test
    public void createsAMeetingFromTheHubButton() throws Exception {
        // Contacts are synced after signing in, so Noa and Yossi are available to pick and search.
        User dana = signIn(DANA);
        syncContacts();
        Activity hub = Robolectric.buildActivity(MapNavigationActivity.class).setup().get();
        // The hub's normal-meeting button is what starts CreateMeetActivity.
        hub.findViewById(R.id.btn_normal_meeting).performClick();
        ActivityController<Activity> create = open(nextScreen(hub, CreateMeetActivity.class));
        Activity form = create.get();

        // Nothing chosen yet: each part says it is missing.
        form.findViewById(R.id.btn_complete).performClick();
        assertEquals(app.getString(R.string.hardcoded_string_who_was_not_inserted), text(form, R.id.who_text));
        assertEquals(app.getString(R.string.hardcoded_string_when_was_not_inserted), text(form, R.id.when_text));
        assertEquals(app.getString(R.string.hardcoded_string_where_was_not_inserted), text(form, R.id.where_text));

        form.findViewById(R.id.who_layout).performClick();
        Activity who = next(form, WhoActivity.class);
        // Typing "No" must leave exactly one row, Noa, which is tapped; a person is kept only once
        // the finish button closes the screen.
        pick(who, R.id.search_field, "No", R.id.list_view, 1, 0);
        who.findViewById(R.id.finish_button).performClick();
        assertTrue(who.isFinishing());

        form.findViewById(R.id.when_layout).performClick();
        // ball1 sets the time 30 minutes ahead (see the when test), which is what later brings up
        // the reminder dialog.
        next(form, WhenActivity.class).findViewById(R.id.ball1).performClick();

        form.findViewById(R.id.where_layout).performClick();
        Activity where = next(form, WhereActivity.class);
        // "Sarona" gives two rows and the first, Sarona Market, is chosen.
        pick(where, R.id.search_text, "Sarona", R.id.result_list, 2, 0);
        where.findViewById(R.id.finish_button).performClick();

        // The texts are checked after the form is paused and resumed, as it would be on returning
        // from the child screens.
        create.pause().resume();
        assertEquals("Noa", text(form, R.id.who_text));
        assertEquals("Sarona Market", text(form, R.id.where_text));
        form.findViewById(R.id.btn_complete).performClick();
        Activity icons = next(form, CreateMeetSelectIconActivity.class);
        // A complete form opens the icon screen and finishes itself.
        assertTrue(form.isFinishing());
        ViewPager pager = icons.findViewById(R.id.pager);
        // The pager fills its pages asynchronously, so the first page's views exist only after
        // this wait; its first icon in line_0 gives the "/meeting_icons/1.png" photo below.
        waitFor("the icons", () -> pager.getChildCount() > 0);
        ((ViewGroup) pager.getChildAt(0).findViewById(R.id.line_0)).getChildAt(0).performClick();
        ((EditText) icons.findViewById(R.id.meet_name)).setText("Coffee");
        icons.findViewById(R.id.btn_send).performClick();

        // Noa doesn't use the app: the created dialog offers her an SMS invitation.
        dialog(MeetCreatedDialog.class).findViewById(R.id.add_new_users_btn).performClick();
        // The started intent wraps the SMS intent as EXTRA_INTENT. Noa's stored phone "529876543"
        // is sent with the +972 prefix, giving "smsto:+972529876543".
        Intent sms = shadowOf(icons).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+972529876543", sms.getDataString());
        // Within 30 minutes: the reminder asks how I come.
        dialog(MeetReminderDialog.class).findViewById(R.id.car_btn).performClick();
        // Choosing car in the reminder is what lets the icon screen finish.
        waitFor("the icon screen to close", icons::isFinishing);

        Meeting meeting = newest();
        assertEquals("Coffee", meeting.getTitle());
        assertTrue(meeting.getPhotoUrl().endsWith("/meeting_icons/1.png"));
        assertEquals("529876543", meeting.getOtherAttendees().get(0).getUser().getPhone());
        // Sarona Market's latitude as returned by the place search.
        assertEquals(32.0714, meeting.getLocationPlace().getLatLng().latitude, 1e-6);
        // The car choice is recorded as transport_type 1 on the creator's attendee record, which
        // has status 2.
        assertEquals(1, attendee(meeting.getId(), dana.getId()).getInt("transport_type"));
        assertEquals(2, attendee(meeting.getId(), dana.getId()).getInt("status"));
    }

    @Test
    public void peopleChosenReplaceAnEarlierGroup() {
        signIn(DANA);
        syncContacts();
        User yossi = contact("Yossi");
        // A saved group whose name matches "Run", with Yossi as its only member.
        MeetGroup runners = new MeetGroup();
        runners.setId(5L);
        runners.setName("Runners");
        runners.setMembers(new ArrayList<>(Arrays.asList(yossi)));
        runners.save();

        Activity who = open(new Intent(app, WhoActivity.class)).get();
        pick(who, R.id.search_field, "Run", R.id.list_view, 1, 0);
        // Tapping a group sets it as the manager's group and closes WhoActivity at once, without
        // the finish button.
        assertEquals("Runners", MeetingManager.INSTANCE.getGroup().getName());
        assertTrue(who.isFinishing());

        who = open(new Intent(app, WhoActivity.class)).get();
        // Picking a person afterwards and finishing clears the group, so the meeting gets people
        // instead.
        pick(who, R.id.search_field, "Yo", R.id.list_view, 1, 0);
        who.findViewById(R.id.finish_button).performClick();
        assertNull(MeetingManager.INSTANCE.getGroup());
        Meeting[] built = new Meeting[1];
        // The built meeting arrives through a callback; the one-slot array lets the lambda hand it
        // out.
        MeetingManager.INSTANCE.insertCurrentTorsara(m -> built[0] = m);
        assertNull(built[0].getGroup());
        assertEquals(yossi, built[0].getAttendees().get(0).getUser());

        // The person picked is now history, shown for an empty search instead of all contacts.
        ListView list = open(new Intent(app, WhoActivity.class)).get().findViewById(R.id.list_view);
        // Reopened with an empty search, the list shows history: the picked Yossi is there, the
        // never-picked Maya is not.
        waitFor("the list", () -> list.getAdapter() != null);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        assertTrue(shown.contains(yossi));
        assertFalse(shown.contains(contact("Maya")));
    }

    @Test
    public void anInviteTextsTheTappedContact() {
        signIn(DANA);
        syncContacts();
        // Opened from the invite-friends screen, a tapped contact starts the SMS intent directly
        // rather than wrapped as an extra.
        Activity who = open(new Intent(app, WhoActivity.class).putExtra(WhoActivity.SET_FROM_SCREEN, WhoActivity.INVITE_FRIENDS)).get();
        pick(who, R.id.search_field, "No", R.id.list_view, 1, 0);
        assertEquals("smsto:+972529876543", shadowOf(who).getNextStartedActivity().getDataString());
    }

    @Test
    public void placesAreRankedByNameAndKeptInHistory() {
        signIn(DANA);
        Activity where = open(new Intent(app, WhereActivity.class)).get();
        // Venues and geocoded addresses both match; the closest name comes first.
        pick(where, R.id.search_text, "Tel Aviv", R.id.result_list, 6, 0);
        // Of the six results for "Tel Aviv", Sarona Market ranks first.
        assertEquals("Sarona Market", MeetingManager.INSTANCE.getWhere().getName());
        ((EditText) where.findViewById(R.id.location_name)).setText("The market");
        where.findViewById(R.id.finish_button).performClick();
        assertTrue(where.isFinishing());

        ListView history = open(new Intent(app, WhereActivity.class)).get().findViewById(R.id.result_list);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("The market", ((Place) history.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aChosenPlaceStaysChosenAndFilteringFindsTheOthers() {
        signIn(DANA);
        Activity where = open(new Intent(app, WhereActivity.class)).get();
        // Picks the third of the six rows.
        pick(where, R.id.search_text, "Tel Aviv", R.id.result_list, 6, 2);
        final Place chosen = MeetingManager.INSTANCE.getWhere();
        // The chosen place alone, in the row that showed the first place; a tap on it keeps it.
        final ListView rows = where.findViewById(R.id.result_list);
        // After a choice the list holds only the chosen place. The layout must settle before
        // getChildAt(0) returns its row.
        waitFor("the chosen place alone", () -> rows.getAdapter().getCount() == 1 && !rows.isLayoutRequested());
        rows.getChildAt(0).performClick();
        assertEquals(chosen, MeetingManager.INSTANCE.getWhere());
        assertEquals(chosen, rows.getAdapter().getItem(0));
        ((SearchPlaceListAdapter) rows.getAdapter()).filter("");
        assertEquals(6, rows.getAdapter().getCount());
    }

    @Test
    public void aPointPickedOnTheMapBecomesThePlace() {
        signIn(DANA);
        Activity where = open(new Intent(app, WhereActivity.class)).get();
        where.findViewById(R.id.btn_search).performClick();
        Intent intent = shadowOf(where).getNextStartedActivityForResult().intent;
        ActivityController<Activity> selecting = open(intent);
        Activity select = selecting.get();
        MapSelectLocationFragment map = (MapSelectLocationFragment) select.getFragmentManager()
                .findFragmentById(R.id.dialog_select_location_fragment_holder);
        // The coordinate is projected to screen pixels so a down and an up event at that point act
        // as a tap there.
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(32.08, 34.778));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.getView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), action, at.x, at.y, 0));
        }
        // The point's address comes back from the reverse geocode and shows in the marker's window.
        waitFor("the address", () -> ((ViewGroup) map.getView()).getChildCount() > 0);
        // Paused and back, the marker still marks the point.
        selecting.pause().resume();
        // After pause and resume, the marker's latitude still matches 32.08 within 1e-4.
        assertEquals(32.08, map.getLat(), 1e-4);
        // The OK button is found by its label. Its result code and data are then handed to
        // WhereActivity by hand with the same intent.
        withText(select.getWindow().getDecorView(), app.getString(R.string.label_ok)).performClick();
        shadowOf(where).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        Place place = MeetingManager.INSTANCE.getWhere();
        assertEquals("Dizengoff St 50, Tel Aviv, Israel", place.getAddress());
        assertEquals(32.08, place.getLatLng().latitude, 1e-4);
        assertTrue(where.isFinishing());
    }

    @Test
    public void whenOffersThreeQuickTimesAndThePickers() {
        signIn(DANA);
        int[] balls = {R.id.ball1, R.id.ball2, R.id.ball3};
        for (int i = 0; i < 3; i++) {
            long before = System.currentTimeMillis();
            open(new Intent(app, WhenActivity.class)).get().findViewById(balls[i]).performClick();
            // Adding 30000 ms before dividing by 60000 rounds to the nearest minute, so a time 44
            // minutes 59.9 seconds after before counts as 45. The three balls give 30, 45 and 60
            // minutes.
            long minutes = (MeetingManager.INSTANCE.getWhen().getTime() - before + 30000) / 60000;
            assertEquals(30 + 15 * i, minutes);
        }
        Activity when = open(new Intent(app, WhenActivity.class)).get();
        when.findViewById(R.id.other_time_btn).performClick();
        // Tomorrow at 9:15, set on the date and time pickers. Only the day of the year, hour and
        // minute are compared.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((DatePicker) when.findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) when.findViewById(R.id.time_picker)).setCurrentHour(9);
        ((TimePicker) when.findViewById(R.id.time_picker)).setCurrentMinute(15);
        when.findViewById(R.id.finish_button).performClick();
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(MeetingManager.INSTANCE.getWhen());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, chosen.get(Calendar.MINUTE));
        assertTrue(when.isFinishing());
    }

    @Test
    public void anIconTappedTwiceIsNotSentAndAMeetingAnHourAwayGetsNoReminder() throws Exception {
        User dana = signIn(DANA);
        syncContacts();
        // Sets who, when and where straight on the manager without their screens; the time is an
        // hour ahead, beyond the 30 minutes that brought a reminder in the first test.
        MeetingManager.INSTANCE.clearManager();
        MeetingManager.INSTANCE.setWho(new ArrayList<>(Arrays.asList(contact("Yossi"))));
        MeetingManager.INSTANCE.setWhen(new Date(System.currentTimeMillis() + 3600000));
        Place place = new Place();
        place.setName("Park");
        place.setLatLng(new LatLng(32.1, 34.8));
        MeetingManager.INSTANCE.setWhere(place);

        Activity icons = open(new Intent(app, CreateMeetSelectIconActivity.class)).get();
        ViewPager pager = icons.findViewById(R.id.pager);
        waitFor("the icons", () -> pager.getChildCount() > 0);
        // The first icon of line_1, tapped twice, ends up unchosen, so the meeting's photo url is
        // null or empty.
        View icon = ((ViewGroup) pager.getChildAt(0).findViewById(R.id.line_1)).getChildAt(0);
        icon.performClick();
        icon.performClick();
        icons.findViewById(R.id.btn_send).performClick();
        dialog(MeetCreatedDialog.class).dismiss();
        waitFor("the icon screen to close", icons::isFinishing);
        // No reminder dialog is showing for a meeting an hour away.
        assertNull(showing(MeetReminderDialog.class));

        Meeting meeting = newest();
        assertTrue(meeting.getPhotoUrl() == null || meeting.getPhotoUrl().isEmpty());
        assertEquals(2, attendee(meeting.getId(), dana.getId()).getInt("status"));
        // Yossi's user id is 1002.
        assertEquals(1002, meeting.getOtherAttendees().get(0).getUser().getId().longValue());
    }

    /** Types a query once the list is up, waits for count rows, and taps row index. */
    private static void pick(Activity screen, int field, String query, int list, int count, int index) {
        ListView rows = screen.findViewById(list);
        waitFor("the list", () -> rows.getAdapter() != null);
        ((EditText) screen.findViewById(field)).setText(query);
        waitFor(count + " rows for " + query, () -> rows.getAdapter().getCount() == count
                && !rows.isLayoutRequested() && rows.getChildCount() > index);
        rows.getChildAt(index).performClick();
    }

    private static User contact(String name) {
        // Exact, case-sensitive name match over all synced contacts; the first match wins.
        for (User user : ContactsManager.getAllContacts()) {
            if (name.equals(user.getName())) {
                return user;
            }
        }
        // A missing contact fails the test with its name rather than returning null.
        throw new AssertionError("no contact " + name);
    }

    /**
     * Depth-first search in child order, returning the first TextView whose text equals the label,
     * or null if none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
