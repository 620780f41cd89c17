/*
 * Describes a named place with an address and optional coordinates, filtered by name prefix and
 * cached through the PlaceCache singleton. Coordinates go in and out as a Maps LatLng, and
 * hasLocation decides whether they count as set.
 */
package torsara.com.torsara.framework.models;

import com.google.android.gms.maps.model.LatLng;

import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.PlaceCache;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class Place extends BaseModel<Place> implements Filtarable{

	protected String name;

	protected String address;

    protected Double lat;

    protected Double lng;

    public Place test;

    private Boolean isCachedToHistory = false;

	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getAddress() {

		return address;
	}

	public void setAddress(String address) {

		this.address = address;
	}

    @Override
    public BaseCache getInstanceOfCache() {

        return PlaceCache.getInstance();
    }

    @Override
    public boolean filter(String text) {

        // Case-insensitive prefix match on the name, so a place named Central Park matches "cen";
        // the name must be set.
        return getName().toLowerCase().startsWith(text.toLowerCase());
    }

    @Override
    public String toString() {
        return "Place{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    public Boolean isCachedToHistory() {
        return isCachedToHistory;
    }

    public void setIsCachedToHistory(Boolean isCachedToHistory) {
        this.isCachedToHistory = isCachedToHistory;
    }

    public LatLng getLatLng(){

        // Returns null instead of a LatLng whenever hasLocation is false.
        return hasLocation()? new LatLng(lat, lng) : null;
    }

    public void setLatLng(LatLng latLng){

        lat = latLng.latitude;
        lng = latLng.longitude;
    }

    public boolean hasLocation(){

        // False when either coordinate is null or exactly 0, so a 0 value is treated as unset.
        return lat == null || lng == null || lat == 0 || lng == 0 ? false : true;
    }
}
