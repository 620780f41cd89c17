/*
 * Collects a display name and a profile picture for the signed-in user, then saves them with
 * UserUpdate and moves on to MapNavigationActivity. The picture path runs in a loop: a tap on the
 * image opens the gallery or camera chooser, the chosen URL goes to MediaUploadService, and the
 * service's broadcast "url" starts a square crop. The crop result comes back through
 * onActivityResult into setImage, which stores it in imagePath. The broadcast receiver is
 * registered only between onStart and onStop, so a broadcast sent while the screen is stopped
 * never reaches the crop step.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.serverapi.user.UserUpdate;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.dialog.DefaultPB;

/*
* Class for get and Create new user profile - user name and user image
* */

public class CreateProfileActivity extends Activity {
    private String imagePath = "";

    /**
     * Receives MediaUploadService broadcasts; onStart registers it and onStop unregisters it.
     */
    UploadPhotosBroadCastReciever uploadPhotosBroadCastReciever = new UploadPhotosBroadCastReciever();

    /**
     * Stores the path for the next updateProfile call, then loads the bitmap asynchronously and
     * shows it in the profile image view when the callback fires.
     */
    public void setImage(final String imagePath) {
        CreateProfileActivity.this.imagePath = imagePath;

        RLog.d("RESULT RESULT RESULT", "setImagePath ----->" + imagePath);

        new ImageLoaderUtils().loadPicture(imagePath, new TAction<Bitmap>() {
            @Override
            public void execute(Bitmap param) {
                ((ImageView) findViewById(R.id.sign_in_user_iamge)).setImageBitmap(param);
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Uri outputUri = Crop.getOutput(data);
            setImage("file://"+outputUri.getPath());
        }

        // results of the photo source chooser
        if (requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY ||
                requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA) {
            // Only the picked URL is handled here; cropping waits until the service's broadcast
            // reaches UploadPhotosBroadCastReciever.
            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data,
                    new TAction<String>() {
                        @Override
                        public void execute(String url) {
                            RLog.d("RESULT RESULT RESULT", "URL ----->" + url);
                            MediaUploadService.startService(CreateProfileActivity.this,
                                    url, MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
                        }
                    });
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Unregistering in onStop pairs with the registration in onStart, so each visible period
        // registers exactly once.
        MediaUploadService.unregisterReciever(CreateProfileActivity.this, uploadPhotosBroadCastReciever);
    }

    @Override
    public void onStart(){
        super.onStart();
        MediaUploadService.registerBroadcast(CreateProfileActivity.this,uploadPhotosBroadCastReciever);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);

        // Prefilling and the isFirstSignIn flag happen only when a user is already signed in;
        // otherwise the form starts blank.
        if (UserManager.getInstance().getCurrentUser()!=null){
            initProfile();
            QuickBloxManager.getInstance().isFirstSignIn=true;
        }

        findViewById(R.id.name_edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(CreateProfileActivity.this,"Create profile","Signup", "Create_profile_Input_name");
            }
        });

        findViewById(R.id.sign_in_user_iamge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(CreateProfileActivity.this,"Create profile","Signup", "Create_profile_Upload_pic");
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(CreateProfileActivity.this);
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(CreateProfileActivity.this,"Create profile","Signup", "Create_profile_Let's_go");
                updateProfile();
            }
        });


    }

    private void initProfile() {
        // A server name of null, empty or the literal text "null" leaves the field blank, so the
        // word "null" is never shown as a name.
        if (UserManager.getInstance().getCurrentUser().getServerName()!=null &&
                !UserManager.getInstance().getCurrentUser().getServerName().isEmpty() &&
                !UserManager.getInstance().getCurrentUser().getServerName().equals("null")){
            ((EditText)findViewById(R.id.name_edit_text)).setText(
                    UserManager.getInstance().getCurrentUser().getServerName());
        }

        // The stored picture URL is only displayed here; imagePath stays empty, so saving without
        // picking a new photo sends an empty path.
        if (UserManager.getInstance().getCurrentUser().getPicUrl()!=null &&
                !UserManager.getInstance().getCurrentUser().getPicUrl().isEmpty()){
            new ImageLoaderUtils().loadImageWithUrlVerify(
                    UserManager.getInstance().getCurrentUser().getPicUrl(),
                    (ImageView) findViewById(R.id.sign_in_user_iamge));
        }
    }

    /**
     * Sends the entered name and picture to the server, then opens the map screen
     */
    final void updateProfile(){
        EditText nameET=(EditText)findViewById(R.id.name_edit_text);
        // An empty name blocks the request and puts focus back on the field; the name is not
        // trimmed, so a name of only spaces passes.
        if (nameET.getText().toString().isEmpty()) {
            Toast.makeText(CreateProfileActivity.this,"Please enter your name",Toast.LENGTH_SHORT).show();
            nameET.requestFocus();
        } else {
            // The Handler is created on the UI thread during the click, so the callbacks below can
            // run on any thread and still touch the dialog and views.
            final Handler handler = new Handler();
            final DefaultPB defaultPB = new DefaultPB(CreateProfileActivity.this);
            defaultPB.show();

            new UserUpdate(this)
                    .request(nameET.getText().toString(),imagePath,
                            new Action() {
                                @Override
                                public void execute() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The listener is attached before dismiss so
                                            // navigation happens only after the dialog has closed;
                                            // if the dialog is already gone, navigation happens
                                            // immediately.
                                            if (defaultPB != null && defaultPB.isShowing()) {
                                                defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        startActivity(new Intent(CreateProfileActivity.this, MapNavigationActivity.class));
                                                        // Finishing removes this screen from the back stack,
                                                        // so Back from the map does not return to profile
                                                        // creation.
                                                        finish();
                                                    }
                                                });
                                                defaultPB.dismiss();
                                            } else {
                                                startActivity(new Intent(CreateProfileActivity.this, MapNavigationActivity.class));
                                                finish();
                                            }
                                        }
                                    });
                                }
                            },
                            new TAction<String>() {
                                @Override
                                public void execute(final String param) {
                                    // A null error message is ignored entirely, which leaves the
                                    // progress dialog showing.
                                    if (param != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (defaultPB != null && defaultPB.isShowing()) {
                                                    defaultPB.dismiss();
                                                }
                                                Toast.makeText(CreateProfileActivity.this, param, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
        }
    }

    /**
     * Turns each finished media broadcast into a crop of the file it names.
     */
    private class UploadPhotosBroadCastReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RLog.d("AAAAAAAABB", "OnRecieve ----->" + imagePath);
            String url= intent.getStringExtra("url");
            // Input and output are the same file, so the crop overwrites the picked image; the
            // result is square and at most 640 by 640 pixels, and it returns to onActivityResult
            // with Crop.REQUEST_CROP.
            new Crop(Uri.parse("file://" + url)).output(Uri.parse("file://" + url))
                    .asSquare()
                    .withMaxSize(640, 640)
                    .start(CreateProfileActivity.this);
        }
    }
}
