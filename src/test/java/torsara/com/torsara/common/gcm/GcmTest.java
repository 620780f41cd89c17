package torsara.com.torsara.common.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.activities.ScreenTestCase;
import torsara.com.torsara.ui.activities.SplashActivity;

public class GcmTest extends ScreenTestCase {

    @Test
    public void theLaunchRegistersAndSendsTheDeviceToken() {
        signIn(DANA);
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        waitFor("the token on the server", () -> server.deviceToken(DANA) != null);
        assertEquals(UserManager.getInstance().getDeviceToken(), server.deviceToken(DANA));
        assertEquals(server.deviceToken(DANA),
                PreferenceManager.getDefaultSharedPreferences(app).getString("device_app_token", null));
    }

    @Test
    public void aPushRefreshesMeetingsAndPostsANotificationThatOpensTheApp() throws Exception {
        signIn(DANA);
        Robolectric.buildActivity(MapNavigationActivity.class).setup();
        Thread.sleep(1000); // the hub's own refresh of meetings lands first
        waitFor("the hub", () -> true);
        // A day long past: the refresh opens no request dialog over the hub.
        long meeting = inviteFrom(YOSSI, "Coffee", DANA, "2000-01-01");
        assertFalse(hasMeeting(meeting));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(Config.MESSAGE_KEY, "Yossi invited you to Coffee"));
        waitFor("the push", () -> true);
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildService(GCMNotificationIntentService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Yossi invited you to Coffee", shadowOf(notification).getContentText());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        waitFor("the meetings", () -> hasMeeting(meeting));
    }
}
