package torsara.com.torsara.ui.fragment.abs;

class MapViewFragment$2$1 implements Runnable {
   final MapViewFragment$2 this$1;

   MapViewFragment$2$1(MapViewFragment$2 outer) {
      this.this$1 = outer;
   }

   /**
    * Delegates to refreshMyIcon on the enclosing fragment when run.
    */
   public void run() {
      this.this$1.this$0.refreshMyIcon();
   }
}
