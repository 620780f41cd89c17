// Stand-in for Crashlytics (not served here): a crash reporter; starting it does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
