package torsara.com.torsara.framework.caches;

import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.models.Place;

/**
 * Places by id (the parsers key them by a hash of the venue or place id), so one place parsed
 * twice gives the same instance.
 */
public class PlaceCache extends BaseCache<Place> {

    private static PlaceCache instance;

    public static synchronized PlaceCache getInstance() {
        if (instance == null) {
            instance = new PlaceCache();
        }
        return instance;
    }
}
