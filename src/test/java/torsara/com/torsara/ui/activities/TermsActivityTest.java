/*
 * Checks the terms screen: opened from the menu it shows a progress dialog until its content
 * loads, and without a user in memory it finishes and relaunches the splash screen.
 */
package torsara.com.torsara.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class TermsActivityTest extends ScreenTestCase {

    @Test
    public void theMenuOpensTheTermsWhichCloseTheirProgressOnceLoaded() {
        signIn(DANA);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.terms_btn).performClick();
        // Built from the intent the menu started, and only created.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, nextScreen(menu, TermsActivity.class)).create().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DefaultPB && progress.isShowing());

        // The progress closes once the terms have loaded, and the screen stays open.
        waitFor("the terms to load", () -> !progress.isShowing());
        assertFalse(terms.isFinishing());
    }

    @Test
    public void withoutAUserInMemoryItRelaunchesTheApp() {
        // As when Android restarts the process on this screen.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // With no user the screen finishes during setup and starts the splash screen.
        assertTrue(terms.isFinishing());
        nextScreen(terms, SplashActivity.class);
    }
}
