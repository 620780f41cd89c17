package torsara.com.torsara.ui.fragment.abs;

import android.view.View;

import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;

class MapViewFragment$32 implements View.OnClickListener {
   final MapViewFragment this$0;

   MapViewFragment$32(MapViewFragment fragment) {
      this.this$0 = fragment;
   }

   /**
    * Only sends an analytics event. No map or meeting state changes here.
    */
   public void onClick(View view) {
      GoogleAnalyticsManager.send(this.this$0.getActivity(), "Meet map", "Meeting/map", "Meet_map_Show_me");
   }

}
