/*
 * Holds two static hooks taking a TextView, which the fontable view constructors call once each.
 */
package torsara.com.torsara.ui.custom_views.fontableviews.abs;

import android.widget.TextView;

public class CustomFontGenerator {

    public static void setDefaultFont(TextView textView) {
    }

    public static void setDefaultBoldFont(TextView textView) {
    }
}
