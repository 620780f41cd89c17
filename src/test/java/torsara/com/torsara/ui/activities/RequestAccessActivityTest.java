/*
 * Checks the phone entry screen: digits typed on its number pad or set in its field, a country
 * picked from the country list, and the refusal of empty or short numbers. A valid number makes
 * the server send a code, and the screen finishes after opening the code screen with the number
 * formatted for display.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import torsara.com.torsara.R;

public class RequestAccessActivityTest extends ScreenTestCase {

    @Test
    public void aTypedNumberGetsACodeAndOpensTheCodeScreen() {
        RequestAccessActivity screen = Robolectric.buildActivity(RequestAccessActivity.class).setup().get();
        // tapKeys presses one numpad key per digit, so the field must show exactly these nine
        // digits.
        tapKeys(screen, "502345678");
        assertEquals("502345678", ((EditText) screen.findViewById(R.id.edit_request_access_phone_number)).getText().toString());

        // The screen finishes once the code request has been answered, so the test waits on that.
        waitFor("the code screen", screen::isFinishing);
        // With the default +972 code, 502345678 is shown as +972 50-234-5678.
        assertEquals("+972 50-234-5678", nextScreen(screen, VerifyPhoneCodeActivity.class)
                .getStringExtra(VerifyPhoneCodeActivity.PHONE_NUMBER));
        // The server recorded a code for this number.
        assertNotNull(server.lastCode(DANA));
    }

    @Test
    public void aStarOrHashFromThePhoneKeyboardIsDropped() {
        RequestAccessActivity screen = Robolectric.buildActivity(RequestAccessActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_request_access_phone_number)).setText("*50234567#8");
        screen.findViewById(R.id.btn_request_access_next).performClick();
        waitFor("the code screen", screen::isFinishing);
        // "*50234567#8" loses its star and hash, leaving 502345678, formatted as in the typed
        // case.
        assertEquals("+972 50-234-5678", nextScreen(screen, VerifyPhoneCodeActivity.class)
                .getStringExtra(VerifyPhoneCodeActivity.PHONE_NUMBER));
    }

    @Test
    public void theCountryListSetsTheCountryCode() {
        RequestAccessActivity screen = Robolectric.buildActivity(RequestAccessActivity.class).setup().get();
        screen.findViewById(R.id.current_country_layout).performClick();
        // The country list is started for a result with request code 921 and is built from that
        // same intent.
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class,
                startedForResult(screen, 921).intent).setup().get();
        ListView list = countries.findViewById(R.id.country_list);
        int uk = 0;
        // Items read as "name +code"; the loop stops at the first one that matches.
        while (!list.getAdapter().getItem(uk).toString().equals("United Kingdom +44")) {
            uk++;
        }
        shadowOf(list).performItemClick(uk);
        assertEquals(true, countries.isFinishing());
        // The finished list's result is handed back by hand with the same request code.
        screen.onActivityResult(921, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("United Kingdom", ((TextView) screen.findViewById(R.id.country_name_text_view)).getText().toString());
        assertEquals("+44", ((TextView) screen.findViewById(R.id.country_code_text_view)).getText().toString());

        tapKeys(screen, "7400123456");
        screen.findViewById(R.id.btn_request_access_next).performClick();
        waitFor("the code screen", screen::isFinishing);
        // The number 7400123456 takes UK grouping after +44.
        assertEquals("+44 7400 123456", nextScreen(screen, VerifyPhoneCodeActivity.class)
                .getStringExtra(VerifyPhoneCodeActivity.PHONE_NUMBER));
    }

    @Test
    public void anEmptyOrInvalidNumberIsRefused() {
        RequestAccessActivity screen = Robolectric.buildActivity(RequestAccessActivity.class).setup().get();
        screen.findViewById(R.id.btn_request_access_next).performClick();
        // With nothing typed the refusal toast appears.
        assertEquals("Please check your number", ShadowToast.getTextOfLatestToast());

        tapKeys(screen, "12345");
        // Clearing toasts first means the next assertion sees a toast from this tap, not the
        // earlier one.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_request_access_next).performClick();
        assertEquals("Please check your number", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // No screen was opened for the refused number.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
