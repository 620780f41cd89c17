package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

public class ChatSignInTest extends ChatTestCase {

    @Test
    public void theHubSignsInToChatAndSyncsTheHistory() {
        signInWithContacts();
        sendAs(YOSSI, "Shalom Dana", null);

        final MapNavigationActivity hub = Robolectric.buildActivity(MapNavigationActivity.class).setup().get();
        waitFor("the spinners to end", () -> hub.findViewById(R.id.friends_btn_pb).getVisibility() == View.GONE
                && hub.findViewById(R.id.chat_panel_pb).getVisibility() == View.GONE);
        waitFor("the history in the database", () -> ORM.getAllByField(ChatMessage.class, "chatId", (long) YOSSI) != null);
        ChatMessage stored = (ChatMessage) ORM.getAllByField(ChatMessage.class, "chatId", (long) YOSSI).get(0);
        assertEquals("Shalom Dana", stored.getText());
        assertEquals(user(YOSSI), stored.getSender());
    }
}
