package torsara.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;

/**
 * Stand-in for the parts of a phone the app reads from the device: the contacts provider, the
 * SIM's country and a location fix. The start and the tests set them up through Robolectric's
 * shadows, as a real phone would have them.
 */
public class Device {

    public final DeviceContactsProvider contacts;

    private final Application app;

    public Device(Application app) {
        this.app = app;
        contacts = Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * A phone in Tel Aviv with an Israeli SIM and a few contacts: three of the replacement server's
     * users and one person who doesn't use the app.
     */
    public static Device phone(Application app) {
        Device device = new Device(app).simCountry("il").location(32.0853, 34.7818);
        device.contacts.addContact("Yossi", "052-234-5678", "+972522345678");
        device.contacts.addContact("Maya", "054-456-7890", "+972544567890");
        device.contacts.addContact("John", "+1 202-555-0143", "+12025550143");
        device.contacts.addContact("Noa", "052-987-6543", "+972529876543");
        return device;
    }

    public Device simCountry(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
        return this;
    }

    /**
     * Turns the network and GPS providers on and gives them (and the passive one) this fix.
     */
    public Device location(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(fix);
        }
        return this;
    }
}
