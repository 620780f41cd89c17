/*
 * Reads the default locale's language code, logging it each time, and builds a Locale holding only
 * that language, with no country.
 */
package torsara.com.torsara.common.utils;

import android.util.Log;

import java.util.Locale;

public class LocaleUtil {


    Locale loc;

    public static String getLocString(){
        Log.d("MYCHECK", Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage();
    }

    public static Locale getLocale() {
        Log.d("MYCHECK2", getLocString());
        return (new Locale(getLocString()));
    }

}
