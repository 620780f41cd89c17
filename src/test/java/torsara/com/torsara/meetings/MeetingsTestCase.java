package torsara.com.torsara.meetings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.serverapi.user.ContactsGetAll;

/**
 * Helpers of the meeting tests: screens started from the intents the app sends, the contacts
 * sync the splash runs, and another seed user acting on the replacement server over plain HTTP.
 */
public abstract class MeetingsTestCase extends AppTestCase {

    public static final String YOSSI = "+972522345678";

    /** Builds and shows the activity the intent names, as Android starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> open(Intent intent) {
        assertTrue("an activity was started", intent != null);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            waitFor("the screen to settle", () -> true);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next screen the activity started. */
    protected <T extends Activity> ActivityController<T> next(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Lets the main looper's clock run on, for the app's delayed posts. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a dialog of this type to show, and gives the one shown last. */
    protected static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /** The showing dialog of this type shown last, or null. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    /** The meeting created last among those the app holds. */
    protected static Meeting newest() {
        Meeting newest = null;
        for (Meeting meeting : MeetingManager.INSTANCE.getCurrentMeetings()) {
            if (newest == null || meeting.getId() > newest.getId()) {
                newest = meeting;
            }
        }
        return newest;
    }

    /** The splash's contacts sync: the server tells which of the phone's contacts use the app. */
    protected void syncContacts() {
        HashMap<String, Long> phones = new HashMap<>();
        phones.put(YOSSI, 1L);
        phones.put("+972544567890", 2L);
        phones.put("+12025550143", 3L);
        phones.put("+972529876543", 4L);
        boolean[] done = new boolean[1];
        new ContactsGetAll(app).getAll(phones, () -> done[0] = true, s -> done[0] = true);
        waitFor("the contacts sync", () -> done[0]);
        ContactsManager.refreshAllContacts();
    }

    /** Another seed user signs in to the replacement server; gives its token and id. */
    protected static String[] otherUser(String phone) throws Exception {
        http("POST", "/request_access", null, "phone=" + phone.replace("+", "%2B"));
        JSONObject user = new JSONObject(http("POST", "/login", null,
                "phone=" + phone.replace("+", "%2B") + "&phone_code=" + server.lastCode(phone)));
        return new String[]{user.getString("in_app_token"), user.getString("id")};
    }

    /** A meeting another user (by token) creates; the form adds to its time, minutes from now. */
    protected static JSONObject meetingBy(String token, int minutes, String form) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject(http("POST", "/meetings", token, form + "&time_scheduled="
                + f.format(new Date(System.currentTimeMillis() + minutes * 60000L))));
    }

    /** The attendee of the user with this id in a meeting as the server holds it. */
    protected static JSONObject attendee(long meetingId, long userId) throws Exception {
        JSONArray attendees = new JSONObject(http("GET", "/meetings/" + meetingId, null, null))
                .getJSONArray("attendees");
        for (int i = 0; i < attendees.length(); i++) {
            if (attendees.getJSONObject(i).getJSONObject("user").getLong("id") == userId) {
                return attendees.getJSONObject(i);
            }
        }
        return null;
    }

    protected static String http(String method, String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18765" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            assertTrue(method + " " + path + ": " + body, c.getResponseCode() < 400);
            return body.toString("UTF-8");
        }
    }
}
