package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.ui.activities.ChatActivity;

public class ChatReceiveTest extends ChatTestCase {

    @Test
    public void aMessageCountsAsUnreadUntilItsChatShowsIt() {
        openHub();
        MeetGroup group = newGroup("Surfers");
        newMeeting(group, "Coffee", 10);
        hub.refreshMeetings();
        waitFor("the meeting", () -> MeetingManager.INSTANCE.hasCurrentMeet());
        final TextView badge = (TextView) hub.findViewById(R.id.unread_friends_msg_counter);
        final TextView panel = (TextView) hub.findViewById(R.id.unread_msg_counter);

        sendAs(MAYA, "On my way", group.getId());
        waitFor("the map panel's count", () -> "1".equals(panel.getText().toString()));
        sendAs(YOSSI, "Are you up?", null);
        waitFor("the hub's badge", () -> "2".equals(badge.getText().toString()));

        hub.findViewById(R.id.btn_friends).performClick();
        final ListView chats = (ListView) hub.findViewById(R.id.view_pager).findViewById(R.id.list_view);
        waitFor("Yossi's row", () -> row(chats, user(YOSSI).getName()) != null);
        View row = row(chats, user(YOSSI).getName());
        assertEquals("1", ((TextView) row.findViewById(R.id.chat_preview_unread)).getText().toString());

        row.performClick();
        hubLife.pause();
        ChatActivity chat = next(hub, ChatActivity.class);
        final ListView list = (ListView) chat.findViewById(R.id.chat_fragment_container).findViewById(R.id.list_view);
        waitFor("the message in the chat", () -> texts(list).contains("Are you up?"));
        sendAs(YOSSI, "Hello?", null);
        waitFor("the live message in the open chat", () -> texts(list).contains("Hello?"));

        chat.finish();
        hubLife.resume();
        hub.findViewById(R.id.btn_map).performClick();
        waitFor("only the group's message counting", () -> "1".equals(badge.getText().toString()));
    }

    /** The chat list's row with the name. */
    private static View row(ListView chats, String name) {
        for (int i = 0; i < chats.getChildCount(); i++) {
            TextView text = (TextView) chats.getChildAt(i).findViewById(R.id.chat_preview_name);
            if (name.equals(text.getText().toString())) {
                return chats.getChildAt(i);
            }
        }
        return null;
    }
}
