/*
 * Tests, under Robolectric, how ChatMessage.createMessageOnReceive turns an incoming QuickBlox
 * message into a ChatMessage and files it in ChatConversationCache: by sender, or by group id for
 * a group message. Each test starts with a user whose xmpp id is ME set as current in UserManager.
 * Every message is then built by receive, or inline in the same way, as sent from another id to ME
 * inside a two-person QBDialog. The assertions read the cached conversation back for its order,
 * its unread count and the attachment type of a message.
 */
package torsara.com.torsara.framework.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import torsara.com.torsara.framework.caches.ChatConversationCache;
import torsara.com.torsara.framework.managers.UserManager;

/** How received messages find their conversation, their order in it, and what counts as unread. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * Chat id of the signed-in user: the recipient of every message here and one of the two dialog
     * occupants.
     */
    private static final int ME = 100001;

    /**
     * Runs before each test, so every received message is addressed to the user that UserManager
     * reports as current.
     */
    @Before
    public void setUp() {
        User me = new User();
        me.setId(1001L);
        me.setXmppId(ME);
        UserManager.getInstance().setCurrentUser(me);
    }

    /** A message from the sender, as the chat sync and the live listener hand it over. */
    private static ChatMessage receive(int from, long dateSent, String groupId) {
        QBChatMessage message = new QBChatMessage();
        message.setBody("m" + dateSent);
        message.setSenderId(from);
        message.setRecipientId(ME);
        message.setDateSent(dateSent);
        // The body "m" plus the send date lets tests tell messages apart by text. A null groupId
        // means a one-to-one message; otherwise the string is parsed to a Long, so "10" becomes
        // 10L.
        return ChatMessage.createMessageOnReceive(new QBDialog("d" + from, Arrays.asList(ME, from)), message, groupId == null ? null : Long.valueOf(groupId));
    }

    @Test
    public void aMessageGoesToItsSendersConversationOrByGroupIdToItsGroups() {
        MeetGroup group = new MeetGroup();
        group.setId(10L);
        group.save();

        // Without a group id the conversation id is the sender's id, here 100002.
        assertEquals(Long.valueOf(100002), receive(100002, 1000, null).getChatId());
        // a group's conversation id is its decimal id read in base 36: "10" gives 36
        assertEquals(Long.valueOf(36), receive(100002, 1000, "10").getChatId());
        // The group conversation stored under id 36 carries the saved MeetGroup with id 10.
        assertEquals(Long.valueOf(10), ChatConversationCache.getInstance().getByOpponentId(36L).getGroup().getId());
        // a group this phone doesn't know
        assertNull(receive(100002, 1000, "11"));
    }

    @Test
    public void messagesOfOneSecondAllStayInDateOrder() {
        // Two messages share the date 2000 and an earlier one arrives last; all three are kept and
        // the earliest, "m1000", sorts first.
        receive(100003, 2000, null);
        receive(100003, 2000, null);
        receive(100003, 1000, null);

        List<ChatMessage> messages = ChatConversationCache.getInstance().getByOpponentId(100003L).getChatMessages();
        assertEquals(3, messages.size());
        assertEquals("m1000", messages.get(0).getText());
    }

    @Test
    public void onlyTheUnreadMessagesSinceTheLastReadOneCount() {
        receive(100004, 1000, null);
        // Marks the 2000 message read. Only the later 3000 and 4000 messages count as unread,
        // giving 2; the unread 1000 message before it is not counted.
        receive(100004, 2000, null).setWasRead(true);
        receive(100004, 3000, null);
        receive(100004, 4000, null);
        ChatConversation conversation = ChatConversationCache.getInstance().getByOpponentId(100004L);
        assertEquals(2, conversation.getUnreadCount());

        for (ChatMessage message : conversation.getChatMessages()) {
            message.setWasRead(true);
        }
        // With every message marked read, the count drops to zero.
        assertEquals(0, conversation.getUnreadCount());
    }

    @Test
    public void anImageWithoutTextArrivesAsAnImageOnATurkishPhone() {
        Locale locale = Locale.getDefault();
        // In a Turkish default locale, case conversion of the letter i differs (dotted and
        // dotless), so this checks that recognising the "image" attachment type does not depend on
        // the device locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            QBChatMessage message = new QBChatMessage();
            message.setSenderId(100005);
            message.setRecipientId(ME);
            message.setDateSent(1000);
            QBAttachment image = new QBAttachment("image");
            image.setId("77");
            message.addAttachment(image);

            // Uses the overload without a group id; no body is set on the message.
            ChatMessage received = ChatMessage.createMessageOnReceive(new QBDialog("d100005", Arrays.asList(ME, 100005)), message);
            assertEquals(ChatMessage.AttachmentType.IMAGE, received.getAttachmentType());
            // A message with no body comes through as empty text rather than null.
            assertEquals("", received.getText());
        } finally {
            // Restores the default locale so later tests in the same JVM are unaffected.
            Locale.setDefault(locale);
        }
    }
}
