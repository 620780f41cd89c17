/*
 * Runs a one-to-one chat with Yossi end to end: sending text, a gallery picture and a recorded
 * clip, then playing the clip and opening the picture full screen. It closes with an incoming
 * picture whose download fails. Background work is awaited by queuing a latch on AsyncTask's
 * serial executor. The second test checks that both downloadJpgFile overloads keep the bytes and
 * report the path they wrote.
 */
package torsara.com.torsara.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.BigScreenActivity;
import torsara.com.torsara.ui.activities.ChatActivity;
import torsara.com.torsara.ui.custom_views.ChatActionPanelView;

import uk.co.senab.photoview.PhotoViewAttacher;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends ChatTestCase {

    @Test
    public void aOneToOneChatSendsTextImageAndAudio() throws Exception {
        openHub();
        ChatActivity.start(hub, new ChatPreview(user(YOSSI)));
        final ChatActivity chat = next(hub, ChatActivity.class);
        assertEquals(user(YOSSI).getName(), ((TextView) chat.findViewById(R.id.chat_header)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.main_navigtionn_buttons_layout).getVisibility());
        final ListView list = (ListView) chat.findViewById(R.id.chat_fragment_container).findViewById(R.id.list_view);

        // Text: it joins the list on the main thread only, not while its background work runs
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("Shalom Yossi");
        // The row count is taken before sending, to show that the send adds nothing until the main
        // thread runs.
        int rows = list.getAdapter().getCount();
        chat.findViewById(R.id.send_btn).performClick();
        CountDownLatch backgroundDone = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the latch opens only after the
        // send's background work queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
        assertTrue(backgroundDone.await(60, TimeUnit.SECONDS));
        // The count is unchanged because the main looper has not run since the click.
        assertEquals(rows, list.getAdapter().getCount());
        waitFor("the text at Yossi's", () -> sentTo(YOSSI).size() == 1);
        assertNotNull(((ChatActionPanelView) chat.findViewById(R.id.chat_action_view)).getDialog());
        waitFor("the text in the list", () -> texts(list).contains("Shalom Yossi"));

        // Image: the camera button opens the chooser; the gallery gives a picture
        chat.findViewById(R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        // The gallery choice starts an activity for result, and its intent is captured here
        // instead of running.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = writePhoto(new File(app.getCacheDir(), "beach.png"), 40, 30);
        // The result is fed back as if the gallery had returned the picture file's URI.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(ChatMessage.AttachmentType.IMAGE, stored("beach.png").getAttachmentType());
        waitFor("the picture at Yossi's", () -> sentTo(YOSSI).size() == 2);
        assertEquals("image", sentTo(YOSSI).get(1).getAttachments().iterator().next().getType());

        // Audio: hold the mic for over a second
        View mic = chat.findViewById(R.id.btn_mic);
        mic.performLongClick();
        // 1200 ms of wall-clock time, more than a second of recording.
        long until = System.currentTimeMillis() + 1200;
        waitFor("a second of recording", () -> System.currentTimeMillis() > until);
        // Releasing the mic ends the hold and sends the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ChatMessage.AttachmentType.AUDIO, stored(".wav").getAttachmentType());
        waitFor("the recording at Yossi's", () -> sentTo(YOSSI).size() == 3);
        QBChatMessage audio = sentTo(YOSSI).get(2);
        assertEquals("audio", audio.getAttachments().iterator().next().getType());
        // A WAV header is 44 bytes, so a longer file holds recorded samples.
        assertTrue(new File(audio.getBody()).length() > 44);

        // Until the device can decode it, a tap gives the play icon back
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the last one can be checked for
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        waitFor("the audio row", () -> row(list, ChatMessage.AttachmentType.AUDIO) != null);
        final ImageView play = row(list, ChatMessage.AttachmentType.AUDIO).findViewById(R.id.chat_pic);
        play.performClick();
        CountDownLatch prepared = new CountDownLatch(1);
        // The same serial-executor latch waits out the background work the tap started.
        AsyncTask.SERIAL_EXECUTOR.execute(prepared::countDown);
        assertTrue(prepared.await(60, TimeUnit.SECONDS));
        // Drawables loaded from the same resource share a constant state, so this compares the
        // icon by its resource.
        waitFor("the play icon", () -> play.getDrawable().getConstantState() == chat.getDrawable(R.drawable.btn_play_chat_white).getConstantState());

        // Play it: the device decodes it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getBody()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        row(list, ChatMessage.AttachmentType.AUDIO).findViewById(R.id.chat_pic).performClick();
        waitFor("the audio playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());

        // The picture opens full screen, zoomable
        row(list, ChatMessage.AttachmentType.IMAGE).findViewById(R.id.chat_pic).performClick();
        BigScreenActivity big = next(chat, BigScreenActivity.class);
        final ImageView image = (ImageView) big.findViewById(R.id.big_picture_image);
        waitFor("the zoomable picture", () -> image.getDrawable() != null
                && shadowOf(image).getOnTouchListener() instanceof PhotoViewAttacher);

        // Yossi's picture that can't be downloaded leaves no empty file, so its next showing tries again
        QBChatMessage lost = new QBChatMessage();
        // A hand-built incoming picture with attachment id 999 that has no content behind it.
        lost.setBody("/sdcard/DCIM/lost.png");
        lost.setProperty("save_to_history", "1");
        QBAttachment attachment = new QBAttachment("image");
        attachment.setId("999");
        lost.addAttachment(attachment);
        // A null group makes this a one-to-one message from Yossi to Dana.
        sendAs(YOSSI, "Look", null).sendMessage(lost);
        final File cached = new File(app.getCacheDir(), "image999");
        waitFor("the picture's row shown", () -> {
            ChatMessage last = (ChatMessage) list.getItemAtPosition(list.getCount() - 1);
            // The last row must carry attachment 999, be marked read, and have left no image999
            // file in the cache.
            return "999".equals(String.valueOf(last.getAttachmentId())) && last.getWasRead() && !cached.exists();
        });
    }

    @Test
    public void aSavedPictureKeepsItsBytesAndTellsWhereItIs() throws Exception {
        byte[] jpeg = Files.readAllBytes(writePhoto(new File(app.getCacheDir(), "sea.jpg"), 40, 30).toPath());
        File saved = new File(app.getCacheDir(), "saved.jpg");
        final String[] told = new String[2];
        // One overload takes a target path and reports it; the other chooses its own path and
        // reports that one.
        QuickBloxManager.getInstance().downloadJpgFile(new ByteArrayInputStream(jpeg), saved.getPath(), path -> told[0] = path);
        QuickBloxManager.getInstance().downloadJpgFile(new ByteArrayInputStream(jpeg), path -> told[1] = path);
        assertEquals(saved.getPath(), told[0]);
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(told[1]).toPath()));
    }

    /** Dana's message to Yossi as stored, found by the end of its text. */
    private static ChatMessage stored(String textEnd) {
        // A one-to-one chat's id is the other user's id as a long; the first stored message whose
        // text ends with the given suffix is returned, or null if none does.
        for (Object message : ORM.getAllByField(ChatMessage.class, "chatId", (long) YOSSI)) {
            if (((ChatMessage) message).getText().endsWith(textEnd)) {
                return (ChatMessage) message;
            }
        }
        return null;
    }

    /** The list's row that shows a message of the type. */
    private static View row(ListView list, ChatMessage.AttachmentType type) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child indexes count from the first visible row, so the adapter position adds that
            // offset; only rows on screen are searched, and null means none matched.
            int position = list.getFirstVisiblePosition() + i;
            if (((ChatMessage) list.getItemAtPosition(position)).getAttachmentType() == type) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
