package torsara.com.torsara.ui.fragment.abs;

class MapViewFragment$32$1$1 implements Runnable {
   final MapViewFragment$32$1 this$2;

   MapViewFragment$32$1$1(MapViewFragment$32$1 outer) {
      this.this$2 = outer;
   }

   /**
    * Redraws meeting markers. It is posted to the main handler because map changes must run on the
    * UI thread.
    */
   public void run() {
      this.this$2.this$1.this$0.refreshMeetingMarkers();
   }
}
