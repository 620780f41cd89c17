package torsara.com.torsara.ui.fragment.abs;

import android.view.MotionEvent;
import android.view.View;

class MapViewFragment$9$2 implements View.OnTouchListener {
   final MapViewFragment$9 this$1;

   MapViewFragment$9$2(MapViewFragment$9 outer) {
      this.this$1 = outer;
   }

   /**
    * Any touch clears focusOnMe. Returning false leaves the event unconsumed, so the view still
    * handles the gesture.
    */
   public boolean onTouch(View view, MotionEvent event) {
      this.this$1.this$0.focusOnMe = false;
      return false;
   }
}
