package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

public class ChatSignInTest extends AppTestCase {

    @Test
    public void theHubSignsInToChatAndSyncsTheHistory() {
        User dana = signIn(DANA);
        QBChatService.init(app);
        QBUser yossi = new QBUser(100002);
        yossi.setLogin("user100002");
        yossi.setPassword("x");
        final boolean[] in = new boolean[1];
        QBChatService.getInstance().login(yossi, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser u, android.os.Bundle b) {
                in[0] = true;
            }
        });
        waitFor("yossi", () -> in[0]);
        QBChatMessage m = new QBChatMessage();
        m.setBody("Shalom Dana");
        m.setProperty("save_to_history", "1");
        QBChatService.getInstance().getPrivateChatManager().createChat(dana.getXmppId(), null).sendMessage(m);

        MapNavigationActivity hub = Robolectric.buildActivity(MapNavigationActivity.class).setup().get();
        waitFor("the chat spinner to end", () -> hub.findViewById(R.id.friends_btn_pb).getVisibility() == View.GONE);
        waitFor("history", () -> ORM.getAllByField(ChatMessage.class, "chatId", 100002L) != null);
        List messages = ORM.getAllByField(ChatMessage.class, "chatId", 100002L);
        assertEquals("Shalom Dana", ((ChatMessage) messages.get(0)).getText());
        waitFor("badge", () -> "1".equals(((TextView) hub.findViewById(R.id.unread_friends_msg_counter)).getText().toString()));
    }
}
