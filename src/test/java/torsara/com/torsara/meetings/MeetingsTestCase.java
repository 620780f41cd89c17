package torsara.com.torsara.meetings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;

/**
 * Helpers of the meeting tests: the app's own meetings, and meetings another seed user makes on
 * the replacement server over plain HTTP.
 */
public abstract class MeetingsTestCase extends AppTestCase {

    /** Lets the main looper's clock run on, for the app's delayed posts. */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** A meeting another user (by token) creates with the form's pairs, minutes from now. */
    protected static JSONObject meetingBy(String token, int minutes, Object... pairs) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Object[] form = Arrays.copyOf(pairs, pairs.length + 2);
        form[pairs.length] = "time_scheduled";
        form[pairs.length + 1] = f.format(new Date(System.currentTimeMillis() + minutes * 60000L));
        return new JSONObject(post(token, "/meetings", form));
    }
}
