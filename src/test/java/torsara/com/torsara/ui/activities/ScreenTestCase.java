package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.soundcloud.android.crop.Crop;
import com.sun.net.httpserver.HttpServer;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.models.abs.BaseModel;
import torsara.com.torsara.framework.services.MediaUploadService;

/**
 * Steps the sign-in, profile and menu tests share: the number pad, the screens the app opens,
 * a photo from the camera or gallery, the scaling and crop that follow it, and a second user
 * acting on the replacement server from another phone.
 */
public abstract class ScreenTestCase extends AppTestCase {

    private static final int[] KEYS = {R.id.numpad_key_0, R.id.numpad_key_1, R.id.numpad_key_2,
            R.id.numpad_key_3, R.id.numpad_key_4, R.id.numpad_key_5, R.id.numpad_key_6,
            R.id.numpad_key_7, R.id.numpad_key_8, R.id.numpad_key_9};

    protected static void tapKeys(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** The next screen started for a result with this request code, or null. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null
                && started.requestCode != requestCode) {
        }
        return started;
    }

    /**
     * Runs the scaling service the screen started for its picked photo, then the crop screen the
     * service's answer opens; the user takes the crop, and its result goes back to the screen.
     */
    protected void scaleAndCrop(final Activity screen) {
        Intent scale = shadowOf(app).getNextStartedService();
        assertEquals(MediaUploadService.class.getName(), scale.getComponent().getClassName());
        Robolectric.buildService(MediaUploadService.class, scale).create().startCommand(0, 1);
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        waitFor("the crop screen", () -> (crop[0] = startedForResult(screen, Crop.REQUEST_CROP)) != null);
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop[0].intent).setup().get();
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the photo in the crop screen", () -> !loading.isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", cropper::isFinishing);
        shadowOf(screen).receiveResult(crop[0].intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Runs the step while the server answers this user's meetings request with an error. */
    protected static void meetingsFailFor(long userId, Runnable step) {
        HttpServer http = ReflectionHelpers.getField(server, "http");
        String path = "/users/" + userId + "/meetings";
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            step.run();
        } finally {
            http.removeContext(path);
        }
    }

    /** Another user invites this phone's user to a meeting on this day; gives the meeting's id. */
    protected static long inviteFrom(String phone, String title, String invited, String day) throws Exception {
        return new JSONObject(post(login(phone).getString("in_app_token"), "/meetings", "title", title,
                "csv_phones", invited, "lat", "32.0753", "lng", "34.7749", "time_scheduled", day)).getLong("id");
    }

    /** True when the app's database has the meeting among the current ones. */
    protected static boolean hasMeeting(long id) {
        for (Meeting meeting : MeetingManager.INSTANCE.getCurrentMeetings()) {
            if (Long.valueOf(id).equals(meeting.getId())) {
                return true;
            }
        }
        return false;
    }

    /** The stored user with this name, once the server matched a device contact to them. */
    protected static User contactUser(String name) {
        List<BaseModel> users = ORM.getAll(User.class);
        for (BaseModel model : users == null ? new ArrayList<BaseModel>() : users) {
            User user = (User) model;
            if (name.equals(user.getServerName()) && user.getLocalContactId() != null) {
                return user;
            }
        }
        return null;
    }
}
