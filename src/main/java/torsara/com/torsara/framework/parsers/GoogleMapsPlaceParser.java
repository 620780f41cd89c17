/*
 * Builds a Place from a geocoding-style JSON result, taking the instance from the inherited cache
 * lookup keyed on a hash of place_id.
 */
package torsara.com.torsara.framework.parsers;

import com.google.android.gms.maps.model.LatLng;

import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapsPlaceParser extends GeneralParser<Place> {
    private static final String PLACE_ID = "place_id";
    /**
     * This holds the same key as PLACE_ADDRESS, so the name and the address of the resulting Place
     * are the same formatted_address text.
     */
    private static final String PLACE_NAME = "formatted_address";
    private static final String PLACE_ADDRESS = "formatted_address";
    private static final String PLACE_LAT_LNG_JO = "geometry";
    private static final String PLACE_LOCATION_JO = "location";
    private static final String PLACE_LAT = "lat";
    private static final String PLACE_LNG = "lng";

    @Override
    public Place parseToSingle(JSONObject jo) throws JSONException {
        Place result = getObjectFromCache(jo, getHash(safeParseString(jo, PLACE_ID)));

        // Coordinates sit two levels deep in geometry.location, and getJSONObject throws
        // JSONException if either level is missing.
        JSONObject locationJO = jo.getJSONObject(PLACE_LAT_LNG_JO)
                .getJSONObject(PLACE_LOCATION_JO);
        Double lat = safeParseDouble(locationJO, PLACE_LAT);
        Double lng = safeParseDouble(locationJO, PLACE_LNG);

        result.setLatLng(new LatLng(lat, lng));
        result.setAddress(safeParseString(jo, PLACE_ADDRESS));
        result.setName(safeParseString(jo, PLACE_NAME));

        return result;
    }
}
