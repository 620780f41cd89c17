/*
 * Lets the user pick a place on a map and returns it to the caller. Each location reported by
 * MapSelectLocationFragment is reverse-geocoded through GoogleMapsApiGetPlace. The first place
 * found moves the marker and becomes the pending result. OK returns latitude, longitude, name and
 * address in the LAT/LNG/NAME/ADDR extras, and a typed custom name takes precedence over the
 * geocoded one.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.serverapi.outer_api.GoogleMapsApiGetPlace;
import torsara.com.torsara.ui.fragment.MapSelectLocationFragment;

public class SelectLocationDialogActivity extends Activity
{
	/**
	 * Extra keys shared with callers that read this activity's result.
	 */
	public static String
			LAT_EXTRA = "lat",
			LNG_EXTRA = "lng",
			NAME_EXTRA = "nametoSend",
			ADDR_EXTRA = "addr";

    boolean gotLocation = false;

    /**
     * Pending result. It stays 0, 0 and empty until a lookup returns at least one place, and OK
     * sends these defaults if none has.
     */
    private double latToSend = 0, lonToSend = 0;
	private String nametoSend="", addressToSend="";
    TextView locationToSend = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_location);

        locationToSend = (TextView)findViewById(R.id.select_location_dialog_location_to_send);

        // Added in code so the fragment's location listener can be wired right after; each
        // reported LatLng starts a lookup.
        mapFragment = new MapSelectLocationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.dialog_select_location_fragment_holder, mapFragment).commit();
        mapFragment.setLocationListener(new TAction<LatLng>() {
            @Override
            public void execute(final LatLng param) {
                setUiWithFullAddress(param.latitude, param.longitude);
            }
        });

	}


    MapSelectLocationFragment mapFragment = null;

    /**
     * The lookup callback may arrive off the main thread, so map and field updates run through
     * runOnUiThread. The camera moves to the point even when no place is found, but the pending
     * values change only when the list is non-empty.
     */
    private void setUiWithFullAddress(final double lat,final double lon) {

        new GoogleMapsApiGetPlace(this).getByLatLng(lat, lon, new TAction<List<Place>>() {
            @Override
            public void execute(List<Place> param) {
                SelectLocationDialogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapFragment != null && mapFragment.getMap() != null && locationToSend != null) {
                            mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lon)));
                            mapFragment.getMap().getUiSettings().setMyLocationButtonEnabled(true);

                            if (param.size() > 0) {
                                // Only the first place is used, and any later ones are ignored.
                                mapFragment.setMarker(param.get(0), lat, lon);
                                latToSend = lat;
                                lonToSend = lon;
                                nametoSend = param.get(0).getName();
                                addressToSend = param.get(0).getAddress();
                            }
                        }
                    }
                });
            }
        }, new TAction<String>() {
            // Lookup failures are ignored, which keeps the previous pending place.
            @Override
            public void execute(String param) {

            }
        });
    }



	public void onBtnOkClick(View view)
	{
        EditText editCustomName = (EditText) findViewById(R.id.select_location_dialog_location_to_send);

		Intent data = new Intent();
		data.putExtra(LAT_EXTRA, latToSend);
		data.putExtra(LNG_EXTRA, lonToSend);

        // Text typed into the location field overrides the geocoded name. Latitude, longitude and
        // address always come from the last successful lookup.
        if (editCustomName == null || editCustomName.getText().toString().isEmpty()) {
            data.putExtra(NAME_EXTRA, nametoSend);
        } else {
            data.putExtra(NAME_EXTRA, editCustomName.getText().toString());
        }
        data.putExtra(ADDR_EXTRA, addressToSend);
        setResult(RESULT_OK, data);
		finish();
	}

	public void onBtnCancelClick(View view)
	{
		finish();
	}

    /**
     * Returns the typed text if there is any, else the field's hint, and "" if the field is
     * missing.
     */
    public String getAdressText()
    {
        String text = "";
        EditText locET = (EditText) findViewById(R.id.select_location_dialog_location_to_send);
        if ( locET!=null )
        {
            if ( locET.getText().toString()!=null && locET.getText().toString().length()>0 )
                text = locET.getText().toString();
            else
                text = locET.getHint().toString();
        }
        return text;
    }

    /**
     * True only when the field exists and holds typed text.
     */
    public boolean isAddressEditted()
    {
        EditText locET = (EditText) findViewById(R.id.select_location_dialog_location_to_send);
        if ( locET!=null )
        {
            if ( locET.getText().toString()!=null && locET.getText().toString().length()>0 )
                return true;
        }
        return false;
    }



    @Override
    public void onResume()
    {
        // Same signed-in check as the group screen: with no user the app is relaunched and this
        // activity finishes.
        if ( UserManager.getInstance().getCurrentUser()==null )
        {
            restartApp();
        }
        super.onResume();
    }

    private void restartApp()
    {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
