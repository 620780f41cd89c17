/*
 * Tests AllMediaActivity for a group chat using ChatTestCase helpers: the hub, group creation,
 * sending as another user, and following started activities. The first test reaches the grid from
 * the chat through its settings, checks the picture count and opens the later picture full screen.
 * The second checks that the count survives a recreate. The third checks that an attachment which
 * fails to download leaves no cache file behind.
 */
package torsara.com.torsara.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.ui.activities.AllMediaActivity;
import torsara.com.torsara.ui.activities.BigScreenActivity;
import torsara.com.torsara.ui.activities.ChatActivity;
import torsara.com.torsara.ui.activities.ChatSettingsActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllMediaActivityTest extends ChatTestCase {

    @Test
    public void theGroupsPicturesShowInAGridAndOpenFullScreen() throws Exception {
        openHub();
        final MeetGroup group = newGroup("Surfers");
        // The two photos differ in size (60x40 and 50x50), so a later check can tell by width
        // which one is shown.
        sendAs(MAYA, "/sdcard/DCIM/sea.png", group.getId(), writePhoto(new File(app.getCacheDir(), "sea.png"), 60, 40));
        sendAs(YOSSI, "Nice", group.getId());
        sendAs(YOSSI, "/sdcard/DCIM/sand.png", group.getId(), writePhoto(new File(app.getCacheDir(), "sand.png"), 50, 50));
        // The list is checked for null as well as counted; three messages means both pictures and
        // the text "Nice" are stored.
        waitFor("the group's messages", () -> ORM.getAllByField(ChatMessage.class, "chatId", group.generateChatId()) != null
                && ORM.getAllByField(ChatMessage.class, "chatId", group.generateChatId()).size() == 3);

        ChatActivity.start(hub, new ChatPreview(group));
        ChatActivity chat = next(hub, ChatActivity.class);
        chat.findViewById(R.id.top_menu).performClick();
        ChatSettingsActivity settings = next(chat, ChatSettingsActivity.class);
        final ListView rows = (ListView) settings.findViewById(R.id.list_view);
        // The wait lasts until every row of the list has a child view, so the all-media row exists
        // before it is clicked.
        waitFor("the rows", () -> rows.getChildCount() == rows.getCount());
        settings.findViewById(R.id.settings_all_media).performClick();
        AllMediaActivity media = next(settings, AllMediaActivity.class);

        // Only two of the three messages are pictures, so the counter reads "2" followed by the
        // pictures string.
        assertEquals("2" + app.getString(R.string.hardcoded_string_pictures),
                ((TextView) media.findViewById(R.id.counter_text_view)).getText().toString());
        final GridView grid = (GridView) media.findViewById(R.id.grid_view);
        // Waits for both cells and for the second cell's picture to be loaded before that cell is
        // clicked.
        waitFor("the pictures", () -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.pic)).getDrawable() != null);
        grid.getChildAt(1).findViewById(R.id.pic).performClick();
        BigScreenActivity big = next(media, BigScreenActivity.class);
        final ImageView image = (ImageView) big.findViewById(R.id.big_picture_image);
        waitFor("the picture full screen", () -> image.getDrawable() != null);
        // A width of 50 matches sand.png, the later photo, so the grid's second cell opened the
        // picture sent second.
        assertEquals(50, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aTurnedScreenKeepsItsPictures() throws Exception {
        openHub();
        final MeetGroup group = newGroup("Surfers");
        sendAs(MAYA, "/sdcard/DCIM/sea.png", group.getId(), writePhoto(new File(app.getCacheDir(), "sea.png"), 60, 40));
        waitFor("the picture", () -> ORM.getAllByField(ChatMessage.class, "chatId", group.generateChatId()) != null);
        AllMediaActivity.start(hub, new ChatPreview(group));
        // recreate destroys and rebuilds the activity as a screen turn does, and the counter must
        // still read one picture.
        ActivityController<AllMediaActivity> media = AppTestCase.<AllMediaActivity>open(nextScreen(hub, AllMediaActivity.class)).recreate();
        assertEquals(app.getString(R.string.hardcoded_string_one_picture),
                ((TextView) media.get().findViewById(R.id.counter_text_view)).getText().toString());
    }

    @Test
    public void aPictureThatCantBeDownloadedLeavesNoEmptyFile() {
        openHub();
        final MeetGroup group = newGroup("Surfers");
        // A hand-built message with an image attachment whose id 999 has no content behind it, so
        // its download fails.
        QBChatMessage lost = new QBChatMessage();
        lost.setBody("/sdcard/DCIM/lost.png");
        lost.setProperty("save_to_history", "1");
        // The group_id property ties the message to the group's chat.
        lost.setProperty("group_id", "" + group.getId());
        QBAttachment attachment = new QBAttachment("image");
        attachment.setId("999");
        lost.addAttachment(attachment);
        // "Look" goes first and then the lost message, which makes the two messages awaited below.
        sendAs(MAYA, "Look", group.getId()).sendMessage(lost);
        waitFor("the group's messages stored", () -> ORM.getAllByField(ChatMessage.class, "chatId", group.generateChatId()) != null
                && ORM.getAllByField(ChatMessage.class, "chatId", group.generateChatId()).size() == 2);
        final ChatPreview preview = new ChatPreview(group);
        // The preview's own message list is awaited too, since the activity is started with this
        // preview.
        waitFor("the preview's messages", () -> preview.getMessages().size() == 2);
        AllMediaActivity.start(hub, preview);
        final GridView grid = (GridView) next(hub, AllMediaActivity.class).findViewById(R.id.grid_view);
        // Its next showing downloads again
        final File cached = new File(app.getCacheDir(), "image999");
        // The failed picture still takes one grid cell, and no image999 file may remain in the
        // cache.
        waitFor("the failed download", () -> grid.getChildCount() == 1 && !cached.exists());
    }
}
