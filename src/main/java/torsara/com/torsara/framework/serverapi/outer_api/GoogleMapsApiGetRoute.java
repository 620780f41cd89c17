/*
 * Requests directions between two coordinates from the Google Maps directions service and hands
 * the raw JSON response text to onSuccess without parsing it, so the caller must decode it. The
 * request carries origin, destination and a travel mode picked from a MeetingAttendee transport
 * constant.
 */
package torsara.com.torsara.framework.serverapi.outer_api;

import android.content.Context;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class GoogleMapsApiGetRoute extends AbstractServerApiConnector {

    public GoogleMapsApiGetRoute(Context context) {
        super(context);
    }

    public synchronized void request(final double oLat, final double oLng, final double dLat, final double dLng, final int type, final TAction<String> onSuccess, final TAction<String> onFail) {

        execute(new Runnable() {
            @Override
            public void run() {

                ParamBuilder params = new ParamBuilder()
                        .addBoolean("sensor", false)
                        .addText("origin", oLat + "," + oLng)
                        .addText("destination", dLat + "," + dLng);

                // Maps the transport constant to a mode name. TRANSPORT_WALKING gives walking, and
                // a value that matches none of the three constants falls back to driving.
                String typeString;
                switch (type) {
                    case MeetingAttendee.TRANSPORT_DRIVING:
                        typeString = "driving";
                        break;
                    case MeetingAttendee.TRANSPORT_WALKING:
                        typeString = "walking";
                        break;
                    case MeetingAttendee.TRANSPORT_TRANSIT:
                        typeString = "transit";
                        break;
                    default:
                        typeString = "driving";
                }

                params.addText("mode",typeString);

                RemoteResponseString remoteResponseString = performHTTPGet("http://maps.googleapis.com/maps/api/directions/json", params, false);

                if (remoteResponseString.isSuccess()) {
                    // On success the body is passed as a string; on failure the response message
                    // is passed.
                    onSuccess.execute(remoteResponseString.getMessage());
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
