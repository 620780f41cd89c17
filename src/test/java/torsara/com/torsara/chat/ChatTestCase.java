package torsara.com.torsara.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.LocalStore;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.framework.serverapi.meeting.ServicePostMeeting;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

/**
 * Dana on the map hub with chat signed in; her contacts Yossi and Maya are server users, whose
 * phones the tests play through QuickBlox.
 */
public abstract class ChatTestCase extends AppTestCase {

    /** Chat (xmpp) ids of the seed users Yossi and Maya. */
    protected static final int YOSSI = 100002, MAYA = 100003;

    protected User dana;
    protected MapNavigationActivity hub;
    protected ActivityController<MapNavigationActivity> hubLife;

    /** Signs Dana in, learns her contacts from the server and opens the hub until chat is in. */
    @Override
    protected ActivityController<MapNavigationActivity> openHub() {
        signInWithContacts();
        hubLife = super.openHub();
        hub = hubLife.get();
        waitFor("chat sign-in", () -> QuickBloxManager.getInstance().isLoggedIn());
        return hubLife;
    }

    protected void signInWithContacts() {
        dana = signIn(DANA);
        syncContacts();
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

    /** What Dana sent to the user, as kept in their dialog's history, oldest first. */
    protected static List<QBChatMessage> sentTo(int user) {
        return LocalStore.messagesOf(LocalStore.dialogOf(DANA_CHAT, user).getDialogId(), user, null);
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
