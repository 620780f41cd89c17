package torsara.com.torsara.ui.fragment.abs;

import torsara.com.torsara.common.interfaces.TAction;

class MapViewFragment$32$2 implements TAction<String> {
   final MapViewFragment$32 this$1;

   MapViewFragment$32$2(MapViewFragment$32 outer) {
      this.this$1 = outer;
   }

   /**
    * The failure message is ignored, so the markers keep their previous state.
    */
   public void execute(String message) {
   }
}
