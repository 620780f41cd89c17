package torsara.com.torsara.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.stub.server.StubServer;

/**
 * The map hub's tests: the signed-in user is DANA; the other side of a meeting is another seed
 * user acting on the replacement server by plain HTTP.
 */
public abstract class MapHubTestCase extends AppTestCase {

    public static final String YOSSI = "+972522345678";
    public static final String MAYA = "+972544567890";

    /** Opens the map hub as the app does after sign-in; the phone then reports its fix. */
    protected ActivityController<MapNavigationActivity> openHub() {
        ActivityController<MapNavigationActivity> controller = Robolectric.buildActivity(MapNavigationActivity.class,
                new Intent(app, MapNavigationActivity.class)).setup();
        device.location(32.0853, 34.7818);
        return controller;
    }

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

    /**
     * Signs a seed user in on the server, as that user's own phone would, and gives the user with
     * its in_app_token.
     */
    protected static JSONObject login(String phone) throws Exception {
        post(null, "/request_access", "phone", phone);
        return new JSONObject(post(null, "/login", "phone", phone, "phone_code", server.lastCode(phone)));
    }

    /** POSTs the form made of the name/value pairs and gives the reply's body. */
    protected static String post(String token, String path, Object... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StubServer.DEFAULT_PORT + path).openConnection();
        c.setRequestMethod(pairs.length == 0 && !path.startsWith("/request") ? "GET" : "POST");
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (c.getRequestMethod().equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Changes the attendee of this user in the meeting (status, lat, lng, is_visible...). */
    protected static void attend(JSONObject meeting, long userId, Object... pairs) throws Exception {
        JSONArray attendees = meeting.getJSONArray("attendees");
        for (int i = 0; i < attendees.length(); i++) {
            if (attendees.getJSONObject(i).getJSONObject("user").getLong("id") == userId) {
                post(null, "/attendees/" + attendees.getJSONObject(i).getLong("id"), pairs);
                return;
            }
        }
        throw new AssertionError("no attendee " + userId);
    }

    /**
     * The other side of a chat: logs in to chat as the user with this xmpp id (kept logged in),
     * sends the texts to the app's user, then gives the chat back to the app's user. Gives the
     * other user's chat with the app's user.
     */
    protected static QBPrivateChat sendAs(int fromXmppId, String... texts) {
        QBUser other = new QBUser(fromXmppId);
        other.setLogin("user" + fromXmppId);
        other.setPassword("secret");
        QBChatService.getInstance().login(other, new QBEntityCallbackImpl<QBUser>());
        QBPrivateChatManager manager = QBChatService.getInstance().getPrivateChatManager();
        QBUser me = QuickBloxManager.getInstance().getCurrentQBUser();
        QBPrivateChat chat = manager.getChat(me.getId());
        if (chat == null) {
            chat = manager.createChat(me.getId(), null);
        }
        for (String text : texts) {
            QBChatMessage message = new QBChatMessage();
            message.setBody(text);
            message.setProperty("save_to_history", "1");
            chat.sendMessage(message);
        }
        QBChatService.getInstance().login(me, new QBEntityCallbackImpl<QBUser>());
        return chat;
    }
}
