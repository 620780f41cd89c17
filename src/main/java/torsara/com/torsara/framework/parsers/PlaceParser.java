/*
 * Reads a Place from flat place_name, place_address, lat and lng fields of the object it is given.
 */
package torsara.com.torsara.framework.parsers;

import com.google.android.gms.maps.model.LatLng;

import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceParser extends GeneralParser<Place> {
    public static final String NAME = "place_name";
    public static final String ADDRESS = "place_address";
    public static final String LAT = "lat";
    public static final String LNG = "lng";

    @Override
    public Place parseToSingle(JSONObject jo) throws JSONException {
        // A new Place is built every time, with no cache lookup.
        Place result = new Place();

        result.setName(safeParseString(jo, NAME));
        result.setAddress(safeParseString(jo, ADDRESS));
        Double lat = safeParseDouble(jo, LAT);
        Double lng = safeParseDouble(jo, LNG);
        // The coordinate is set only when at least one value is non-zero. For example, lat 0 and
        // lng 12.5 still set a LatLng, while 0 and 0 leave it unset.
        if (lat != 0 || lng != 0) {
            result.setLatLng(new LatLng(lat, lng));
        }

        return result;
    }
}
