package torsara.com.torsara.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.time.Duration;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

/**
 * The map hub's tests: the signed-in user is DANA; the other side of a meeting is another seed
 * user acting on the replacement server by plain HTTP.
 */
public abstract class MapHubTestCase extends AppTestCase {

    /**
     * Yossi sets up "Coffee" at Dizengoff Center now with Dana (and the other users given); he
     * shares his place at 32.08,34.79 and Dana has said yes and is visible. Gives the meeting.
     */
    protected static JSONObject coffeeWithYossi(User dana, JSONObject yossi, Object... otherUserIds) throws Exception {
        StringBuilder users = new StringBuilder().append(dana.getId());
        for (Object id : otherUserIds) {
            users.append(',').append(id);
        }
        JSONObject meeting = new JSONObject(post(yossi.getString("in_app_token"), "/meetings", "title", "Coffee",
                "csv_users", users, "lat", 32.0753, "lng", 34.7749,
                "place_name", "Dizengoff Center", "place_address", "Dizengoff St 50"));
        attend(meeting, yossi.getLong("id"), "lat", 32.08, "lng", 34.79, "is_visible", true);
        attend(meeting, dana.getId(), "status", 2, "is_visible", true);
        return meeting;
    }

    protected static GoogleMap googleMap(MapNavigationActivity hub) {
        return ((MapFragment) hub.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** A finger's tap on the map's own view at this place. */
    protected static void tap(MapNavigationActivity hub, LatLng at) {
        Point point = googleMap(hub).getProjection().toScreenLocation(at);
        View view = hub.getFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /**
     * The display: draws the window frame by frame for a second, as the screen would, so that
     * animations driven by drawing (the chat panel's slide) run.
     */
    protected static void frames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Changes the attendee of this user in the meeting (status, lat, lng, is_visible...). */
    protected static void attend(JSONObject meeting, long userId, Object... pairs) throws Exception {
        post(null, "/attendees/" + attendee(meeting.getLong("id"), userId).getLong("id"), pairs);
    }
}
