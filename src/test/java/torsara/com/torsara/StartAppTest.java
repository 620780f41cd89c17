/*
 * Checks that a first launch shows the app name, with the contacts question as the topmost text,
 * and that a screenshot larger than 100x100 is written.
 */
package torsara.com.torsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestCase {

    @Test
    public void firstLaunchShowsTheContactsQuestionOnTheSplash() throws Exception {
        // The old screenshot is deleted so the decoded file can only come from this launch.
        StartApp.SCREENSHOT.delete();
        List<String> texts = StartApp.launch(app);

        assertTrue(texts.toString(), texts.contains(app.getString(R.string.app_name)));
        // Texts come top window last, so the final entry is the dialog's.
        assertEquals(app.getString(R.string.dialog_contact_list_allow), texts.get(texts.size() - 1));
        Bitmap png = BitmapFactory.decodeFile(StartApp.SCREENSHOT.getPath());
        assertTrue(png.getWidth() > 100 && png.getHeight() > 100);
    }
}
