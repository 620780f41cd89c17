package torsara.com.torsara.ui.fragment.abs;

import android.content.Intent;

import torsara.com.torsara.ui.activities.WhoActivity;

class MapViewFragment$15$1 implements Runnable {
   final MapViewFragment$15 this$1;

   MapViewFragment$15$1(MapViewFragment$15 outer) {
      this.this$1 = outer;
   }

   public void run() {
      Intent intent = new Intent(this.this$1.this$0.getActivity(), WhoActivity.class);
      // The extra is the int 1, so the receiver must read it as an int.
      intent.putExtra("is_from_quick_expose", 1);
      this.this$1.this$0.startActivity(intent);
   }
}
