/*
 * Collects markers and route lines for one GoogleMap, draws them on init, and cycles the frames of
 * its AnimatableMarkers once a second. Markers must be added before init to be drawn; animate then
 * reposts a frame step on the calling thread's Looper until stop removes it. addPath requests a
 * route through GoogleMapsApiGetRoute, decodes the returned encoded polylines with decodePolyline,
 * and adds the resulting line on the thread that called addPath.
 */
package torsara.com.torsara.ui.custom_views;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.framework.serverapi.outer_api.GoogleMapsApiGetRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapAnimator {

    private List<AnimatableMarker> animatableMarkers = new ArrayList<>();
    private List<RoundedMarker> roundedMarkers = new ArrayList<>();
    /**
     * Route lines drawn by addPath, kept so that init draws them again along with the markers.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();

    private GoogleMap map;
    private Handler animationHandler;

    public GoogleMapAnimator(GoogleMap map) {
        this.map = map;
    }

    /**
     * Draws every marker and polyline collected so far. Markers added later are not drawn,
     * although animate still advances the frame counter of later AnimatableMarkers.
     */
    public void init() {
        addAllMarkers();
    }

    public void addAnimatableMarker(AnimatableMarker marker) {
        animatableMarkers.add(marker);
    }

    public void addRoundedMarker(RoundedMarker marker) {
        roundedMarkers.add(marker);
    }

    private void addAllMarkers() {
        for (AnimatableMarker m : animatableMarkers) {
            m.addToMap(map);
        }
        for (RoundedMarker m : roundedMarkers) {
            map.addMarker(m.getMarker());
        }
        for (PolylineOptions m : polylines) {
            map.addPolyline(m);
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so frame changes run there, not on the new
     * thread. The posted runnable reposts itself every 1000 ms unconditionally, so it runs until
     * stop is called or that looper quits.
     */
    public void animate() {
        final Handler handler = new Handler();
        // Each call replaces this field, so stop clears only the loop started by the most recent
        // call.
        animationHandler = handler;
        final long start = SystemClock.uptimeMillis();

        Thread animationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                final Interpolator interpolator = new LinearInterpolator();


                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        long elapsed = SystemClock.uptimeMillis() - start;
                        float t = interpolator.getInterpolation((float)elapsed/15000);

                        // Every marker moves one frame per tick. With 4 frames, each frame lasts
                        // one second and the cycle repeats every 4 seconds.
                        for (AnimatableMarker m : animatableMarkers) {
                            m.setNextFrame();
                        }

                        // Advance to the next frame every second
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        });
        animationThread.start();
    }

    /**
     * Ends the frames animate started, so they no longer hold the map and its markers.
     */
    public void stop() {
        if (animationHandler != null) {
            // Passing null removes every pending callback and message for this handler, which ends
            // the self-reposting frame runnable.
            animationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Requests one route between origin and destination and joins the decoded points of every step
     * in the first leg of the first route. The result is posted as a 3 dp seagull-colored
     * polyline. A response without routes, legs or steps throws JSONException, which is printed,
     * and nothing is drawn; the error callback does nothing.
     */
    public void addPath(final double oLat, final double oLng, final double dLat, final double dLng) {
        // Created on the calling thread, which must have a Looper, so the polyline is added there
        // no matter which thread runs the response callback.
        final Handler handler = new Handler();
        new GoogleMapsApiGetRoute(TorsaraApplication.getContext())
                .request(oLat, oLng, dLat, dLng, 1, new TAction<String>() {
                    @Override
                    public void execute(String response) {
                        try {
                            JSONArray routeArray = new JSONObject(response).getJSONArray("routes");
                            long l = routeArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
                            JSONArray steps = routeArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");

                            final List<LatLng> lines = new ArrayList<LatLng>();

                            for (int i = 0 ; i < steps.length() ; ++i) {
                                String encodedPath = steps.getJSONObject(i).getJSONObject("polyline").getString("points");
                                List<LatLng> path = decodePolyline(encodedPath);

                                for (LatLng p : path) {
                                    lines.add(p);
                                }

                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PolylineOptions po = new PolylineOptions()
                                            .addAll(lines)
                                            .width(DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 3))
                                            .color(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
                                    // Stored as well as drawn, so a later init adds this line to
                                    // the map again.
                                    polylines.add(po);
                                    map.addPolyline(po);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String response) {

                    }
                });
    }

    public static List<LatLng> decodePolyline(String encoded) {

        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character carries 5 bits after subtracting 63. A value of 0x20 or more
                // means another chunk follows, and chunks are combined low bits first.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: odd results become ~(result >> 1) and even ones are
            // simply halved. For example, 'A' is 65, so b = 2, result = 2 and the delta is +1; '@'
            // gives result 1 and a delta of -1.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // The values are deltas from the previous point, so lat and lng accumulate along the
            // string.
            lat += dlat;

            shift = 0;
            result = 0;
            // A latitude with no longitude after it reads past the end of the string and throws
            // StringIndexOutOfBoundsException.
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates are integers in units of 1e-5 degrees, so "A@" decodes to (0.00001,
            // -0.00001).
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }
}
