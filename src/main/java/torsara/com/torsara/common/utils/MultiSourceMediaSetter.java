package torsara.com.torsara.common.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.interfaces.wrappers.TAction2Params;
import torsara.com.torsara.ui.dialog.SelectImageSourceDialog;

/**
 * Lets the user take a photo or pick one from the gallery. The result comes back to the caller's
 * onActivityResult with request code 4096 (camera) or 4097 (gallery), where onActivityResultURL
 * turns it into a file:// URL of a local copy.
 */
public class MultiSourceMediaSetter {

    public static final int REQUEST_CODE_CAMERA = 4096;
    public static final int REQUEST_CODE_GALLERY = 4097;

    private static final String TAG = "MultiSourceMediaSetter";

    /**
     * Where the camera writes the photo being taken.
     */
    private static File cameraFile;

    public static void initiatePhotoOnlySelectionSelection(final Activity activity) {
        showSourceDialog(activity, new TAction2Params<Intent, Integer>() {
            @Override
            public void execute(Intent intent, Integer requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    public static void initiatePhotoOnlySelectionSelection(final Fragment fragment) {
        showSourceDialog(fragment.getActivity(), new TAction2Params<Intent, Integer>() {
            @Override
            public void execute(Intent intent, Integer requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        });
    }

    private static void showSourceDialog(final Context context, final TAction2Params<Intent, Integer> starter) {
        new SelectImageSourceDialog(context, new Action() {
            @Override
            public void execute() {
                // The camera app gets a content URI to write to (from targetSdk 24 on, a file:// URI
                // may not leave the app); the manifest's FileProvider serves the cache folder.
                cameraFile = new File(context.getCacheDir(), "photo" + new Date().getTime() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                starter.execute(intent, REQUEST_CODE_CAMERA);
            }
        }, new Action() {
            @Override
            public void execute() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                starter.execute(intent, REQUEST_CODE_GALLERY);
            }
        }).show();
    }

    /**
     * Only a RESULT_OK result gives a URL. A gallery picture is copied into the cache directory
     * unless it already is a local file.
     */
    public static void onActivityResultURL(Activity activity, int requestCode, int resultCode, Intent data, TAction<String> onUrl) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA && cameraFile != null) {
            onUrl.execute("file://" + cameraFile.getAbsolutePath());
        } else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if ("file".equals(uri.getScheme())) {
                onUrl.execute("file://" + uri.getPath());
                return;
            }
            File copy = new File(activity.getCacheDir(), "gallery" + new Date().getTime());
            try {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                onUrl.execute("file://" + copy.getAbsolutePath());
            } catch (IOException e) {
                RLog.d(TAG, "gallery picture not read: " + e.getMessage());
            }
        }
    }
}
