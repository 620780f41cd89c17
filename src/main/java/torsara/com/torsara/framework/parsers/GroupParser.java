/*
 * Maps a group JSON object onto a MeetGroup, reusing a cached instance when one is found. It
 * delegates the optional creator and users entries to UserParser.
 */
package torsara.com.torsara.framework.parsers;

import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupParser extends GeneralParser<MeetGroup> {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PIC_URL = "image_path";
    public static final String MEMBERS = "users";
    public static final String CREATOR = "creator";
    public static final String CREATION_DATE = "created_at";

    @Override
    public MeetGroup parseToSingle(JSONObject jo) throws JSONException {
        MeetGroup result = getObjectFromCache(jo);
        if (result == null) {
            result = new MeetGroup();
        }

        result.setId(safeParseLong(jo, ID));
        result.setName(safeParseString(jo, NAME));
        // isNull is true for both a missing key and JSON null, so in either case the picture URL
        // keeps whatever value the reused object already had.
        if (!jo.isNull(PIC_URL)) {
            result.setPicUrl(jo.getString(PIC_URL));
        }

        if (jo.has(CREATOR)) {
            JSONObject joUser = jo.getJSONObject(CREATOR);
            result.setCreator(new UserParser().parseToSingle(joUser));
        }

        // Each element of the users array becomes a User through UserParser.parseToList.
        if (jo.has(MEMBERS)) {
            JSONArray jaMembers = jo.getJSONArray(MEMBERS);
            result.setMembers(new UserParser().parseToList(jaMembers));
        }

        // The date is set only when the key exists with a non-null value; otherwise a cached group
        // keeps its earlier creation date.
        if (jo.has(CREATION_DATE) && !jo.isNull(CREATION_DATE)) {
            result.setCreationDate(safeParseDate(jo, CREATION_DATE));
        }

        return result;
    }
}
