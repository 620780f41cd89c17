/*
 * Launches the splash screen as the launcher would, in four states: signed in with server data
 * waiting, signed in with a failing meetings request, without an account, and with location
 * switched off. Signed in, it refreshes the user, contacts, groups and meetings and opens the map
 * hub; without an account it opens phone entry and asks about contacts only on the first launch.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.ui.dialog.ContactListDialog;
import torsara.com.torsara.ui.dialog.LocationDialog;

public class SplashActivityTest extends ScreenTestCase {

    private ActivityController<SplashActivity> launch() {
        // The intent the launcher uses for this app's package.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void signedInItRefreshesMeContactsGroupsAndMeetingsThenOpensTheHub() throws Exception {
        // Yossi invites Dana before she signs in, so the refresh has a meeting to fetch.
        long meeting = inviteFrom(YOSSI, "Coffee", DANA, "2099-01-01");
        // Yossi's group with Dana and Maya: its creator and a member are in Dana's contacts
        post(login(YOSSI).getString("in_app_token"), "/groups", "name", "Hikers", "csv_phones", DANA + "," + MAYA);
        signIn(DANA);
        SplashActivity splash = launch().get();
        // Accepts the first dialog shown so the launch can go on.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        waitFor("the hub", splash::isFinishing);
        nextScreen(splash, MapNavigationActivity.class);
        // The meeting is stored by the time the hub opens, while contacts and groups are waited
        // for below.
        assertTrue(hasMeeting(meeting));
        waitFor("the contacts", () -> contactUser("Yossi") != null);
        waitFor("the group", () -> ORM.getAll(MeetGroup.class) != null);
        waitFor("Yossi and Maya among contacts on the app", () -> onApp(YOSSI) && onApp(MAYA));
    }

    @Test
    public void aFailedMeetingsRequestStillOpensTheHub() {
        // signIn gives the signed-in user; only the meetings request for that id fails, and the
        // hub must still open.
        meetingsFailFor(signIn(DANA).getId(), () -> {
            SplashActivity splash = launch().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
            waitFor("the hub", splash::isFinishing);
            nextScreen(splash, MapNavigationActivity.class);
        });
    }

    @Test
    public void withoutAnAccountItOpensPhoneEntryAndAsksAboutContactsOnce() {
        // A fresh process: no account kept from an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        // The first launch without an account shows the contacts question.
        SplashActivity splash = launch().get();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof ContactListDialog && question.isShowing());
        question.findViewById(R.id.ok_btn).performClick();
        waitFor("phone entry", splash::isFinishing);
        nextScreen(splash, RequestAccessActivity.class);

        // Clearing dialogs means a null latest dialog shows the second launch asked nothing.
        ShadowDialog.reset();
        splash = launch().get();
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // The second launch goes straight to phone entry without the question.
        assertTrue(splash.isFinishing());
        nextScreen(splash, RequestAccessActivity.class);
    }

    @Test
    public void withLocationOffItAsksAndGoesOnOnceItIsOn() {
        signIn(DANA);
        ShadowDialog.reset();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are off, so location counts as off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<SplashActivity> controller = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Dialog question = dialog(LocationDialog.class);
        assertTrue(question.isShowing());
        // The splash stays on the location dialog instead of moving on.
        assertFalse(controller.get().isFinishing());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming makes the screen check the providers again.
        controller.pause().resume();
        waitFor("the hub", controller.get()::isFinishing);
        // Once location is on, the question is dismissed and the hub opens.
        assertFalse(question.isShowing());
        nextScreen(controller.get(), MapNavigationActivity.class);
    }
}
