/*
 * Exercises the chat panel on the map screen for a meet between Dana and Yossi. Dana sends a text,
 * a gallery picture and a voice recording, and each is checked as Yossi's chat receives it.
 * Yossi's answers then land in the open panel and, once the panel is closed, in the unread
 * counter. Yossi's side is a listener that records every incoming message in order, so each send
 * is checked by waiting for that list to grow by one.
 */
package torsara.com.torsara.ui.fragment.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.MapHubTestCase;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.fragment.ChatFragment;

public class MapChatPanelTest extends MapHubTestCase {

    @Test
    public void sendTextImageAudioAndReceive() throws Exception {
        User dana = signIn(DANA);
        final JSONObject yossi = login(YOSSI);
        coffeeWithYossi(dana, yossi);
        final MapNavigationActivity hub = openHub().get();
        final MapViewFragment map = (MapViewFragment) hub.getViewPagerAdapter().getRegisteredFragment(0);
        hub.findViewById(R.id.btn_map).performClick();
        // Both must hold before anything is sent: the map fragment has picked the meet's chat, and
        // the panel's progress bar is gone.
        waitFor("the meet's chat and the chat login", () -> ReflectionHelpers.getField(map, "currentChatPreview") != null
                && hub.findViewById(R.id.chat_panel_pb).getVisibility() == View.GONE);
        final List<QBChatMessage> received = new ArrayList<>();
        // The listener goes on the chat that sendAs returns for Yossi, so received fills with what
        // Dana sends him.
        sendAs(yossi.getInt("xmpp_user_id"), null, null).addMessageListener(new Received(received));

        hub.findViewById(R.id.chat_action_btn).performClick();
        frames(hub);
        assertTrue(hub.getFragmentManager().findFragmentById(R.id.fragment_layout) instanceof ChatFragment);

        ((EditText) hub.findViewById(R.id.chat_input_text)).setText("On my way");
        hub.findViewById(R.id.send_btn).performClick();
        waitFor("the text at Yossi's", () -> received.size() == 1);
        assertEquals("On my way", received.get(0).getBody());

        hub.findViewById(R.id.btn_camera).performClick();
        // Picks the gallery option in the dialog that the camera button shows, then answers the
        // pick request with a file Uri of an 8 by 8 picture written to the cache directory.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
        File picture = writePhoto(new File(app.getCacheDir(), "beach.png"), 8, 8);
        shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("the picture at Yossi's", () -> received.size() == 2);
        assertEquals("image", received.get(1).getAttachments().iterator().next().getType());

        View mic = hub.findViewById(R.id.btn_mic);
        // A long click starts the recording and a later ACTION_UP on the same button ends it. The
        // sleep lets a little over a second of real time pass in between.
        mic.performLongClick();
        Thread.sleep(1100);
        long now = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("the recording at Yossi's", () -> received.size() == 3);
        assertEquals("audio", received.get(2).getAttachments().iterator().next().getType());

        // Yossi answers: into the open panel, then into the counter once it is closed.
        sendAs(yossi.getInt("xmpp_user_id"), "See you", null);
        final ChatFragment chat = ReflectionHelpers.getField(map, "chatFragment");
        // The first answer arrives while the panel is open, so it shows there as a message.
        waitFor("the answer in the panel", () -> texts(chat).contains("See you"));
        hub.findViewById(R.id.chat_action_close_btn).performClick();
        frames(hub);
        sendAs(yossi.getInt("xmpp_user_id"), "Where are you?", null);
        final TextView counter = hub.findViewById(R.id.unread_msg_counter);
        // Only the second answer came after the panel was closed, so the counter reads 1, not 2.
        waitFor("the counter", () -> counter.getVisibility() == View.VISIBLE && counter.getText().toString().equals("1"));
    }

    /**
     * Gathers the text of each ChatMessage in the chat's adapter and skips items of any other
     * type.
     */
    private static List<String> texts(ChatFragment chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.getChatAdapter().getCount(); i++) {
            if (chat.getChatAdapter().getItem(i) instanceof ChatMessage) {
                texts.add(((ChatMessage) chat.getChatAdapter().getItem(i)).getText());
            }
        }
        return texts;
    }

    /** What Yossi's phone receives. */
    private static class Received implements QBMessageListener<QBPrivateChat> {
        private final List<QBChatMessage> messages;

        Received(List<QBChatMessage> messages) {
            this.messages = messages;
        }

        /**
         * Appends in arrival order, which the test relies on when it reads index 0, 1 and 2 as the
         * text, the picture and the recording.
         */
        @Override
        public void processMessage(QBPrivateChat chat, QBChatMessage message) {
            messages.add(message);
        }

        /**
         * Errors, deliveries and reads are ignored; the test waits only on the count of received
         * messages.
         */
        @Override
        public void processError(QBPrivateChat chat, QBChatException e, QBChatMessage message) {
        }

        @Override
        public void processMessageDelivered(QBPrivateChat chat, String messageId) {
        }

        @Override
        public void processMessageRead(QBPrivateChat chat, String messageId) {
        }
    }
}
