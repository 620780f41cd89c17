package torsara.com.torsara.ui.fragment.abs;

class MapViewFragment$9$1 implements Runnable {
   final MapViewFragment$9 this$1;

   MapViewFragment$9$1(MapViewFragment$9 outer) {
      this.this$1 = outer;
   }

   /**
    * Delegates to refreshMyIcon on the enclosing fragment when run.
    */
   public void run() {
      this.this$1.this$0.refreshMyIcon();
   }
}
