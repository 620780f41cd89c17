/*
 * Drives the quit dialog from the map hub's Back: it greets the user and counts active meetings;
 * Stay closes it and leaves the hub, and Quit finishes the hub, stops location updates and calls
 * System.exit(0). A SecurityManager traps that exit so the JVM keeps running and the status can be
 * checked.
 */
package torsara.com.torsara.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import torsara.com.torsara.AppTestCase;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.MapNavigationActivity;

public class QuitAppDialogTest extends AppTestCase {

    /** Stops System.exit, which would end the test JVM, and keeps the status it was given. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs, so a quit that never exits fails the status assertion.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing is what stops the exit; the exception comes out of the click or the looper
            // idle and is caught in the test.
            throw new SecurityException("exit " + status);
        }

        /**
         * Allows every other check, so only the exit is intercepted.
         */
        @Override
        public void checkPermission(Permission permission) {
        }
    }

    private static String text(QuitAppDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("removal")
    public void backOnTheMapAsksStayKeepsTheAppQuitEndsIt() throws Exception {
        User dana = signIn(DANA);
        MapNavigationActivity hub = Robolectric.buildActivity(MapNavigationActivity.class).setup().get();
        hub.findViewById(R.id.map_tutorial_layout).performClick();
        hub.onBackPressed();
        QuitAppDialog dialog = (QuitAppDialog) ShadowDialog.getLatestDialog();
        // The header joins the greeting string, the user's name and a comma.
        assertEquals(app.getString(R.string.generic_text_hey) + "Dana Levi,", text(dialog, R.id.header1));
        assertEquals(app.getString(R.string.generic_text_no_active_meetings), text(dialog, R.id.meets_status));

        dialog.findViewById(R.id.stay_btn).performClick();
        // Running the main looper lets the dismiss take effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(hub.isFinishing());

        // Two meetings start; the next Back counts them
        String yossi = login(YOSSI).getString("in_app_token");
        // Yossi starts two meetings with Dana listed by user id, then the hub refreshes so the
        // next Back sees both.
        post(yossi, "/meetings", "title", "Coffee", "csv_users", dana.getId(), "lat", 32.0753, "lng", 34.7749);
        post(yossi, "/meetings", "title", "Lunch", "csv_users", dana.getId(), "lat", 32.0714, "lng", 34.7868);
        hub.refreshMeetings();
        waitFor("the meetings", () -> MeetingManager.INSTANCE.getCurrentActiveMeets().size() == 2);
        hub.onBackPressed();
        dialog = showing(QuitAppDialog.class);
        // The count is put before the active meetings text: "2" here.
        assertEquals("2" + app.getString(R.string.generic_text_active_meetings), text(dialog, R.id.meets_status));
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            dialog.findViewById(R.id.quit_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            // System.exit(0), trapped.
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(hub.isFinishing());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After quitting, LocManager no longer listens for location updates.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(LocManager.getInstance()));
    }
}
