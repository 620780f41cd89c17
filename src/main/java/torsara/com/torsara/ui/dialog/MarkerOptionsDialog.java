/*
 * Covers the screen with a transparent dialog that draws a marker bitmap centred on a given screen
 * point, with a dont_show text button above or below it. The positions are set in
 * onWindowFocusChanged because the views have measured sizes by then.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DpUtils;

public class MarkerOptionsDialog extends TransparentDialog {

    private final Bitmap bitmap;
    private final Point point;

    public MarkerOptionsDialog(Context context, Point p, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        this.point = p;
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_marker_options);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageView = (ImageView)findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        ImageView imageView = (ImageView)findViewById(R.id.image);

        // Centres the image on the point, shifted down by 4 dp.
        imageView.setX(point.x - (imageView.getWidth()/2));
        imageView.setY(point.y - (imageView.getHeight()/2) + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(),4));

        TextView dontShowBtn = (TextView)findViewById(R.id.dont_show_btn);
        // Centres the button horizontally over the image, whatever their widths.
        dontShowBtn.setX(imageView.getX() - (dontShowBtn.getWidth() - imageView.getWidth())/2);
        // The button normally sits 12 dp above the image's top minus its height. If the button
        // would rise more than 40 dp past the screen top, it is instead put at the image top plus
        // the button's height. Example: image y 50, height 100, button 40 gives 50 - 140 = -90,
        // which is below -80 when 40 dp is 80 px, so the button goes to y 90.
        if(imageView.getY() - (imageView.getHeight() + dontShowBtn.getHeight()) < -DpUtils.getPixelsFromDP(TorsaraApplication.getContext(),40)) {
            dontShowBtn.setY(imageView.getY() + dontShowBtn.getHeight());
        }else{
            dontShowBtn.setY(imageView.getY() - imageView.getHeight() - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(),12));
        }
        dontShowBtn.setVisibility(View.VISIBLE);

        super.onWindowFocusChanged(hasFocus);
    }


}
