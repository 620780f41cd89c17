/*
 * Decodes a picture file on the IntentService worker thread, scales it by request type, turns it
 * upright from its EXIF orientation and writes the result to a PNG in the cache directory. Callers
 * start it with startService and listen through registerBroadcast. They then receive a BMP_ACTION
 * broadcast whose extras give success, the temp file path and the video URL passed in. The static
 * orientation and videoUrl fields carry per-request values from onHandleIntent into the scaling
 * and reporting methods, and each intent overwrites them.
 */
package torsara.com.torsara.framework.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MediaUploadService extends IntentService
{
    /**
     * Type 0 scales to 256 pixels wide and type 3 to 2048; these are the two types
     * getScaledAndRotatedByType handles.
     */
    public static final int TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD = 0;
    public static final int TYPE_SIMPLE_UPLOAD = 3;

    public static final String URL_PARAM_EXTRA = "url_param";
    public static final String TYPE_PARAM_EXTRA = "type_param";
    public static final String URL_VIDEO_PARAM_EXTRA = "url_video_param";

    public static final String URL_EXTRA = "url";
    public static final String URL_VIDEO_EXTRA = "url_video";
    public static final String SUCCESS_EXTRA = "success";

    public static final String BMP_ACTION = "BMP_ACTION";

    public static ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();

    public static int orientation = 0;

    public static String videoUrl = null;

    public MediaUploadService()
    {
        super("MediaUploadService");
    }

    public MediaUploadService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving memory for large photos at the
        // cost of the alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        String url = intent.getStringExtra(URL_PARAM_EXTRA);
        videoUrl = intent.getStringExtra(URL_VIDEO_PARAM_EXTRA);

        int type = intent.getIntExtra(TYPE_PARAM_EXTRA, 0);

        Bitmap bmp = BitmapFactory.decodeFile(url.replaceAll("file://", ""), options);
        // A file that is no picture decodes to null.
        if (bmp == null)
        {
            returnFailResult();
            return;
        }

        try
        {
            ExifInterface exif = new ExifInterface(url.replaceAll("file://", ""));
            // Defaults to 1, the EXIF value for an upright image, when the tag is absent.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        Bitmap scaled = getScaledAndRotatedByType(bmp, type);
        // The source is recycled only when scaling produced a new bitmap, so the one handed on is
        // never freed here.
        if (scaled != bmp) bmp.recycle();

        switch (type)
        {
            case TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD:
            case TYPE_SIMPLE_UPLOAD:
                returnSuccessResult(scaled);
                break;
        }
    }

    private void returnSuccessResult(Bitmap scaled)
    {
        Intent intentUpdate = new Intent();

        intentUpdate.setAction(BMP_ACTION);
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);

        // The millisecond timestamp in the name keeps successive results from overwriting each
        // other.
        String path = getCacheDir() + "/" + "temp" + new Date().getTime() + ".png";

        saveFileToTemp(scaled, path);

        // The bitmap is freed once written; receivers get only the file path, not the pixels.
        scaled.recycle();

        intentUpdate.putExtra(SUCCESS_EXTRA, true);
        intentUpdate.putExtra(URL_EXTRA, path);
        // The video URL is echoed back unchanged so the receiver can pair it with the picture.
        intentUpdate.putExtra(URL_VIDEO_EXTRA, videoUrl);

        sendBroadcast(intentUpdate);
    }

    private void returnFailResult()
    {
        Intent intentUpdate = new Intent();

        intentUpdate.setAction(BMP_ACTION);
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);

        intentUpdate.putExtra(URL_EXTRA, "");
        intentUpdate.putExtra(SUCCESS_EXTRA, false);

        sendBroadcast(intentUpdate);
    }

    public static void saveFileToTemp(Bitmap scaled, String path)
    {
        if (scaled == null || path == null)
        {
            return;
        }

        File file = new File(path);
        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(file);

            // PNG is lossless, so the quality value 85 does not change the output.
            scaled.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the path and type are set, so the video extra read in onHandleIntent is null for
     * intents started here.
     */
    public static void startService(Context context, String imageFile, int type)
    {
        Intent intent = new Intent(context, MediaUploadService.class);
        intent.putExtra(URL_PARAM_EXTRA, imageFile);
        intent.putExtra(TYPE_PARAM_EXTRA, type);

        context.startService(intent);
    }

    public static void registerBroadcast(Context context, BroadcastReceiver broadcastReceiver)
    {
        // The filter needs the DEFAULT category because both result methods add it to their
        // broadcasts.
        IntentFilter intentFilter = new IntentFilter(BMP_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregisterReciever(Context context, BroadcastReceiver broadcastReceiver)
    {
        context.unregisterReceiver(broadcastReceiver);
    }

    public Bitmap getScaledAndRotatedByType(Bitmap original, int type)
    {
        Bitmap rot = null;

        if (type == TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD)
        {
            rot = getScaled(original, 256);
        } else if (type == TYPE_SIMPLE_UPLOAD)
        {
            rot = getScaled(original, 2048);
        }

        Matrix matrix = new Matrix();

        // EXIF values 6, 3 and 8 mean the picture must turn 90, 180 and 270 degrees to stand
        // upright.
        if (orientation == 6)
        {
            matrix.postRotate(90);
        } else if (orientation == 3)
        {
            matrix.postRotate(180);
        } else if (orientation == 8)
        {
            matrix.postRotate(270);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(rot, 0, 0, rot.getWidth(), rot.getHeight(), matrix, true);

        // Only for those three values is the scaled copy freed and replaced by the rotated one.
        // Any other value returns the scaled bitmap as it is.
        if (orientation == 6 || orientation == 3 || orientation == 8)
        {
            rot.recycle();
            rot = rotatedBitmap;
        }

        return rot;
    }

    public Bitmap getScaled(Bitmap bm, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Both factors come from the width, so the height keeps the aspect ratio. For example,
        // 4000 by 3000 scaled to 256 gives a factor of 0.064 and a 256 by 192 result.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newWidth) / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }
}
