/*
 * Searches Foursquare venues by text and turns the results into Place objects. request queues the
 * search through execute and returns nothing, while requestStopable passes the same runnable to
 * submit and returns its Future, so the caller can cancel that search.
 */
package torsara.com.torsara.framework.serverapi.outer_api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Future;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.FourSquarePlaceParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourSquareApiGetPlace extends AbstractServerApiConnector {

    public FourSquareApiGetPlace(Context context) {
        super(context);
    }

    public synchronized void request(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        execute(getRunnable(searchText,onSuccess,onFail));
    }

    public synchronized Future requestStopable(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        return submit(getRunnable(searchText,onSuccess,onFail));
    }

    private Runnable getRunnable(final String searchText, final TAction<List<Place>> onSuccess, final TAction<String> onFail) {
        return new Runnable() {
            @Override
            public void run() {

                // Sends the client id and secret, a fixed version value, intent global, and the
                // search text URL-encoded as query.
                ParamBuilder params = new ParamBuilder()
                        .addText("client_secret","YOUR_FOURSQUARE_CLIENT_SECRET")
                        .addText("client_id", "YOUR_FOURSQUARE_CLIENT_ID")
                        .addText("v","20140806")
                        .addText("intent", "global")
                        .addURLEncodedText("query",searchText);


                // Passes a full URL and false, unlike the meeting services, which pass only a
                // server path.
                RemoteResponseString remoteResponseString = performHTTPGet("https://api.foursquare.com/v2/venues/search" ,params,false);

                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        // Reads response.venues. A malformed body or a missing key throws
                        // JSONException, and its message goes to onFail.
                        JSONArray venuesJA = jo.getJSONObject("response").getJSONArray("venues");
                        List<Place> places = new FourSquarePlaceParser().parseToList(venuesJA);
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
}
