/*
 * Checks the code screen that phone entry opens: the right code signs in, stores the token, syncs
 * meetings, contacts and groups and opens profile creation, even when the meetings request fails;
 * a wrong code shows an error toast, resend asks the server for a new code, and both back paths
 * return to phone entry. codeScreen asks the server for a code before building the screen, so
 * server.lastCode can read it.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.db.ORM;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.MeetGroup;

public class VerifyPhoneCodeActivityTest extends ScreenTestCase {

    /** The code screen as the phone entry opens it, after the server sent the code. */
    private VerifyPhoneCodeActivity codeScreen(String phone, String shown) throws Exception {
        // Asking for access without a token makes the server issue a code for this phone.
        post(null, "/request_access", "phone", phone);
        // The screen gets only the number as shown to the user.
        return Robolectric.buildActivity(VerifyPhoneCodeActivity.class, new Intent(app, VerifyPhoneCodeActivity.class)
                .putExtra(VerifyPhoneCodeActivity.PHONE_NUMBER, shown)).setup().get();
    }

    private static String box(VerifyPhoneCodeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theRightCodeSignsInSyncsAndOpensTheProfile() throws Exception {
        long meeting = inviteFrom(YOSSI, "Coffee", DANA, "2099-01-01");
        post(login(MAYA).getString("in_app_token"), "/groups", "name", "Book club", "csv_phones", DANA);
        VerifyPhoneCodeActivity screen = codeScreen(DANA, "+972 50-234-5678");
        assertEquals("+972 50-234-5678", box(screen, R.id.current_number));
        String code = server.lastCode(DANA);
        // Each digit of the code is one numpad press.
        tapKeys(screen, code);
        // The three boxes hold one digit each: for a code "482" both sides read "4|8|2".
        assertEquals(String.join("|", code.split("")), box(screen, R.id.text_code_1) + "|"
                + box(screen, R.id.text_code_2) + "|" + box(screen, R.id.text_code_3));

        // The full code is sent without any submit tap, and the screen finishes once signed in.
        waitFor("the profile screen", screen::isFinishing);
        nextScreen(screen, CreateProfileActivity.class);
        assertEquals("Dana Levi", UserManager.getInstance().getCurrentUser().getServerName());
        // The session token is kept in the default shared preferences.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("in_app_token", null));
        assertTrue(hasMeeting(meeting));
        // Contacts and groups may land after the profile screen opens, so they are waited for.
        waitFor("contacts and groups", () -> contactUser("Yossi") != null && ORM.getAll(MeetGroup.class) != null);
    }

    @Test
    public void aFailedMeetingsRequestStillOpensTheProfile() throws Exception {
        // Maya's user id names the meetings path that is made to fail.
        long maya = login(MAYA).getLong("id");
        final VerifyPhoneCodeActivity screen = codeScreen(MAYA, "+972 54-456-7890");
        // Only the code entry runs with the failing meetings path, and the profile must still
        // open.
        meetingsFailFor(maya, () -> {
            tapKeys(screen, server.lastCode(MAYA));
            waitFor("the profile screen", screen::isFinishing);
        });
        nextScreen(screen, CreateProfileActivity.class);
    }

    @Test
    public void aWrongCodeShowsTheError() throws Exception {
        VerifyPhoneCodeActivity screen = codeScreen(DANA, "+972 50-234-5678");
        // Any code other than the real one will do: "000", or "111" when "000" is the real code.
        tapKeys(screen, server.lastCode(DANA).equals("000") ? "111" : "000");
        waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        // The toast text is the generic error body string.
        assertEquals(app.getString(R.string.dialog_error_body), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resendAsksForANewCode() throws Exception {
        VerifyPhoneCodeActivity screen = codeScreen(MAYA, "+972 54-456-7890");
        String first = server.lastCode(MAYA);
        // A new code may by chance equal the old one: a few tries.
        for (int i = 0; i < 5 && server.lastCode(MAYA).equals(first); i++) {
            // Clearing the toast lets each try wait for its own resend message.
            ShadowToast.reset();
            screen.findViewById(R.id.retry_btn).performClick();
            waitFor("the resend", () -> ShadowToast.getLatestToast() != null);
            assertEquals("The code will be resend to your number", ShadowToast.getTextOfLatestToast());
        }
        assertNotEquals(first, server.lastCode(MAYA));
    }

    @Test
    public void backReturnsToPhoneEntry() throws Exception {
        VerifyPhoneCodeActivity screen = codeScreen(DANA, "+972 50-234-5678");
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // The back button opens phone entry again rather than only closing.
        nextScreen(screen, RequestAccessActivity.class);

        screen = codeScreen(DANA, "+972 50-234-5678");
        // The system back does the same as the back button.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        nextScreen(screen, RequestAccessActivity.class);
    }
}
