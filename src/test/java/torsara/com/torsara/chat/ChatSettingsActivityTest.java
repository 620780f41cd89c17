package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.framework.models.temp_models.ConversationSettings;
import torsara.com.torsara.framework.serverapi.group.GroupGet;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.activities.ChatActivity;
import torsara.com.torsara.ui.activities.ChatSettingsActivity;
import torsara.com.torsara.ui.custom_views.conversation_settings.MiniFutureMeetView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatSettingsActivityTest extends ChatTestCase {

    @Test
    public void groupSettingsRenameRepictureCallAndAnswerAMeet() throws Exception {
        openHub();
        // Yossi's group; Dana is a member
        final MeetGroup group = fromServer(new JSONObject(post(login(AppTestCase.YOSSI).getString("in_app_token"), "/groups",
                "name", "Surfers", "csv_users", dana.getId() + "," + user(MAYA).getId())).getLong("id"));
        newMeeting(group, "Lunch", 120);
        hub.refreshMeetings();
        waitFor("the meeting", () -> MeetingManager.INSTANCE.getCurrentMeetings().size() == 1);
        ChatActivity.start(hub, new ChatPreview(group));
        ChatActivity chat = next(hub, ChatActivity.class);
        chat.findViewById(R.id.top_menu).performClick();
        final ChatSettingsActivity settings = next(chat, ChatSettingsActivity.class);
        final ListView rows = (ListView) settings.findViewById(R.id.list_view);
        waitFor("the rows", () -> rows.getChildCount() > 0);
        // Members: Yossi made the group; a call button dials a member
        assertEquals(View.GONE, member(rows, app.getString(R.string.hardcoded_string_you)).findViewById(R.id.meet_admin).getVisibility());
        assertEquals(View.VISIBLE, member(rows, user(YOSSI).getName()).findViewById(R.id.meet_admin).getVisibility());
        member(rows, user(YOSSI).getName()).findViewById(R.id.call_btn).performClick();
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel", dial.getAction() + " " + dial.getData().getScheme());

        // The future meet: maybe
        settings.findViewById(R.id.main_layout).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.extra_layout).getVisibility());
        settings.findViewById(R.id.maybe_btn).performClick();
        hub.refreshMeetings();
        waitFor("the answer at the server", () -> Integer.valueOf(4).equals(
                MeetingManager.INSTANCE.getCurrentMeetings().get(0).getMyAttendee().getAttendingStatus()));

        ((EditText) settings.findViewById(R.id.settings_group_name)).setText("Big Surfers");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.save_btn).getVisibility());

        // New picture: chooser, gallery, scaling service, crop
        settings.findViewById(R.id.settings_group_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        File picture = writePhoto(new File(app.getCacheDir(), "waves.png"), 400, 300);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent scale = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MediaUploadService.class, scale).create().startCommand(0, 1);
        waitFor("the crop screen", () -> new ComponentName(app, CropImageActivity.class).equals(
                shadowOf(settings).peekNextStartedActivityForResult().intent.getComponent()));
        ShadowActivity.IntentForResult cropping = shadowOf(settings).getNextStartedActivityForResult();
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        // "Done" does nothing until the crop screen has laid out its crop area
        waitFor("the crop", () -> crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && crop.isFinishing());
        shadowOf(settings).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        settings.findViewById(R.id.save_btn).performClick();
        waitFor("the save", () -> settings.findViewById(R.id.save_btn).getVisibility() == View.GONE);
        MeetGroup saved = fromServer(group.getId());
        assertEquals("Big Surfers", saved.getName());
        assertTrue(saved.getPicUrl(), saved.getPicUrl().startsWith("http"));
        // Dana, who saved it, is still a member
        assertTrue(saved.getMembers().contains(dana));
    }

    @Test
    public void aTurnedScreenKeepsItsGroupAndSaves() throws Exception {
        openHub();
        MeetGroup group = newGroup("Surfers");
        ChatSettingsActivity.start(hub, new ChatPreview(group));
        ActivityController<ChatSettingsActivity> turned = AppTestCase.<ChatSettingsActivity>open(nextScreen(hub, ChatSettingsActivity.class)).recreate();
        final ChatSettingsActivity settings = turned.get();
        final ListView rows = (ListView) settings.findViewById(R.id.list_view);
        waitFor("the rows", () -> rows.getChildCount() > 0);
        ((EditText) settings.findViewById(R.id.settings_group_name)).setText("Big Surfers");
        settings.findViewById(R.id.save_btn).performClick();
        waitFor("the save", () -> settings.findViewById(R.id.save_btn).getVisibility() == View.GONE);
        assertEquals("Big Surfers", fromServer(group.getId()).getName());
    }

    @Test
    public void aMeetWithoutMeTakesNoAnswer() {
        Meeting meeting = new Meeting();
        meeting.setTitle("Lunch");
        meeting.setTime(new Date());
        meeting.setIsQuickExpose(false);
        MiniFutureMeetView view = new MiniFutureMeetView(app, new ConversationSettings(meeting));
        view.findViewById(R.id.yes_btn).performClick();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.yes_indicator).getVisibility());
    }

    /** The group as the server holds it, through the app's own request. */
    private MeetGroup fromServer(long id) {
        final MeetGroup[] group = new MeetGroup[1];
        new GroupGet(app).get(id, new TAction<MeetGroup>() {
            @Override
            public void execute(MeetGroup g) {
                group[0] = g;
            }
        }, null);
        waitFor("the group from the server", () -> group[0] != null);
        return group[0];
    }

    /** The settings row of the member with the name. */
    private static View member(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View label = rows.getChildAt(i).findViewById(R.id.user_name);
            if (label != null && name.equals(((TextView) label).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
