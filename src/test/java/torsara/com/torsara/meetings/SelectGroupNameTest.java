/*
 * Picking two contacts on the people screen opens a naming screen for a result. The test refuses
 * an empty name, attaches a gallery picture that passes through MediaUploadService and a crop,
 * names the group, hands the result back, and checks that the app now holds the group in place of
 * a people list and that the server group has the picture path and three users. The second case
 * gives GroupPost a picture file that does not exist and checks it answers with one failure.
 */
package torsara.com.torsara.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.activities.WhoActivity;

/** Job 18: several people chosen become a named group, with a picture if one is picked. */
public class SelectGroupNameTest extends MeetingsTestCase {

    @Test
    public void severalPeopleChosenBecomeANamedGroup() throws Exception {
        signIn(DANA);
        syncContacts();
        Activity who = open(new Intent(app, WhoActivity.class)).get();
        ListView list = who.findViewById(R.id.list_view);
        waitFor("the contacts", () -> list.getAdapter() != null);
        // Each search narrows the list to one contact and the click adds it, so Yossi is chosen
        // first and Noa second.
        for (String name : new String[]{"Yo", "No"}) {
            ((EditText) who.findViewById(R.id.search_field)).setText(name);
            waitFor(name, () -> list.getAdapter().getCount() == 1 && !list.isLayoutRequested());
            list.getChildAt(0).performClick();
        }
        who.findViewById(R.id.finish_button).performClick();
        // The result request is kept so the test can start the naming screen itself and later
        // return its result to the people screen.
        ShadowActivity.IntentForResult naming = shadowOf(who).getNextStartedActivityForResult();
        Activity dialog = open(naming.intent).get();
        // Members read as me first, then the chosen people in the order they were picked.
        assertEquals(app.getString(R.string.hardcoded_string_me) + ", Yossi, Noa",
                ((TextView) dialog.findViewById(R.id.group_members_text)).getText().toString());

        // A group needs a name.
        dialog.findViewById(R.id.ok_btn).performClick();
        // Without a name the ok button only shows this toast and the screen stays open.
        assertEquals(app.getString(R.string.toast_error_name_this_group), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        // A picture from the gallery is scaled, then cropped.
        dialog.findViewById(R.id.add_image_btn).performClick();
        // The picture source dialog is the one shown last.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        File picked = writePhoto(new File(app.getCacheDir(), "picked.png"), 300, 300);
        // Delivers the gallery answer to the naming screen as if the picker had returned this
        // file's URI.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery answer queues MediaUploadService; Robolectric does not run it, so the test
        // builds and starts it from the queued intent.
        Robolectric.buildService(MediaUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // peek does not remove the request, so the wait can see the crop start before get takes
        // it.
        waitFor("the crop", () -> shadowOf(dialog).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // The crop answer hands back the output URI the crop request named.
        shadowOf(dialog).receiveResult(crop, Activity.RESULT_OK, new Intent()
                .putExtra(MediaStore.EXTRA_OUTPUT, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        ((EditText) dialog.findViewById(R.id.select_group_name)).setText("Friends");
        dialog.findViewById(R.id.ok_btn).performClick();
        waitFor("the group", dialog::isFinishing);
        // The naming screen closes with RESULT_OK, which the test then passes to the people screen
        // by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(who).receiveResult(naming.intent, Activity.RESULT_OK, null);
        assertTrue(who.isFinishing());

        // The group is chosen in place of the people.
        assertNull(MeetingManager.INSTANCE.getWho());
        assertEquals("Friends", MeetingManager.INSTANCE.getGroup().getName());
        JSONObject group = new JSONObject(post(null, "/groups/" + MeetingManager.INSTANCE.getGroup().getId()));
        // The path shows the cropped picture was uploaded with the group picture prefix.
        assertTrue(group.getString("image_path").contains("/pictures/group_pic_"));
        JSONArray users = group.getJSONArray("users");
        // Dana plus the two chosen contacts make three users.
        assertEquals(3, users.length());
        // The third user is matched by country code and phone joined, and is stored as not active.
        assertEquals("972529876543", users.getJSONObject(2).getString("country_code") + users.getJSONObject(2).getString("phone"));
        assertFalse(users.getJSONObject(2).getBoolean("is_active"));
    }

    @Test
    public void aGroupWhosePictureFailsToUploadFailsOnceAndIsNotSent() {
        signIn(DANA);
        // The callbacks add from wherever GroupPost answers, so the list is synchronized.
        List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        MeetGroup group = new MeetGroup();
        group.setName("Beach");
        group.setMembers(new ArrayList<User>());
        new GroupPost(app).create(group, new File(app.getCacheDir(), "gone.png").getPath(), g -> answers.add("created"), m -> answers.add("failed"));
        // A second create with no picture serves as a marker: once its answer is in, the list must
        // hold exactly one failure before it and no created.
        new GroupPost(app).create(group, null, g -> answers.add("next"), m -> answers.add("next"));
        waitFor("both answers", () -> answers.contains("next"));
        assertEquals(Arrays.asList("failed", "next"), answers);
    }
}
