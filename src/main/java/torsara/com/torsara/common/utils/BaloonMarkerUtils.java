/*
 * Draws map marker bitmaps: a rounded balloon with two centred text lines and a pointer, set above
 * a circular user photo, plus a meeting marker that places a photo inside a drawable. Every size
 * comes from dp values converted by DpUtils. The user's own marker uses a 60 dp photo circle and
 * others use 42 dp; the own marker is drawn translucent while MeetingManager reports it is not
 * visible on the map.
 */
package torsara.com.torsara.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.MeetingManager;

public class BaloonMarkerUtils {

    /**
     * Builds a 42 dp balloon with 13 dp white text (-1 is opaque white) that is never faded; the
     * anchor (0.5, 1.0) puts the bottom centre of the bitmap, the bottom of the photo circle, on
     * the map position.
     */
    public static MarkerOptions generateBaloonMarker(boolean isMine, String userCount, String firstUserName, Bitmap bitmap) {
        int bkg = TorsaraApplication.getContext().getResources().getColor(isMine ? R.color.blue_chill : R.color.seagull);
        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(textAsBitmapWithBackground(userCount, firstUserName, bkg, 42, DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 13), -1, bitmap)))
                .anchor(0.5f, 1.0f);
    }

    /**
     * Returns the same balloon image as a plain Bitmap, using 60 dp for the user's own marker and
     * 42 dp for others.
     */
    public static Bitmap getRoundUserMarkerWithETA(boolean isMine, String userCount, String firstUserName, Bitmap bitmap) {
        int bkg = TorsaraApplication.getContext().getResources().getColor(isMine ? R.color.blue_chill : R.color.seagull);
        int widthInDp = isMine ? 60 : 42;
        boolean withAlpha = false;
        // Only the user's own marker is ever faded.
        if (isMine && !MeetingManager.INSTANCE.isVisibleOnMap()) {
            withAlpha = true;
        }
        return textAsBitmapWithBackground(userCount, firstUserName, bkg, widthInDp, DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 13), -1, bitmap, withAlpha);
    }

    private static Bitmap textAsBitmapWithBackground(String userCount, String firstUserName, int bkg, int widthInDp, float textSize, int textColor, Bitmap bitmap) {
        return textAsBitmapWithBackground(userCount, firstUserName, bkg, widthInDp, textSize, textColor, bitmap, false);
    }


    /**
     * The bitmap stacks three parts vertically: the text balloon, a triangle pointer, and the
     * photo circle after a 1 dp gap, so the total height is height + triangleHeight + (widthInDp +
     * 1) dp.
     */
    private static Bitmap textAsBitmapWithBackground(String userCount, String firstUserName, int bkg, int widthInDp, float textSize, int textColor, Bitmap bitmap, boolean withAlpha) {
        Paint paintBkg;
        int radius = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 20);

        paintBkg = new Paint();
        paintBkg.setAntiAlias(true);
        paintBkg.setColor(bkg);
        paintBkg.setStyle(Paint.Style.FILL);

        Paint bp = new Paint();


        // lower line - bold text
        Paint paintSubText = new Paint();
        paintSubText.setAntiAlias(true);
        paintSubText.setTextSize(textSize);
        paintSubText.setColor(textColor);
        paintSubText.setTextAlign(Paint.Align.CENTER);
        paintSubText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // upper line - slightly smaller text
        Paint paintTopText = new Paint();
        paintTopText.setAntiAlias(true);
        paintTopText.setTextSize(textSize - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2));
        paintTopText.setColor(textColor);
        paintTopText.setTextAlign(Paint.Align.CENTER);

        int minWidth = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 60);
        int minHeight = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 38);
        int padding = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 10);

        // The width fits the wider of the two strings plus padding on both sides. For example, if
        // padding converts to 20 px and userCount measures 30 px, the result is 70, which is then
        // raised to minWidth when minWidth is larger, say 120.
        int width = (int) Math.max(paintSubText.measureText(userCount) + 2 * padding, paintSubText.measureText(firstUserName) + 2 * padding);
        if (width < minWidth) width = minWidth;

        float base = (int) -paintSubText.ascent();

        // The height allows room for two text lines less 2 dp. For example, a textSize of 26 px
        // with 2 dp equal to 4 px gives 48, which is raised to minHeight when that is larger.
        int height = (int) ((2 * textSize) - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2));
        if (height < minHeight) height = minHeight;

        int triangleHeight = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 7);

        Bitmap image = Bitmap.createBitmap(width, height + triangleHeight + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp + 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // The integer division runs first, so a height of 76 gives 19 * 3 = 57 as the lower text
        // baseline.
        int baseLocationName = (height / 4) * 3;

        int centerWidth = width / 2;
        // The photo circle is centred horizontally by subtracting half of its pixel width from the
        // centre, and it sits just below the pointer tip.
        canvas.drawBitmap(getRoundUserMarker(bkg, bitmap, widthInDp, withAlpha), (width / 2) - (DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp) / 2), height + triangleHeight + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 1), bp);

        RectF rectBkg = new RectF(0, 0, width, height);

        // The balloon and pointer are filled with the same paint, so they read as a single shape.
        canvas.drawRoundRect(rectBkg, radius, radius, paintBkg);
        Path path = new Path();
        // The pointer runs from 5 dp left of centre on the balloon's bottom edge down to the tip
        // and back up to 5 dp right; the FILL style closes this contour into a solid triangle.
        path.moveTo(centerWidth - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 5), height);
        path.lineTo(centerWidth, height + triangleHeight);
        path.lineTo(centerWidth + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 5), height);
        path.moveTo(centerWidth - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 5), height);
        canvas.drawPath(path, paintBkg);


        // The upper baseline sits a quarter of the way down, plus half the smaller text size. For
        // example, height 76 and textSize 26 with 2 dp equal to 4 px gives 19 + 11 = 30.
        float baseline1 = (height / 4) + ((textSize - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2)) / 2);
        float baseline2 = baseLocationName;
        // The x position is width / 2 because both text paints align to CENTER.
        canvas.drawText(firstUserName, (width / 2), baseline1, paintTopText);
        canvas.drawText(userCount, (width / 2), baseline2, paintSubText);


        return image;
    }


    /**
     * Produces a copy 4 dp larger in each dimension, with the picture clipped to a circle whose
     * radius is half the smaller side; a 100 x 80 source gives a radius of 40.
     */
    private static Bitmap roundBitmap(Bitmap bitmap) {
        Bitmap output;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int radius = Math.min(h / 2, w / 2);
        output = Bitmap.createBitmap(w + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 4), h + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 4), Bitmap.Config.ARGB_8888);

		/*here i have drawn round bitmap*/
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        // Fills the canvas with fully transparent pixels so that only the circle area ends up
        // visible.
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2), (h / 2) + DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2), radius, p);

        // SRC_IN keeps the bitmap's pixels only where the circle has already been drawn, so the
        // area outside the circle stays transparent.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2), DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2), p);

        return output;
    }

    /**
     * Scales the photo to a square of the background width minus 12 dp and draws it with a 6 dp
     * inset, leaving a 6 dp margin on the left and right. The decoded background and the scaled
     * picture are recycled once they have been drawn into the returned bitmap.
     */
    public static Bitmap createMeetingMarker(Bitmap userPic) {
        Bitmap background = BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), R.drawable.btn_event_location_map);
        userPic = Bitmap.createScaledBitmap(userPic, background.getWidth() - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 12), background.getWidth() - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 12), true);
        Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(userPic, DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 6), DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 6), null);
        background.recycle();
        userPic.recycle();
        return bmOverlay;
    }

    /**
     * The photo is scaled to (widthInDp - 8) dp and rounded, which adds 4 dp, and is then placed
     * on a filled widthInDp circle of colour bkg. With 42 dp, the 34 dp photo circle is centred at
     * 21 dp, leaving a 4 dp coloured ring.
     */
    public static Bitmap getRoundUserMarker(int bkg, Bitmap bitmap, int widthInDp, boolean withAlpha) {
        bitmap = roundBitmap(Bitmap.createScaledBitmap(bitmap, DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp - 8), DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp - 8), true));

        Paint paintBkg;
        paintBkg = new Paint();
        paintBkg.setAntiAlias(true);
        paintBkg.setColor(bkg);
        paintBkg.setStyle(Paint.Style.FILL);

        int width = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp);
        int height = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        int centerWidth = width / 2;
        canvas.drawCircle(centerWidth, centerWidth, width / 2, paintBkg);
        // The x offset centres the (widthInDp - 4) dp rounded bitmap, and the 2 dp top offset
        // matches that centring vertically.
        canvas.drawBitmap(bitmap, centerWidth - (DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), widthInDp - 4) / 2), DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 2), paintBkg);

        Bitmap copyBitmap = image;
        // Fading redraws the image onto a new bitmap with paint alpha 180 of 255, about 70%
        // opacity.
        if (withAlpha) {
            copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint1 = new Paint();
            paint1.setAlpha(180);
            Canvas paintCanvas = new Canvas(copyBitmap);
            paintCanvas.drawBitmap(image, 0, 0, paint1);
        }
        return copyBitmap;
    }

    /**
     * Other users' markers use a 42 dp circle and are never faded.
     */
    public static Bitmap getUserMarker(int bkg, Bitmap bitmap) {
        return getRoundUserMarker(bkg, bitmap, 42, false);
    }

    /**
     * The user's own marker uses a 60 dp circle and is faded while MeetingManager reports that it
     * is not visible on the map.
     */
    public static Bitmap getMyMarker(int bkg, Bitmap bitmap) {
        return getRoundUserMarker(bkg, bitmap, 60, !MeetingManager.INSTANCE.isVisibleOnMap());
    }

}
