package torsara.com.torsara.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.framework.serverapi.meeting.ServicePostMeeting;
import torsara.com.torsara.framework.serverapi.user.ContactsGetAll;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

/**
 * Dana on the map hub with chat signed in; her contacts Yossi and Maya are server users, whose
 * phones the tests play through QuickBlox.
 */
public abstract class ChatTestCase extends AppTestCase {

    /** Chat (xmpp) ids of the seed users Dana, Yossi and Maya. */
    protected static final int DANA_CHAT = 100001, YOSSI = 100002, MAYA = 100003;

    protected User dana;
    protected MapNavigationActivity hub;
    protected ActivityController<MapNavigationActivity> hubLife;

    /** Signs Dana in, learns her contacts from the server and opens the hub until chat is in. */
    protected void openHub() {
        signInWithContacts();
        hubLife = Robolectric.buildActivity(MapNavigationActivity.class).setup();
        hub = hubLife.get();
        waitFor("chat sign-in", () -> QuickBloxManager.getInstance().isLoggedIn());
    }

    protected void signInWithContacts() {
        dana = signIn(DANA);
        final boolean[] done = new boolean[1];
        HashMap<String, Long> phones = new HashMap<>();
        phones.put("+972522345678", 1L);
        phones.put("+972544567890", 2L);
        new ContactsGetAll(app).getAll(phones, new Action() {
            @Override
            public void execute() {
                done[0] = true;
            }
        }, null);
        waitFor("the contacts", () -> done[0]);
    }

    protected static User user(int chatId) {
        return (User) ORM.getByField(User.class, "xmppId", (long) chatId);
    }

    /** Dana's group with Yossi and Maya, made through the app's own request. */
    protected MeetGroup newGroup(String name) {
        MeetGroup group = new MeetGroup();
        group.setName(name);
        group.setMembers(new ArrayList<>(Arrays.asList(user(YOSSI), user(MAYA))));
        final MeetGroup[] made = new MeetGroup[1];
        new GroupPost(app).create(group, null, new TAction<MeetGroup>() {
            @Override
            public void execute(MeetGroup g) {
                made[0] = g;
            }
        }, null);
        waitFor("the group", () -> made[0] != null);
        return made[0];
    }

    /** The group's meeting, minutes from now, made through the app's own request. */
    protected void newMeeting(MeetGroup group, String title, int minutes) {
        Meeting meeting = new Meeting();
        meeting.setTitle(title);
        meeting.setTime(new Date(System.currentTimeMillis() + minutes * 60000L));
        meeting.setIsQuickExpose(false);
        meeting.setGroup(group);
        final boolean[] made = new boolean[1];
        new ServicePostMeeting(app).createNormal(meeting, new TAction<Meeting>() {
            @Override
            public void execute(Meeting m) {
                made[0] = true;
            }
        }, null);
        waitFor("the meeting " + title, () -> made[0]);
    }

    protected void sendAs(int from, String text, Long groupId) {
        sendAs(from, text, groupId, null);
    }

    /**
     * The user's phone sends the text to Dana (with the group's id for a group message; with a
     * picture it uploads first), then Dana's phone, if signed in to chat, is back in charge of the
     * chat service.
     */
    protected void sendAs(int from, String text, Long groupId, File picture) {
        QBUser other = new QBUser(from);
        other.setLogin("user" + from);
        other.setPassword("pw" + from);
        if (!QBChatService.isInitialized()) {
            QBChatService.init(app);
        }
        QBChatService.getInstance().login(other, new QBEntityCallbackImpl<QBUser>());
        QBPrivateChatManager manager = QBChatService.getInstance().getPrivateChatManager();
        QBPrivateChat chat = manager.getChat(DANA_CHAT);
        if (chat == null) {
            chat = manager.createChat(DANA_CHAT, null);
        }
        QBChatMessage message = new QBChatMessage();
        message.setBody(text);
        message.setProperty("save_to_history", "1");
        if (groupId != null) {
            message.setProperty("group_id", "" + groupId);
        }
        if (picture != null) {
            final QBFile[] uploaded = new QBFile[1];
            QBContent.uploadFileTask(picture, true, null, new QBEntityCallbackImpl<QBFile>() {
                @Override
                public void onSuccess(QBFile file, Bundle params) {
                    uploaded[0] = file;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            QBAttachment attachment = new QBAttachment("image");
            attachment.setId("" + uploaded[0].getId());
            message.addAttachment(attachment);
        }
        chat.sendMessage(message);
        if (QuickBloxManager.getInstance().isLoggedIn()) {
            QBChatService.getInstance().login(QuickBloxManager.getInstance().getCurrentQBUser(), new QBEntityCallbackImpl<QBUser>());
        }
    }

    /** A picture file, as a phone's gallery holds it. */
    protected File picture(String name, int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What Dana sent to the user, as kept in their dialog's history, oldest first. */
    protected static List<QBChatMessage> sentTo(int user) {
        return LocalStore.messagesOf(LocalStore.dialogOf(DANA_CHAT, user).getDialogId(), user, null);
    }

    /** The activity the last one started, created the way Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts the view shows. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
