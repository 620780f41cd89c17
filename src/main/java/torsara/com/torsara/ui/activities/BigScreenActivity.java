/*
 * Shows one image full screen with pinch zoom. The caller passes the image path in the
 * IMAGE_PATH_EXTRA extra, and onCreate hands it to ImageLoaderUtils. Once the bitmap arrives, the
 * callback puts it into big_picture_image and attaches a PhotoViewAttacher to that view.
 */
package torsara.com.torsara.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BigScreenActivity  extends SlideInActivity{


    public static final String IMAGE_PATH_EXTRA = "image_path_extra";
    public static final String IMAGE_ATTACHMENT_ID = "image_attachment_id";

    private PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String path = intent.getStringExtra(IMAGE_PATH_EXTRA);
        intent.getIntExtra(IMAGE_ATTACHMENT_ID, -1);

        final ImageView iv = (ImageView)findViewById(R.id.big_picture_image);

        new ImageLoaderUtils().loadImage(path, new TAction<Bitmap>() {
            @Override
            public void execute(Bitmap bitmap) {
                iv.setImageBitmap(bitmap);
                // Created inside the callback, after the bitmap is set, and held in a field so the
                // zoom handler stays referenced while the screen is open.
                attacher = new PhotoViewAttacher(iv);
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_big_screen;
    }

    @Override
    public String getTopTitle() {
        return "";
    }
}
