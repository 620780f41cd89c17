/*
 * Tests the profile screen and the picture handling behind it. The first case edits Dana's name,
 * feeds a gallery photo through the picker result and the scale and crop steps, then checks that
 * start sends both to the server, opens the hub, and that the uploaded picture is square. Other
 * cases refuse an empty name, run MediaUploadService directly to check scaling, EXIF rotation and
 * failure on a file that is no picture, and check UserUpdate fails once when its picture file is
 * missing.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.user.UserUpdate;
import torsara.com.torsara.framework.services.MediaUploadService;

/**
 * Native graphics mode gives bitmaps real pixel data, which the size checks on decoded pictures
 * rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateProfileActivityTest extends ScreenTestCase {

    @Test
    public void nameAndCroppedGalleryPhotoGoToTheServerThenTheHubOpens() throws Exception {
        signIn(DANA);
        CreateProfileActivity screen = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        // The name field starts filled with the signed-in user's name.
        assertEquals("Dana Levi", ((EditText) screen.findViewById(R.id.name_edit_text)).getText().toString());
        ((EditText) screen.findViewById(R.id.name_edit_text)).setText("Dana L.");

        screen.findViewById(R.id.sign_in_user_iamge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        // The gallery is started for a result under its own request code, and must ask for content
        // with GET_CONTENT.
        Intent pick = startedForResult(screen, MultiSourceMediaSetter.REQUEST_CODE_GALLERY).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = writePhoto(new File(app.getCacheDir(), "gallery.jpg"), 800, 600);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        scaleAndCrop(screen);

        screen.findViewById(R.id.btn_start).performClick();
        waitFor("the hub", screen::isFinishing);
        nextScreen(screen, MapNavigationActivity.class);
        User me = UserManager.getInstance().getCurrentUser();
        assertEquals("Dana L.", me.getServerName());
        // The URL is the assertion message, so a failure shows what was stored.
        assertTrue(me.getPicUrl(), me.getPicUrl().contains("/pictures/profile_pic_"));
        byte[] uploaded;
        // Downloads the uploaded picture to check its real dimensions.
        try (InputStream in = new URL(me.getPicUrl()).openStream()) {
            uploaded = in.readAllBytes();
        }
        Bitmap picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Scaled to 256 x 192, then cropped square.
        assertEquals(picture.getWidth(), picture.getHeight());
        // Worked: 800 x 600 scaled to 256 wide gives 256 x 192, since 600 * 256 / 800 = 192; the
        // square crop then has a side of at most 192.
        assertTrue(picture.getWidth() > 100 && picture.getWidth() <= 192);
    }

    @Test
    public void anEmptyNameIsRefused() {
        signIn(DANA);
        CreateProfileActivity screen = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.name_edit_text)).setText("");
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // No screen was started, so the hub did not open.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void photosComeOutScaledAndUpright() throws Exception {
        // One already 256 wide needs neither scaling nor turning; one the camera held sideways
        // says so in its EXIF data.
        File plain = writePhoto(new File(app.getCacheDir(), "plain.jpg"), 256, 100);
        // Worked: 512 x 200 scaled to 256 wide gives 256 x 100, and the EXIF rotate-90 turns that
        // to 100 x 256; the plain 256 x 100 stays as it is.
        File sideways = writePhoto(new File(app.getCacheDir(), "sideways.jpg"), 512, 200);
        ExifInterface exif = new ExifInterface(sideways.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        final Intent[] answer = new Intent[1];
        // The service answers by broadcast on BMP_ACTION; the one-element array lets the anonymous
        // receiver hand the intent back to the test.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answer[0] = intent;
            }
        }, new IntentFilter(MediaUploadService.BMP_ACTION));
        for (File photo : Arrays.asList(plain, sideways)) {
            // Cleared before each photo so the wait sees only that photo's answer.
            answer[0] = null;
            MediaUploadService.startService(app, "file://" + photo.getPath(), MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
            // Robolectric only records the start, so the service is built from the queued intent
            // and run.
            Robolectric.buildService(MediaUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            waitFor("the scaled photo", () -> answer[0] != null);
            assertTrue(answer[0].getBooleanExtra(MediaUploadService.SUCCESS_EXTRA, false));
            // URL_EXTRA holds a local file path here, which decodeFile reads.
            Bitmap scaled = BitmapFactory.decodeFile(answer[0].getStringExtra(MediaUploadService.URL_EXTRA));
            assertEquals(photo == plain ? "256x100" : "100x256", scaled.getWidth() + "x" + scaled.getHeight());
        }

        // A file that is no picture answers with a failure.
        File note = new File(app.getCacheDir(), "note.jpg");
        Files.write(note.toPath(), "no picture".getBytes());
        answer[0] = null;
        MediaUploadService.startService(app, "file://" + note.getPath(), MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
        Robolectric.buildService(MediaUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor("the failure", () -> answer[0] != null);
        // The default is true, so a missing success extra also fails the check.
        assertFalse(answer[0].getBooleanExtra(MediaUploadService.SUCCESS_EXTRA, true));
    }

    @Test
    public void aPhotoThatFailsToUploadFailsOnceAndChangesNothing() {
        signIn(DANA);
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        new UserUpdate(app).request("Dana L.", new File(app.getCacheDir(), "gone.jpg").getPath(), () -> answers.add("updated"), m -> answers.add("failed"));
        // The second request is a marker: once it answers, the first must have failed exactly once
        // and never reported updated.
        new UserUpdate(app).request(null, null, () -> answers.add("next"), m -> answers.add("next"));
        waitFor("both answers", () -> answers.contains("next"));
        assertEquals(Arrays.asList("failed", "next"), answers);
    }
}
