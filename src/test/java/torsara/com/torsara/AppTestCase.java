package torsara.com.torsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.ContactsManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.auth.ApiRequestAccess;
import torsara.com.torsara.framework.serverapi.user.ContactsGetAll;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.stub.device.Device;
import torsara.stub.server.StubServer;

/**
 * Runs the app under Robolectric against the replacement server, on a phone set up by
 * {@link Device#phone}. Each test class gets a fresh JVM (see the pom), so the server is started
 * once per class and the app's statics start clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Seed users of the replacement server. */
    public static final String DANA = "+972502345678", YOSSI = "+972522345678", MAYA = "+972544567890";
    /** Dana's chat (xmpp) id. */
    protected static final int DANA_CHAT = 100001;

    protected static StubServer server;

    protected Application app;
    protected Device device;

    @BeforeClass
    public static void startServer() throws Exception {
        // Test runs from other checkouts on this machine may hold the port for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubServer().start();
            } catch (java.net.BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        device = Device.phone(app);
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads work.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Signs in through the app's own requests, with the code the server "sent".
     */
    protected User signIn(String phone) {
        final boolean[] done = new boolean[1];
        final String[] error = new String[1];
        final ApiRequestAccess api = new ApiRequestAccess(app);
        final TAction<String> onFail = new TAction<String>() {
            @Override
            public void execute(String s) {
                error[0] = s;
            }
        };
        api.request(phone, new Action() {
            @Override
            public void execute() {
                api.login(phone, server.lastCode(phone), new Action() {
                    @Override
                    public void execute() {
                        done[0] = true;
                    }
                }, onFail);
            }
        }, onFail);
        waitFor("sign-in of " + phone, () -> done[0] || error[0] != null);
        if (error[0] != null) {
            fail("sign-in failed: " + error[0]);
        }
        return UserManager.getInstance().getCurrentUser();
    }

    /** The splash's contacts sync: the server tells which of the phone's contacts use the app. */
    protected void syncContacts() {
        HashMap<String, Long> phones = new HashMap<>();
        phones.put(YOSSI, 1L);
        phones.put(MAYA, 2L);
        phones.put("+12025550143", 3L);
        phones.put("+972529876543", 4L);
        boolean[] done = new boolean[1];
        new ContactsGetAll(app).getAll(phones, () -> done[0] = true, s -> done[0] = true);
        waitFor("the contacts sync", () -> done[0]);
        ContactsManager.refreshAllContacts();
    }

    /** True when the contacts list shows the phone's contact with this number as a user of the app. */
    protected static boolean onApp(String phone) {
        ContactsManager.refreshAllContacts();
        for (User contact : ContactsManager.getAllContacts()) {
            if (contact.getId() != 0 && phone.equals("+" + contact.getCountryCode() + contact.getPhone())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the map hub as the app does after sign-in; the phone then reports its fix. */
    protected ActivityController<MapNavigationActivity> openHub() {
        ActivityController<MapNavigationActivity> controller = Robolectric.buildActivity(MapNavigationActivity.class,
                new Intent(app, MapNavigationActivity.class)).setup();
        device.location(32.0853, 34.7818);
        return controller;
    }

    /** Builds and shows the activity the intent names, as Android starts it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> open(Intent intent) {
        assertNotNull("an activity was started", intent);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            waitFor("the screen to settle", () -> true);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen the app started last from this one, which must be of the expected class. */
    protected static Intent nextScreen(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen the app started last from this one, of this class, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return AppTestCase.<T>open(nextScreen(from, type)).get();
    }

    /** Waits for a dialog of this type to show, and gives the one shown last. */
    protected static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /** The showing dialog of this type shown last, or null. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    /** A plain photo (PNG by its name, else JPEG), as a camera or the gallery leaves it. */
    protected static File writePhoto(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Signs a seed user in on the server, as that user's own phone would, and gives the user with
     * its in_app_token.
     */
    protected static JSONObject login(String phone) throws Exception {
        post(null, "/request_access", "phone", phone);
        return new JSONObject(post(null, "/login", "phone", phone, "phone_code", server.lastCode(phone)));
    }

    /**
     * POSTs the form made of the name/value pairs (GETs without any) to the replacement server, as
     * the user with this token on another phone would, and gives the reply's body.
     */
    protected static String post(String token, String path, Object... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StubServer.DEFAULT_PORT + path).openConnection();
        c.setRequestMethod(pairs.length == 0 && !path.startsWith("/request") ? "GET" : "POST");
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (c.getRequestMethod().equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The attendee of the user with this id in a meeting as the server holds it. */
    protected static JSONObject attendee(long meetingId, long userId) {
        try {
            JSONArray attendees = new JSONObject(post(null, "/meetings/" + meetingId)).getJSONArray("attendees");
            for (int i = 0; i < attendees.length(); i++) {
                if (attendees.getJSONObject(i).getJSONObject("user").getLong("id") == userId) {
                    return attendees.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no attendee " + userId);
    }

    protected QBPrivateChat sendAs(int from, String text, Long groupId) {
        return sendAs(from, text, groupId, null);
    }

    /**
     * The user's phone sends the text to Dana (with the group's id for a group message; with a
     * picture it uploads first; with no text it sends nothing), then Dana's phone, if signed in to
     * chat, is back in charge of the chat service. Gives the user's chat with Dana.
     */
    protected QBPrivateChat sendAs(int from, String text, Long groupId, File picture) {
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
        if (text != null) {
            chat.sendMessage(message);
        }
        if (QuickBloxManager.getInstance().isLoggedIn()) {
            QBChatService.getInstance().login(QuickBloxManager.getInstance().getCurrentQBUser(), new QBEntityCallbackImpl<QBUser>());
        }
        return chat;
    }
}
