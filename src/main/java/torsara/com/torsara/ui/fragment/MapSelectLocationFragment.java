/*
 * Map fragment for picking a location by tapping. On the first resume that finds a map, it centres
 * the camera on the LocManager position at zoom 15 and adds a single marker; each later tap moves
 * that marker, shows it and passes the point to the listener. setMarker places the marker for a
 * Place and titles it with name and address joined by DELIMITER. The custom info window splits
 * that title to show a fixed heading and the address.
 */
package torsara.com.torsara.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.models.Place;

public class MapSelectLocationFragment extends MapFragment implements
		GoogleMap.OnMapClickListener {

	// current selected location
	private Marker selectedLocationMarker = null;

	
	/**
	 * Joins name and address in the marker title; getInfoWindow splits on it, so a title needs at
	 * least one occurrence.
	 */
	private static final String DELIMITER = "___";

	/**
	 * Receives each tapped LatLng; when null, a tap only moves the marker.
	 */
	private TAction<LatLng> locationListener = null;

	/**
	 * Makes the camera jump to the user's location only once per fragment instance rather than on
	 * every resume.
	 */
	boolean initMyLocation = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public void onResume() {
		super.onResume();

		GoogleMap googleMap = getMap();
		// getMap can return null when the map is not ready; then no marker is made, and
		// onMapClick, getLat, getLon and setMarker need one.
		if (googleMap != null) {
			
			if(initMyLocation == false){
				CameraUpdate cu = CameraUpdateFactory.newLatLng(LocManager.getInstance().getLatLng());
				CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
				// The camera moves at once to the location and then animates to zoom 15.
				googleMap.moveCamera(cu);
				googleMap.animateCamera(zoom);
				initMyLocation = true;
				
			}
			
			googleMap.setOnMapClickListener(this);
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			// The first resume adds a hidden marker at (0, 0); later resumes keep it where it is.
			// It becomes visible on a tap, so getLat and getLon return 0 until a tap or setMarker.
			if (selectedLocationMarker == null) {
				selectedLocationMarker = googleMap
						.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.btn_event_location_map))
								.position(new LatLng(0, 0)));
				selectedLocationMarker.setVisible(false);
			}

			// Passing null removes these listeners, so the map's default handling applies.
			googleMap.setOnMarkerClickListener(null);
			googleMap.setOnInfoWindowClickListener(null);
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			
				@Override
				public View getInfoWindow(Marker marker) {
					// Wrapping the view's context applies FullDialogTheme to the inflated info
					// window.
					ContextThemeWrapper themeWrapper = new ContextThemeWrapper(
							MapSelectLocationFragment.this.getView()
									.getContext(), R.style.FullDialogTheme);

					LayoutInflater inflater = (LayoutInflater) themeWrapper.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View infoView = inflater.inflate(
							R.layout.select_location_info_window, null);

					// A non-null view from getInfoWindow replaces the whole window frame, which is
					// why getInfoContents can return null.
					if (marker.getTitle() != null) {
						// -1 keeps an empty address as the second piece.
						String[] s = marker.getTitle().split(DELIMITER, -1);

						String name = TorsaraApplication.getContext()
								.getString(R.string.fragment_map_address_title);
						// Only the address piece s[1] is shown; the name s[0] is replaced by a
						// fixed heading. For "Cafe___Main St", s is ["Cafe", "Main St"] and the
						// address reads "    Main St    ".
						String address = s[1];
						name = "    " + name + "    ";
						address = "    " + address + "    ";
						((TextView) infoView.findViewById(R.id.place_name))
								.setText(name);
						((TextView) infoView.findViewById(R.id.place_address))
								.setText(address);
					}

					return infoView;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});

		}
	}

	/**
	 * Callback with empty onFinish and onCancel; its fields are set when the fragment instance is
	 * created, and latLng becomes (0, 0) if getMap returns null then.
	 */
	private GoogleMap.CancelableCallback cameraAnimation = new GoogleMap.CancelableCallback() {
		static final int initZoom = 8;
		GoogleMap map = getMap();
		private LatLng latLng = (map == null ? new LatLng(0, 0) : map
				.getCameraPosition().target);

		int stepZoom = 0,
				stepZoomMax = 5,
				stepZoomDetent = 10 / stepZoomMax;
		int stepToSpin = 4;
		int stepSpin = 0,
				stepSpinMax = 4,
				stepSpinDetent = 360 / stepSpinMax;
		final int mapHopDelay = 2000;

		@Override
		public void onFinish() {
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	public void onMapClick(LatLng latLng) {
		getMap();

		// Only the position and visibility change; any title from an earlier setMarker stays.
		selectedLocationMarker.setPosition(latLng);
		selectedLocationMarker.setVisible(true);

		if (locationListener != null)
			locationListener.execute(latLng);
	}

	public void setLocationListener(TAction<LatLng> listener) {
		locationListener = listener;
	}

	public double getLat() {
		return selectedLocationMarker.getPosition().latitude;
	}

	public double getLon() {
		return selectedLocationMarker.getPosition().longitude;
	}

	public void setMarker(Place p, double lat, double lon) {
		// The marker's visibility is left as it is here.
		selectedLocationMarker.setPosition(new LatLng(lat, lon));

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(p.getName());
		strBuilder.append(DELIMITER);

		// StringBuilder turns a null address into the text "null", so the info window would show
		// that.
		strBuilder.append(p.getAddress());

		selectedLocationMarker.setTitle(strBuilder.toString());

		selectedLocationMarker.showInfoWindow();
	}

	public GoogleMap.CancelableCallback getCameraAnimation() {
		return cameraAnimation;
	}
}
