/*
 * Looks up places with the Google Maps geocoding service: getByText geocodes free text and
 * getByLatLng turns coordinates into addresses. Both send a GET to the full geocode URL, read the
 * top-level results array, map it to Place objects with GoogleMapsPlaceParser and pass the list to
 * onSuccess. A JSON error or a failed response message goes to onFail. The text search runs either
 * through execute or, by getByTextStopable, through submit, which returns a Future the caller can
 * cancel.
 */
package torsara.com.torsara.framework.serverapi.outer_api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Future;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.LocaleUtil;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.GoogleMapsPlaceParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapsApiGetPlace extends AbstractServerApiConnector {

    public GoogleMapsApiGetPlace(Context context) {
        super(context);
    }

    public synchronized void getByText(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        execute(getRunnable(searchText,onSuccess,onFail));
    }

    /**
     * Uses the same runnable as getByText; only the way it is scheduled differs.
     */
    public synchronized Future getByTextStopable(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        return submit(getRunnable(searchText,onSuccess,onFail));
    }

    private Runnable getRunnable(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        return new Runnable() {
            @Override
            public void run() {

                // The text is URL-encoded, and the language parameter comes from LocaleUtil
                // instead of the fixed value getByLatLng uses.
                ParamBuilder params = new ParamBuilder()
                        .addURLEncodedText("address",searchText)
                        .addText("language", LocaleUtil.getLocString());

                RemoteResponseString remoteResponseString = performHTTPGet("https://maps.googleapis.com/maps/api/geocode/json" ,params,false);

                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        // A body without a results key throws JSONException, which is reported
                        // through onFail.
                        JSONArray resultsJA = jo.getJSONArray("results");
                        List<Place> places = new GoogleMapsPlaceParser().parseToList(resultsJA);
                        onSuccess.execute(places);
                    } catch (JSONException e) {
                        onFail.execute(e.getMessage());
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        };
    }

    public synchronized void getByLatLng(final double lat, final double lng, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {

                // latlng is built by string concatenation, so 32.08 and 34.78 give "32.08,34.78".
                // Java prints values below 0.001 in exponent form, so 0.0001 becomes "1.0E-4".
                ParamBuilder params = new ParamBuilder()
                        .addBoolean("sensor",false)
                        .addText("language", "iw")
                        .addText("latlng", (lat) + "," + (lng));

                RemoteResponseString remoteResponseString = performHTTPGet("https://maps.googleapis.com/maps/api/geocode/json", params, false);

                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        JSONArray resultsJA = jo.getJSONArray("results");
                        List<Place> places = new GoogleMapsPlaceParser().parseToList(resultsJA);
                        onSuccess.execute(places);
                    } catch (JSONException e) {
                        onFail.execute(e.getMessage());
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
