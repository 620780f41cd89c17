/*
 * Provides lenient JSON field readers that turn missing or malformed values into fixed defaults
 * instead of throwing. Strings default to "", integers to 0, doubles to 0, booleans to false, and
 * dates to either the epoch or null depending on the case.
 */
package torsara.com.torsara.framework.parsers;

import java.text.ParseException;
import java.util.Date;

import torsara.com.torsara.common.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeParser {
    public String safeParseString(JSONObject jo, String field) throws JSONException {
        String result;
        try {
            result = jo.getString(field);
            // org.json's getString returns the text "null" for a JSON null. That text is treated
            // as absent and becomes "", and so does a real string "null".
            if (result.equals("null")) {
                throw new Exception();
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    public Integer safeParseInt(JSONObject jo, String field) throws JSONException {
        Integer result;
        try {
            // Any failure, such as a missing key or non-numeric text, gives 0, so a 0 cannot be
            // told apart from an absent field.
            result = jo.getInt(field);
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    public Double safeParseDouble(JSONObject jo, String field) throws JSONException {
        Double result;
        try {
            result = jo.getDouble(field);
        } catch (Exception e) {
            result = 0d;
        }

        return result;
    }

    public Boolean safeParseBoolean(JSONObject jo, String field) throws JSONException {
        Boolean result;
        try {
            result = jo.getBoolean(field);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public Date safeParseDate(JSONObject jo, String field) throws JSONException {
        Date result = null;
        // The two date outcomes differ. An absent key gives the epoch, Date(0), while a present
        // value that safeParseAnyTime cannot parse leaves null.
        if (jo.has(field)) {
            String dateStr = jo.getString(field);
            try {
                result = DateUtils.safeParseAnyTime(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            result = new Date(0);
        }

        return result;
    }
    /**
     * The value is read as milliseconds since the epoch, as java.util.Date expects, and an absent
     * key gives null.
     */
    public Date safeParseDateFromTimestamp(JSONObject jo, String field) throws JSONException {
        Date result = null;
        if (jo.has(field)) {
            long datetimeLong = jo.getLong(field);
            result = new Date(datetimeLong);
        }

        return result;
    }
}
