/*
 * Builds a Meeting from JSON, reusing a cached instance when found, and composes the other
 * parsers. UserParser handles the creator, MeetingAttendeeParser the attendees, PlaceParser the
 * location, and GroupParser the optional group. A meeting whose time cannot be read yields null,
 * so callers must handle that.
 */
package torsara.com.torsara.framework.parsers;

import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingParser extends GeneralParser<Meeting> {
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String TIME = "time_scheduled";
    public static final String CREATOR = "creator";
    public static final String ATTENDEES = "attendees";
    public static final String GROUP = "group";

    public static final String PHOTO_URL = "image_path";
    public static final String IS_QUICK_EXPOSE = "is_quick_expose";

    @Override
    public Meeting parseToSingle(JSONObject jo) throws JSONException {
        Meeting result = getObjectFromCache(jo);
        if (result == null) {
            result = new Meeting();
        }

        result.setId(safeParseLong(jo, ID));
        result.setTitle(safeParseString(jo, TITLE));
        result.setTime(safeParseDate(jo, TIME));
        // Returning null here drops the meeting, but a reused cached instance has already had its
        // id and title overwritten.
        if (result.getTime() == null) {
            return null;
        }
        if (jo.has(CREATOR)) {
            JSONObject joCreator = jo.getJSONObject(CREATOR);
            result.setCreator(new UserParser().parseToSingle(joCreator));
        }
        if (jo.has(ATTENDEES)) {
            JSONArray jaAttendees = jo.getJSONArray(ATTENDEES);
            result.setAttendees(new MeetingAttendeeParser().parseToList(jaAttendees));
        }
        result.setIsQuickExpose(safeParseBoolean(jo, IS_QUICK_EXPOSE));

        // Quick-expose meetings skip the photo and the place. Otherwise PlaceParser reads
        // place_name, place_address, lat and lng directly from this meeting object, not from a
        // nested one.
        if (!result.getIsQuickExpose()) {
            result.setPhotoUrl(safeParseString(jo, PHOTO_URL));
            result.setLocationPlace(new PlaceParser().parseToSingle(jo));
        }
        // A missing group key makes getJSONObject throw. The empty catch absorbs that, along with
        // any failure inside GroupParser, so the group simply stays unset.
        try {
            JSONObject joGroup = jo.getJSONObject(GROUP);
            if (joGroup != null) {
                result.setGroup(new GroupParser().parseToSingle(joGroup));
            }
        } catch (Exception e) {
        }

        return result;
    }
}
