/*
 * Maps one meeting attendee JSON object onto a MeetingAttendee, reusing a cached instance when
 * found. The nested user goes through UserParser, and the remaining fields go through the
 * inherited safe* readers.
 */
package torsara.com.torsara.framework.parsers;

import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingAttendeeParser extends GeneralParser<MeetingAttendee> {
    public static final String ID = "id";
    public static final String USER = "user";
    public static final String ATTENDING_STATUS = "status";
    public static final String ARRIVAL_METHOD = "transport_type";
    public static final String ETA_INTERVAL = "eta";
    public static final String ATTENDEE_LAT = "lat";
    public static final String ATTENDEE_LNG = "lng";
    public static final String SHOW_ON_MAP_STATUS = "is_visible";

    @Override
    public MeetingAttendee parseToSingle(JSONObject jo) throws JSONException {
        MeetingAttendee result = getObjectFromCache(jo);
        if (result == null) {
            result = new MeetingAttendee();
        }

        result.setId(safeParseLong(jo, ID));
        // The user object is optional. Without it, the attendee keeps any user already on the
        // reused instance.
        if(jo.has(USER)) {
            JSONObject joUser = jo.getJSONObject(USER);
            result.setUser(new UserParser().parseToSingle(joUser));
        }

        // Attendance status and transport type are stored as raw integers from the payload, with
        // no mapping here.
        result.setAttendingStatus(safeParseInt(jo, ATTENDING_STATUS));
        result.setArrivalMethod(safeParseInt(jo, ARRIVAL_METHOD));
        // eta is read as a date string, not as a duration.
        result.setEtaInterval(safeParseDate(jo, ETA_INTERVAL));
        result.setAttendeeLat(safeParseDouble(jo, ATTENDEE_LAT));
        result.setAttendeeLng(safeParseDouble(jo, ATTENDEE_LNG));
        // is_visible decides whether the attendee is shown on the map.
        result.setShowOnMapStatus(safeParseBoolean(jo, SHOW_ON_MAP_STATUS));

        return result;
    }
}
