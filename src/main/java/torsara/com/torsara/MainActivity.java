/*
 * Main screen that shows a map, starts push registration in the background and reacts to marker
 * taps by fading in a shadow overlay and placing a new button on the map layout at the tapped
 * marker's screen position. onCreate sets the layout before setupMap, because the map fragment and
 * every view looked up here live in that layout. The send handler passes straight through to a
 * helper that lives as long as the activity.
 */
package torsara.com.torsara;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import torsara.com.torsara.common.gcm.GCMController;
import torsara.com.torsara.common.utils.BaloonMarkerUtils;
import torsara.com.torsara.framework.helpers.QuickbloxHelper;

public class MainActivity extends Activity {

    /**
     * Created once per activity instance; each tap on send calls into this same helper.
     */
    QuickbloxHelper qbh = new QuickbloxHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration runs on an AsyncTask, so the blocking call stays off the UI thread while
        // the map is set up.
        GCMController.registerInBackground(this);
        setupMap();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one instead of the
        // intent that first started the activity.
        setIntent(intent);
    }

    public void onTitleClick(View v) {
        // The clicked view passed in is ignored and replaced by the shadow view, which fades from
        // fully transparent to fully opaque over 500 ms.
        v = findViewById(R.id.map_shadow);
        v.setVisibility(View.VISIBLE);
        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(500);
        v.startAnimation(animation1);
    }

    private void setupMap() {
        // The fragment is looked up in the layout set in onCreate, so this must run after
        // setContentView.
        final GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(30, 34));
        MarkerOptions mo = BaloonMarkerUtils.generateBaloonMarker(true, "שם עוד", "199 דקות", BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), R.drawable.meeting_placeholder));
        mo.position(new LatLng(30,34));
        map.addMarker(mo);
        map.addMarker(mo);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                View v = findViewById(R.id.map_shadow);
                v.setVisibility(View.VISIBLE);
                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(500);
                v.startAnimation(animation1);

                // place a button at the clicked marker's screen position
                Point pp = map.getProjection().toScreenLocation(marker.getPosition());
                Button b = new Button(MainActivity.this);
                b.setText("BLA");
                RelativeLayout ll = (RelativeLayout) findViewById(R.id.map_layout);

                // toScreenLocation gives pixel coordinates inside the map view, and these become
                // the button's top-left corner, so the corner rather than the center sits on the
                // marker; every click adds another button.
                b.setX(pp.x);
                b.setY(pp.y);
                ll.addView(b);

                // Returning true consumes the click, so the map skips its default marker behavior
                // of opening an info window and moving the camera.
                return true;
            }
        });

    }

    private void toastAtMainThread(final String msg) {
        // Posting to the UI thread lets callers on any thread show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onSend(View view) {
        qbh.createChatMessage();

    }
}
