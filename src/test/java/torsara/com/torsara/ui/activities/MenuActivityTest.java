/*
 * Exercises the menu screen for a signed-in user: profile editing, where an empty name is refused
 * and a new name with a camera photo is saved, and the contact and invite buttons, which hand
 * their intents to another app. The photo goes from the camera through the scaling service and the
 * crop screen before the save.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.ui.dialog.DefaultPB;

/**
 * Native graphics mode makes the bitmaps decoded and cropped during the photo steps carry real
 * pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest extends ScreenTestCase {

    @Test
    public void editProfileSavesTheNameAndACameraPhoto() throws Exception {
        signIn(DANA);
        // setup() takes the screen through create, start and resume, so its views are filled
        // before the checks.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The name field starts filled from the signed-in user.
        assertEquals("Dana Levi", ((EditText) menu.findViewById(R.id.edit_name)).getText().toString());
        // Entering edit mode shows the save button.
        menu.findViewById(R.id.my_profile_btn).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.save_btn).getVisibility());
        // An empty name is refused, and the spinner goes with it
        ((EditText) menu.findViewById(R.id.edit_name)).setText("");
        menu.findViewById(R.id.save_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DefaultPB);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        ((EditText) menu.findViewById(R.id.edit_name)).setText("Dana M.");

        // Tapping the picture opens a dialog to choose where the photo comes from.
        menu.findViewById(R.id.sign_in_user_iamge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_a_picture).performClick();
        // Other activities started meanwhile are skipped until the one started with the camera
        // request code.
        Intent camera = startedForResult(menu, MultiSourceMediaSetter.REQUEST_CODE_CAMERA).intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes through the content URI it was given.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // A 1024 by 768 image written to the cache serves as the photo the camera would take.
        File shot = writePhoto(new File(menu.getCacheDir(), "shot.jpg"), 1024, 768);
        try (OutputStream out = menu.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The result carries no data because the image already sits at the output URI.
        shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is then scaled by the upload service and cropped, and the crop result comes
        // back to this screen.
        scaleAndCrop(menu);

        menu.findViewById(R.id.save_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DefaultPB);
        // The progress closing marks the end of the save, so the checks after it see the stored
        // user.
        waitFor("the save", () -> !progress.isShowing());
        assertEquals("Dana M.", UserManager.getInstance().getCurrentUser().getServerName());
        // The picture URL comes from the upload, so only its path part is checked.
        assertTrue(UserManager.getInstance().getCurrentUser().getPicUrl().contains("/pictures/profile_pic_"));
        // After a save the save button hides again, leaving edit mode.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.save_btn).getVisibility());
    }

    @Test
    public void contactUsWritesAMailAndInviteSharesTheInvitation() {
        signIn(DANA);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.contact_us_btn).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // test unwraps it.
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        menu.findViewById(R.id.invite_btn).performClick();
        Intent invite = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The shared text is the app's invitation string.
        assertEquals(app.getString(R.string.app_invitation), invite.getStringExtra(Intent.EXTRA_TEXT));
    }
}
