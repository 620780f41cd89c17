package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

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

    public static final String YOSSI = "+972522345678";
    public static final String MAYA = "+972544567890";

    private static final int[] KEYS = {R.id.numpad_key_0, R.id.numpad_key_1, R.id.numpad_key_2,
            R.id.numpad_key_3, R.id.numpad_key_4, R.id.numpad_key_5, R.id.numpad_key_6,
            R.id.numpad_key_7, R.id.numpad_key_8, R.id.numpad_key_9};

    protected static void tapKeys(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** The screen the app started last from this one, which must be of the expected class. */
    protected static Intent nextScreen(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next screen started for a result with this request code, or null. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null
                && started.requestCode != requestCode) {
        }
        return started;
    }

    /** A plain JPEG photo, as a camera or the gallery leaves it. */
    protected static File writePhoto(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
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

    /** Posts a form to the replacement server as another phone would; gives the JSON answer. */
    protected static JSONObject post(String path, String token, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://localhost:" + torsara.stub.server.StubServer.DEFAULT_PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Signs another user in on their own phone; gives their token. */
    protected static String tokenOf(String phone) throws Exception {
        post("/request_access", null, "phone", phone);
        return post("/login", null, "phone", phone, "phone_code", server.lastCode(phone)).getString("in_app_token");
    }

    /** Another user invites this phone's user to a meeting on this day; gives the meeting's id. */
    protected static long inviteFrom(String phone, String title, String invited, String day) throws Exception {
        return post("/meetings", tokenOf(phone), "title", title, "csv_phones", invited, "lat", "32.0753",
                "lng", "34.7749", "time_scheduled", day).getLong("id");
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
