/*
 * Writes debug logs through android.util.Log and replaces a null message with the text "null".
 */
package torsara.com.torsara.common.utils;

import android.util.Log;

/**
 * The app's log wrapper.
 */
public class RLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
