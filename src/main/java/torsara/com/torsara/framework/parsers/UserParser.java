/*
 * Builds a User from a server JSON object, reusing a cached instance when the inherited lookup
 * returns one, then fills in id, name, picture, XMPP credentials, phone fields and the active
 * flag. For other users with a known normalized number, the server name is then replaced by the
 * display name of a matching phone contact. That contact is queried through the application
 * context's ContentResolver, so the result depends on the device's contacts and on UserManager
 * already holding a current user with a number. GroupParser, MeetingParser and
 * MeetingAttendeeParser call this parser for nested users.
 */
package torsara.com.torsara.framework.parsers;

import android.database.Cursor;
import android.provider.ContactsContract;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends GeneralParser<User> {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String XMPP_USER_ID = "xmpp_user_id";
    public static final String XMPP_USER_NAME = "xmpp_user_name";
    public static final String XMPP_USER_PASSWORD = "xmpp_password";
    public static final String COUNTRY_CODE = "country_code";
    public static final String PHONE = "phone";
    public static final String IS_ACTIVE = "is_active";
    public static final String IMAGE_PATH = "image_path";



    @Override
    public User parseToSingle(JSONObject jo) throws JSONException {
        User result = getObjectFromCache(jo);
        if (result == null) {
            result = new User();
        }

        result.setId(safeParseLong(jo, ID));
        result.setServerName(safeParseString(jo, NAME));
        // The picture URL is assigned only for a present, non-null image_path, so otherwise a
        // reused user keeps its earlier URL.
        if (!jo.isNull(IMAGE_PATH)) {
            result.setPicUrl(jo.getString(IMAGE_PATH));
        }
        // A missing or non-numeric xmpp_user_id reads as 0, like the other numbers.
        result.setXmppId(safeParseInt(jo, XMPP_USER_ID));
        result.setXmppUserName(safeParseString(jo, XMPP_USER_NAME));

        // The password is only overwritten when the key is sent, so payloads without it leave a
        // cached user's password in place.
        if (jo.has(XMPP_USER_PASSWORD)) {
            result.setXmppPassword(safeParseString(jo, XMPP_USER_PASSWORD));
        }

        result.setCountryCode(safeParseString(jo, COUNTRY_CODE));
        result.setPhone(safeParseString(jo, PHONE));
        result.setIsActive(safeParseBoolean(jo, IS_ACTIVE));

        //if user is not current and phone exists in local contacts, set its name from local contacts
        if (!result.isCurrent() &&
                result.getNormalaizedNumber()!=null && !result.getNormalaizedNumber().isEmpty() &&
                UserManager.getInstance().getCurrentUser()!=null &&
                UserManager.getInstance().getCurrentUser().getNormalaizedNumber()!=null &&
                !UserManager.getInstance().getCurrentUser().getNormalaizedNumber().equals(result.getNormalaizedNumber())) {

            // The lookup runs only after the checks above pass: the user is not the current one,
            // the number is non-empty, and it differs from the current user's. The number is
            // passed as a selection argument, and only DISPLAY_NAME is projected.
            String filter = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " = ?";
            String[] filterArgs = new String[]{result.getNormalaizedNumber()};
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            Cursor contactsCursor = TorsaraApplication.getContext().getContentResolver().
                    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, filter, filterArgs, null);
            // Only the first matching contact is used, and an empty display name leaves the server
            // name unchanged.
            if(contactsCursor.moveToFirst()) {
                String name =contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                if (name!=null && !name.isEmpty()) {
                    result.setServerName(name);
                }
            }
            // The cursor is closed whether or not a row matched.
            contactsCursor.close();
        }


        return result;
    }
}
