/*
 * Checks that the chat session follows the hub's lifecycle: logged in once it is set up, logged
 * out after pause and stop, and logged in again on start and resume.
 */
package torsara.com.torsara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.chat.QBChatService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import torsara.com.torsara.ui.activities.MapNavigationActivity;

public class TorsaraApplicationTest extends AppTestCase {

    private static boolean chatOnline() {
        // isInitialized is checked first, so getInstance is reached only once the service exists.
        return QBChatService.isInitialized() && QBChatService.getInstance().isLoggedIn();
    }

    @Test
    public void chatConnectsInTheForegroundAndDisconnectsInTheBackground() {
        // The image loader must already be initialised by the application, before any activity
        // runs.
        assertTrue(ImageLoader.getInstance().isInited());
        signIn(DANA);
        ActivityController<MapNavigationActivity> hub = Robolectric.buildActivity(MapNavigationActivity.class).setup();
        waitFor("the chat", TorsaraApplicationTest::chatOnline);

        hub.pause().stop();
        // The main looper runs a simulated second, so work that stopping posted with a delay can
        // run before the logout is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the chat to close", () -> !chatOnline());

        hub.start().resume();
        waitFor("the chat again", TorsaraApplicationTest::chatOnline);
    }
}
