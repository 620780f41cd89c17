/*
 * Asks the directions wrapper for a route between two coordinates and reads only the first leg of
 * its first route. addPath decodes each step's encoded polyline into one point list inside the
 * response callback, then posts the drawing to the main thread. updateDurationInMeeting reads only
 * that leg's duration and writes an ETA into my attendee. Both parse through firstLeg, and a
 * response that can't be parsed is logged and dropped.
 */
package torsara.com.torsara.common.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.interfaces.wrappers.EmptyTAction;
import torsara.com.torsara.common.interfaces.wrappers.TAction2Params;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.serverapi.outer_api.GoogleMapsApiGetRoute;
import torsara.com.torsara.ui.custom_views.GoogleMapAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes from the directions API: drawn on a map, or turned into my ETA for a meeting. Travel
 * types are GoogleMapsApiGetRoute's: 1 driving, 2 walking, 4 transit.
 */
public class PathUtil {

    private static final String TAG = "PathUtil";

    /**
     * Draws the route's line on the main thread, then calls onAdded there with the line and the
     * route's duration in seconds. A failed route draws nothing and calls nothing.
     */
    public void addPath(final GoogleMap map, LatLng from, LatLng to, Integer travelType, final int color,
                        final TAction2Params<Polyline, Long> onAdded) {
        // Bound to the main looper, so the drawing posted below runs on the main thread whatever
        // thread delivers the response.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The error callback is an empty action, so a failed request draws nothing and onAdded
        // never runs.
        new GoogleMapsApiGetRoute(TorsaraApplication.getContext()).request(from.latitude, from.longitude,
                to.latitude, to.longitude, travelType, new TAction<String>() {
                    @Override
                    public void execute(String response) {
                        try {
                            JSONObject leg = firstLeg(response);
                            // The duration sits under duration.value in seconds. A missing key
                            // throws JSONException, and then nothing is drawn.
                            final long duration = leg.getJSONObject("duration").getLong("value");
                            final List<LatLng> points = new ArrayList<>();
                            JSONArray steps = leg.getJSONArray("steps");
                            // Points of every step are appended in order, giving one line for the
                            // whole leg rather than one per step.
                            for (int i = 0; i < steps.length(); i++) {
                                points.addAll(GoogleMapAnimator.decodePolyline(
                                        steps.getJSONObject(i).getJSONObject("polyline").getString("points")));
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The width is 3dp converted to this device's pixels.
                                    Polyline polyline = map.addPolyline(new PolylineOptions()
                                            .addAll(points)
                                            .width(DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 3))
                                            .color(color));
                                    if (onAdded != null) {
                                        onAdded.execute(polyline, duration);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            RLog.d(TAG, "route not read: " + e.getMessage());
                        }
                    }
                }, new EmptyTAction<String>());
    }

    /**
     * Sets my attendee's ETA to now plus the route's duration from my position to the meeting's
     * place. onDone runs afterwards in any case, also when there is no route.
     */
    public void updateDurationInMeeting(Meeting meeting, final Action onDone) {
        final MeetingAttendee me = meeting.getMyAttendee();
        Place place = meeting.getLocationPlace();
        // Without my coordinates and the place's LatLng no route can be asked for. onDone is still
        // called here, so each of the method's exits ends in onDone.
        if (me == null || me.getAttendeeLat() == null || me.getAttendeeLng() == null
                || place == null || place.getLatLng() == null) {
            onDone.execute();
            return;
        }
        // My attendee's arrival method is passed as the travel type.
        new GoogleMapsApiGetRoute(TorsaraApplication.getContext()).request(me.getAttendeeLat(), me.getAttendeeLng(),
                place.getLatLng().latitude, place.getLatLng().longitude, me.getArrivalMethod(), new TAction<String>() {
                    @Override
                    public void execute(String response) {
                        try {
                            long duration = firstLeg(response).getJSONObject("duration").getLong("value");
                            // Seconds become milliseconds: a 900 s route sets the ETA 900,000 ms
                            // after now, which is 15 minutes ahead.
                            me.setEtaInterval(new Date(new Date().getTime() + duration * 1000));
                        } catch (JSONException e) {
                            RLog.d(TAG, "route not read: " + e.getMessage());
                        }
                        // This call is outside the try, so onDone also runs when the response
                        // could not be parsed.
                        onDone.execute();
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String error) {
                        onDone.execute();
                    }
                });
    }

    private static JSONObject firstLeg(String response) throws JSONException {
        // Takes index 0 of both routes and legs. An empty routes array throws JSONException, which
        // both callers catch and log.
        return new JSONObject(response).getJSONArray("routes").getJSONObject(0)
                .getJSONArray("legs").getJSONObject(0);
    }
}
