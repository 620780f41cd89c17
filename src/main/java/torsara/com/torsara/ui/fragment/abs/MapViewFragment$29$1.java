package torsara.com.torsara.ui.fragment.abs;

import android.graphics.Point;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DpUtils;

/**
 * Places the image over the marker's screen point and the gallery button next to it, once the
 * image has a measured size.
 */
class MapViewFragment$29$1 implements ViewTreeObserver.OnPreDrawListener {
   final MapViewFragment$29 this$1;
   final ImageView val$imageView;
   final Point val$screenPosition;

   MapViewFragment$29$1(MapViewFragment$29 outer, ImageView imageView, Point screenPosition) {
      this.this$1 = outer;
      this.val$imageView = imageView;
      this.val$screenPosition = screenPosition;
   }

   public boolean onPreDraw() {
      // Centers the image horizontally on the point. Width 40 at x 100 gives x 80.
      this.val$imageView.setX((float)(this.val$screenPosition.x - this.val$imageView.getWidth() / 2));
      // An anchor Y of 1.0 puts the image fully above the point. Any other anchor centers it
      // vertically on the point.
      if(this.this$1.val$torsaraMarker.getAnchorY() == 1.0F) {
         this.val$imageView.setY((float)(this.val$screenPosition.y - this.val$imageView.getHeight()));
      } else {
         this.val$imageView.setY((float)(this.val$screenPosition.y - this.val$imageView.getHeight() / 2));
      }

      FrameLayout galleryButton = (FrameLayout)this.this$1.this$0.getView().findViewById(R.id.btn_upload_from_gallery);
      // Centers the button on the image. A button 60 wide over an image 40 wide shifts left by 10.
      galleryButton.setX(this.val$imageView.getX() - (float)((galleryButton.getWidth() - this.val$imageView.getWidth()) / 2));
      // place the button below the image when there is no room above it
      if(this.val$imageView.getY() - (float)galleryButton.getHeight() < 0.0F) {
         // Keeps an 8 dp gap between the image and the button, on either side.
         galleryButton.setY(this.val$imageView.getY() + (float)this.val$imageView.getHeight() + (float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 8));
      } else {
         galleryButton.setY(this.val$imageView.getY() - (float)galleryButton.getHeight() - (float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 8));
      }

      // Widths of 20 dp or less count as not yet measured. The listener stays and positions again
      // on the next frame.
      if(this.val$imageView.getWidth() > DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 20)) {
         this.val$imageView.setVisibility(0);
         this.this$1.this$0.startFadeInAnim(galleryButton);
         galleryButton.setVisibility(0);
         this.val$imageView.getViewTreeObserver().removeOnPreDrawListener(this);
      }

      return true;
   }
}
