/*
 * Tracks the device position through one LocationListener instance whose state is all static.
 * Android delivers fixes to onLocationChanged, which stores latitude and longitude in memory and
 * in default SharedPreferences, then forwards them to the single registered
 * CoordinatesUpdateListener. startUpdates picks intense or soft mode based on whether
 * MeetingManager reports active meets. Both modes remove this listener's old registration and
 * request a fix every 10 seconds; intense mode also starts MeetingUpdaterService, and soft mode
 * stops it. The getters fall back to the stored coordinates when the in-memory value is zero.
 */
package torsara.com.torsara.framework.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.CoordinatesUpdateListener;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.services.MeetingUpdaterService;

public class LocManager implements LocationListener {
    private static final String LAST_LAT = "last_lat";
    private static final String LAST_LON = "last_lon";

    /**
     * Public singleton holder that getInstance fills lazily under the class lock. Every
     * LocationManager request here registers this one object, so removeUpdates on it cancels all
     * of them.
     */
    public static LocManager instnace;
    private static boolean locationUpdated = false;
    private static double lastLat;
    private static double lastLon;
    private static float lastAccuracy;
    private static int numberOfListeners;
    private static String lastProvider;
    /**
     * Listener set shared by all callers. addCoordinatesUpdateListener replaces its contents, so
     * at most one listener receives fixes at a time.
     */
    private static HashSet<CoordinatesUpdateListener> coordinatesUpdateListeners = new HashSet<CoordinatesUpdateListener>();

    private LocManager() {

    }

    public static synchronized LocManager getInstance() {
        if (instnace == null) {
            instnace = new LocManager();
        }
        return instnace;
    }

    public static String getLastProvider() {
        return lastProvider;
    }

    /**
     * Replaces rather than adds. The set is cleared first, so registering B after A drops A, and
     * the count is reset to 1.
     */
    public static void addCoordinatesUpdateListener(CoordinatesUpdateListener coordinatesUpdateListener) {
        LocManager.coordinatesUpdateListeners.clear();
        LocManager.coordinatesUpdateListeners.add(coordinatesUpdateListener);
        numberOfListeners = 1;
    }

    /**
     * Does nothing if the listener is absent, for example because a later add already replaced it.
     */
    public static void removeCoordinatesUpdateListener(CoordinatesUpdateListener coordinatesUpdateListener) {
        LocManager.coordinatesUpdateListeners.remove(coordinatesUpdateListener);
    }

