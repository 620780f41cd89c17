/*
 * Turns one venue JSON object into a Place. Coordinates and address parts come from its nested
 * location object, and the name comes from the top level. The Place instance is obtained through
 * the inherited cache lookup, keyed on a hash of the venue id.
 */
package torsara.com.torsara.framework.parsers;

import com.google.android.gms.maps.model.LatLng;

import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FourSquarePlaceParser extends GeneralParser<Place> {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String LOCATION_JO = "location";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String ADDRESS = "address";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";



    @Override
    public Place parseToSingle(JSONObject jo) throws JSONException {
        Place result = getObjectFromCache(jo, getHash(safeParseString(jo, ID)));

        // getJSONObject throws JSONException when location is absent, so a venue without it fails
        // the whole parse instead of yielding a partial Place.
        JSONObject locationJO = jo.getJSONObject(LOCATION_JO);
        Double lat = safeParseDouble(locationJO, LAT);
        Double lng = safeParseDouble(locationJO, LNG);

        String address = safeParseString(locationJO, ADDRESS);
        String city = safeParseString(locationJO, CITY);
        String country = safeParseString(locationJO, COUNTRY);

        // Non-empty parts are joined with ", ", and a separator goes in only after something
        // already present. For example, address "5 Main St", empty city and country "Italy" give
        // "5 Main St, Italy", while three empty parts give "".
        String fullAddress = "";
        if (address != null && !address.isEmpty()) {
            fullAddress += address;
        }
        if (city != null && !city.isEmpty()) {
            fullAddress += (fullAddress.isEmpty() ? "" : ", ") + city;
        }
        if (country != null && !country.isEmpty()) {
            fullAddress += (fullAddress.isEmpty() ? "" : ", ") + country;
        }

        result.setLatLng(new LatLng(lat, lng));
        result.setAddress(fullAddress);
        result.setName(safeParseString(jo, NAME));

        return result;
    }
}
