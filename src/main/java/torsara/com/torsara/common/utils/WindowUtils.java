/*
 * Reads the default display's size, in pixels, into a new Point through the activity's window
 * manager.
 */
package torsara.com.torsara.common.utils;

import android.app.Activity;
import android.graphics.Point;

public class WindowUtils {

    /**
     * The display size in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