    @Override
    public void onLocationChanged(Location location) {
        Location lastLocation = new Location("last");
        lastLocation.setLatitude(lastLat);
        lastLocation.setLongitude(lastLon);

        // The fix is stored and committed before any listener runs, so the getters see it even
        // inside the callback. The random term times zero adds 0.0, leaving the coordinate
        // unchanged.
        setLastLat(location.getLatitude() + (Math.random() * 0));
        setLastLon(location.getLongitude() + (Math.random() * 0));

        for (CoordinatesUpdateListener cul  : coordinatesUpdateListeners) {
            // A zero in either coordinate counts as no fix. A reading at latitude 0.0, longitude
            // 34.8 is stored but not forwarded. Null entries are skipped.
            if (cul != null && lastLat != 0 && lastLon != 0) {
                cul.locationUpdated(new LatLng(lastLat + (Math.random() * 0), lastLon + (Math.random() * 0)));
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // Any provider being enabled or disabled triggers a one-shot request, so a fresh fix
        // arrives from whichever best provider is now enabled.
        initSingleUpdate(TorsaraApplication.getContext());
    }

    @Override
    public void onProviderDisabled(String s) {
        initSingleUpdate(TorsaraApplication.getContext());
    }

    public static boolean isGPSisOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, so a device with only network location enabled gets false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Requests one fix from the best enabled provider under default Criteria, delivered on the
     * main looper. If no provider is enabled, nothing is requested and lastProvider keeps its old
     * value.
     */
    public static void initSingleUpdate(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            lastProvider = provider;
            locationManager.requestSingleUpdate(provider, LocManager.getInstance(), context.getMainLooper());
        }

    }

    public static void startUpdates(Context context) {
        synchronized (LocManager.getInstance()) {
            // The count is read under the singleton's lock, the same lock stopUpdates holds while
            // clearing the set.
            numberOfListeners = coordinatesUpdateListeners.size();
        }
        // Any active meet selects intense mode. A missing MeetingManager, a null list or an empty
        // list selects soft mode.
        if (MeetingManager.INSTANCE != null && MeetingManager.INSTANCE.getCurrentActiveMeets() != null
                && MeetingManager.INSTANCE.getCurrentActiveMeets().size() > 0) {
            switchToIntenseLocationUpdate();
        } else {
            switchToSoftLocationUpdate();
        }
    }

    public static void stopUpdates(Context context) {
        synchronized (LocManager.getInstance()) {
            // Only the listener set is emptied. The LocationManager registration stays, so later
            // fixes still update and persist the coordinates without being forwarded.
            coordinatesUpdateListeners.clear();
        }
    }

    public LatLng getLatLng() {
        return new LatLng(getLastLat(), getLastLon());
    }

    public double getLastLat() {
        // Zero means not yet loaded, so the value is read from preferences. A stored 0 and an
        // absent key both return 0, so the read repeats on every call.
        if (lastLat == 0) {
            SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
            lastLat = getDouble(defSharedPref,LAST_LAT,0);
        }
        return lastLat;
    }

    public double getLastLon() {
        // Same lazy load as getLastLat, using the longitude key.
        if (lastLon == 0) {
            SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
            lastLon = getDouble(defSharedPref,LAST_LON,0);
        }
        return lastLon;
    }

    public float getLastAccuracy() {
        return lastAccuracy;
    }

    /**
     * Sets memory first, then commits synchronously, so the value is on disk when this returns.
     * Runs for every fix.
     */
    public static void setLastLat(double latitude) {
        lastLat = latitude;
        SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        SharedPreferences.Editor edit = defSharedPref.edit();
        putDouble(edit, LAST_LAT, latitude);
        edit.commit();
    }

    public static void setLastLon(double longitude) {
        lastLon = longitude;
        SharedPreferences defSharedPref = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        SharedPreferences.Editor edit = defSharedPref.edit();
        putDouble(edit, LAST_LON, longitude);
        edit.commit();
    }

    private static SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        // SharedPreferences has no double type, so the 64 bits are stored as a long. getDouble
        // reverses this exactly with longBitsToDouble.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    private double getDouble(final SharedPreferences prefs, final String key, final double def) {
        // The default 0.0 becomes long bits 0, so a missing key reads back as 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(def)));
    }

    public static void switchToSoftLocationUpdate() {
        MeetingUpdaterService.stopService();
        LocationManager locationManager = (LocationManager) TorsaraApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            RLog.d("location_update", "soft");
            // The old registration is removed first, so switching modes never leaves two requests
            // active for this listener.
            locationManager.removeUpdates(LocManager.getInstance());

            // Network wins over GPS when both are enabled. With neither enabled, lastProvider
            // becomes null and no updates are requested.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastProvider = LocationManager.NETWORK_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                lastProvider = LocationManager.GPS_PROVIDER;
            } else {
                lastProvider = null;
            }
            if (lastProvider != null) {
                // Fixes come at least 10000 ms apart with a 0 m minimum distance, so they keep
                // arriving while the device is still. With no looper given, callbacks go to the
                // calling thread's looper, which must exist.
                locationManager.requestLocationUpdates(lastProvider, 10000, 0, LocManager.getInstance());
            }
        }
    }

    public static void switchToIntenseLocationUpdate() {
        // Starts the service only when it is not already running, so repeated switches do not send
        // extra start intents.
        if (!MeetingUpdaterService.isServiceRunning()) {
            final Intent intent = new Intent(TorsaraApplication.getContext(), MeetingUpdaterService.class);
            TorsaraApplication.getContext().startService(intent);
        }
        LocationManager locationManager = (LocationManager) TorsaraApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            RLog.d("location_update", "intense");
            Criteria criteria = new Criteria();
            // The provider is chosen before the old registration is removed. If it is null, the
            // old updates are still removed, nothing replaces them, and lastProvider is left
            // unchanged.
            String provider = locationManager.getBestProvider(criteria, true);
            locationManager.removeUpdates(LocManager.getInstance());
            if (provider != null) {
                lastProvider = provider;
                // Uses the same 10 second interval as soft mode. The two modes differ only in
                // provider choice and the service.
                locationManager.requestLocationUpdates(provider, 10000, 0, LocManager.getInstance());
            }
        }
    }

    public boolean hasProvider() {
        LocationManager locationManager = (LocationManager) TorsaraApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // True when either network or GPS is enabled. No other provider is checked.
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

}
