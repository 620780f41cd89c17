package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.ChatActivity;

public class GroupChatTest extends ChatTestCase {

    @Test
    public void aGroupChatShowsItsNextMeetAndSendsToEveryMember() throws Exception {
        openHub();
        MeetGroup group = newGroup("Surfers");
        newMeeting(group, "Picnic", 2 * 24 * 60);
        newMeeting(group, "Lunch", 120);
        hub.refreshMeetings();
        waitFor("the meetings", () -> MeetingManager.INSTANCE.getCurrentMeetings().size() == 2);

        ChatActivity.start(hub, new ChatPreview(group));
        ChatActivity chat = next(hub, ChatActivity.class);
        assertEquals("Surfers", ((TextView) chat.findViewById(R.id.chat_header)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.next_meet_header_layout).getVisibility());
        assertEquals("Lunch", ((TextView) chat.findViewById(R.id.meet_name)).getText().toString());

        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("Waves at six");
        chat.findViewById(R.id.send_btn).performClick();
        waitFor("the text at Yossi's and Maya's", () -> sentTo(YOSSI).size() == 1 && sentTo(MAYA).size() == 1);
        assertEquals("" + group.getId(), sentTo(MAYA).get(0).getProperties().get("group_id"));

        // A picture: each member's copy carries the one picture
        chat.handleChatImage(Uri.fromFile(writePhoto(new File(app.getCacheDir(), "waves.png"), 40, 30)).toString());
        waitFor("the picture at Yossi's and Maya's", () -> sentTo(YOSSI).size() == 2 && sentTo(MAYA).size() == 2);
        assertEquals(1, sentTo(YOSSI).get(1).getAttachments().size());
        assertEquals(1, sentTo(MAYA).get(1).getAttachments().size());
    }
}
