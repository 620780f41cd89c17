package torsara.com.torsara.common.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.TAction;

/**
 * Loads pictures through the image loader TorsaraApplication sets up. Accepts http(s), file:// and
 * drawable:// URLs; a bare path is read as a file. A null, empty or "null" URL loads nothing. The
 * bitmap callbacks run on the main thread, and only for a picture that loaded.
 */
public class ImageLoaderUtils {

    /**
     * Side, in dp, of the copies loadSmallImage gives; the largest marker picture is 60dp.
     */
    private static final int SMALL_IMAGE_DP = 60;

    /**
     * cached: remote pictures, kept in the memory and disk caches. Otherwise read fresh each
     * time: local pictures being edited, and the marker copies.
     */
    private static DisplayImageOptions options(boolean cached) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(cached)
                .cacheOnDisk(cached)
                .considerExifParams(true)
                .handler(new Handler(Looper.getMainLooper()))
                .build();
    }

    public void loadImageWithUrlVerify(String url, final ImageView imageView) {
        final String verified = verify(url);
        if (verified != null && imageView != null) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage(verified, imageView, options(true));
                }
            });
        }
    }

    /**
     * A picture the user is choosing or has just cropped, so never from a cache.
     */
    public void loadPicture(String url, TAction<Bitmap> onLoaded) {
        load(url, new ImageSize(0, 0), options(false), onLoaded, false);
    }

    public void loadImage(String url, TAction<Bitmap> onLoaded) {
        load(url, new ImageSize(0, 0), options(true), onLoaded, false);
    }

    /**
     * Gives a scaled-down bitmap of its own, which the caller may recycle.
     */
    public void loadSmallImage(String url, TAction<Bitmap> onLoaded) {
        int side = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), SMALL_IMAGE_DP);
        load(url, new ImageSize(side, side), options(false), onLoaded, true);
    }

    private void load(String url, final ImageSize size, final DisplayImageOptions options, final TAction<Bitmap> onLoaded, final boolean isSmallCopy) {
        final String verified = verify(url);
        if (verified == null) {
            return;
        }
        // Started from the main thread, so that a picture already in memory is also handed over
        // there.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // A target without a URI of its own, so that loads of the same URL don't cancel
                // each other; a zero size means the loader's configured maximum.
                NonViewAware target = new NonViewAware(size, ViewScaleType.CROP);
                ImageLoader.getInstance().displayImage(verified, target, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null && onLoaded != null) {
                            onLoaded.execute(isSmallCopy ? scaledCopy(loadedImage, size.getWidth()) : loadedImage);
                        }
                    }
                });
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static Bitmap scaledCopy(Bitmap bitmap, int maxSide) {
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap copy = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (copy == bitmap) {
            copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
        return copy;
    }

    private static String verify(String url) {
        if (url == null || url.trim().isEmpty() || url.equals("null")) {
            return null;
        }
        return url.startsWith("/") ? "file://" + url : url;
    }
}
