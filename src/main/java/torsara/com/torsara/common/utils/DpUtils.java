/*
 * Converts dp values to pixels through the context's display metrics, giving 0 when the context or
 * its resources are null.
 */
package torsara.com.torsara.common.utils;

import android.content.Context;
import android.util.TypedValue;

public class DpUtils {

    public static int getPixelsFromDP(final Context context, int value) {
        // The float result is truncated, e.g. 4.5 px becomes 4.
        return (int) getPixelsFromDP(context, (float) value);
    }
    public static float getPixelsFromDP(final Context context, float value) {
        if(context!=null && context.getResources()!=null){
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  value, context.getResources().getDisplayMetrics());
        } else {
            return 0f;
        }
    }
}
