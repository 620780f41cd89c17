package torsara.com.torsara.ui.fragment.abs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import torsara.com.torsara.ui.custom_views.GoogleMapAnimator;

/**
 * On each map tap, adds a path from a fixed start point to the tapped point and shows the info
 * windows of both markers.
 */
class MapViewFragment$13$1 implements GoogleMap.OnMapClickListener {
   final MapViewFragment$13 this$1;
   final GoogleMapAnimator val$animator;
   final Marker val$marker;
   final Marker val$marker2;

   MapViewFragment$13$1(MapViewFragment$13 outer, GoogleMapAnimator animator, Marker marker, Marker marker2) {
      this.this$1 = outer;
      this.val$animator = animator;
      this.val$marker = marker;
      this.val$marker2 = marker2;
   }

   public void onMapClick(LatLng point) {
      // Only the end of the path follows the tap. The start stays the same on every tap.
      this.val$animator.addPath(32.060917D, 34.772616D, point.latitude, point.longitude);
      this.val$marker.showInfoWindow();
      this.val$marker2.showInfoWindow();
      int randomOffset = (int)(Math.random() * 500.0D);
   }
}
