/*
 * Builds a new group from the people currently in MeetingManager's who list. It shows them as a
 * comma list, lets the user name the group and attach a photo, then creates the group on the
 * server. The photo takes several hops: MultiSourceMediaSetter picks an image and
 * MediaUploadService scales it. The service's broadcast then reaches the receiver registered
 * between onStart and onStop, which starts a square crop. The crop result finally sets imagePath
 * and the preview. On a successful create the returned group replaces the manager's group, the who
 * list is cleared, and the activity finishes with RESULT_OK.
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
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class SelectGroupNameDialogActivity extends Activity
{


    /**
     * Stays empty until a crop result arrives, and is passed unchanged to GroupPost.create when OK
     * is tapped.
     */
    private String imagePath = "";

    /**
     * Stores the path for group creation and loads it asynchronously into the add-image button,
     * which also serves as the preview.
     */
    public void setImage(String imagePath){
        this.imagePath = imagePath;

        RLog.d("RESULT RESULT RESULT", "setImagePath ----->" + imagePath);

        new ImageLoaderUtils().loadPicture(imagePath, new TAction<Bitmap>() {
            @Override
            public void execute(Bitmap param) {
                ((ImageView)findViewById(R.id.add_image_btn)).setImageBitmap(param);

            }
        });

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK){
            Uri resultUri = Crop.getOutput(data);

            setImage("file://"+resultUri.getPath());
        }

        // Gallery or camera result: the chosen media's URL goes to MediaUploadService for
        // scale-and-upload. The crop starts only when the service broadcasts back.
        if(requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY || requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA) {
            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data, new TAction<String>() {
                @Override
                public void execute(String url) {
                    RLog.d("RESULT RESULT RESULT", "URL ----->" + url);
                    MediaUploadService.startService(SelectGroupNameDialogActivity.this, url, MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
                }
            });
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Paired with the registration in onStart, so upload broadcasts are received, and crops
        // started, only while the activity is started.
        MediaUploadService.unregisterReciever(this, uploadPhotosBroadCastReciever);
    }

    @Override
    public void onStart(){
        super.onStart();
        MediaUploadService.registerBroadcast(this, uploadPhotosBroadCastReciever);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_group_name);
        // Starts with the hardcoded_string_me string and appends ", name" per person, so two
        // people Ann and Bob give that string followed by ", Ann, Bob".
        String list = TorsaraApplication.getContext().getString(R.string.hardcoded_string_me);

        // Expects getWho() to be non-null here, since iterating a null list throws
        // NullPointerException.
        for (User ppl : MeetingManager.INSTANCE.getWho()) {
            list += ", "+ppl.getName();
        }
        ((TextView)findViewById(R.id.group_members_text)).setText(list);
        initButtons();
    }

    private void initButtons() {
        findViewById(R.id.add_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(SelectGroupNameDialogActivity.this,"New group","Create group","New_group_Group_photo");
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(SelectGroupNameDialogActivity.this);
            }
        });

        // Tapping the name field only logs an analytics event; the name itself is read when OK is
        // tapped.
        findViewById(R.id.select_group_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(SelectGroupNameDialogActivity.this,"New group","Create group","New_group_Name_the_group");
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(SelectGroupNameDialogActivity.this,"New group","Create group","New_group_Cancel");
                finish();
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(SelectGroupNameDialogActivity.this,"New group","Create group","New_group_Done");
                // A missing or empty name field shows an error toast and sends nothing.
                if (findViewById(R.id.select_group_name) == null ||
                        ((EditText) findViewById(R.id.select_group_name)).getText().toString().isEmpty()) {
                    Toast.makeText(SelectGroupNameDialogActivity.this,
                            TorsaraApplication.getContext().getString(R.string.toast_error_name_this_group),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The group gets the current who list and the typed name, and the image
                    // travels separately as imagePath.
                    final MeetGroup meetGroup = new MeetGroup();
                    meetGroup.setMembers(MeetingManager.INSTANCE.getWho());
                    meetGroup.setName(((EditText) findViewById(R.id.select_group_name)).getText().toString());
                    // Created on the main thread so the server callbacks, which may arrive on
                    // another thread, can post their UI work here.
                    final Handler handler = new Handler();
                    final DefaultPB defaultPB = new DefaultPB(SelectGroupNameDialogActivity.this);
                    defaultPB.show();
                    new GroupPost(SelectGroupNameDialogActivity.this).create(meetGroup, imagePath,
                            new TAction<MeetGroup>() {
                                @Override
                                public void execute(MeetGroup param) {
                                    // The manager is updated on the callback thread before
                                    // posting. A null group skips that update but still finishes
                                    // with RESULT_OK.
                                    if (param != null) {
                                        MeetingManager.INSTANCE.setGroup(param);
                                        MeetingManager.INSTANCE.setWho(null);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When the dialog is showing, the result is set and
                                            // the activity finished only in its dismiss listener,
                                            // after the dialog has closed.
                                            if (defaultPB != null && defaultPB.isShowing()) {
                                                defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        SelectGroupNameDialogActivity.this.setResult(RESULT_OK);
                                                        SelectGroupNameDialogActivity.this.finish();
                                                    }
                                                });
                                                defaultPB.dismiss();
                                            } else {
                                                SelectGroupNameDialogActivity.this.setResult(RESULT_OK);
                                                SelectGroupNameDialogActivity.this.finish();
                                            }
                                        }
                                    });
                                }
                            },
                            new TAction<String>() {
                                @Override
                                public void execute(String param) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the dialog closes and a generic error
                                            // toast appears. The activity stays open with the
                                            // entered name and photo for another try.
                                            if (defaultPB != null && defaultPB.isShowing()) {
                                                defaultPB.dismiss();
                                            }
                                            Toast.makeText(SelectGroupNameDialogActivity.this,
                                                    TorsaraApplication.getContext().getString(R.string.toast_error_in_last_action),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                    );

                }
            }
        });
    }

    @Override
    public void onResume()
    {
        // With no signed-in user the app is relaunched and restartApp finishes this activity;
        // super.onResume still runs afterwards, as the framework requires.
        if ( UserManager.getInstance().getCurrentUser()==null )
        {
            restartApp();
        }
        super.onResume();
    }

    private void restartApp()
    {
        // The launch intent is the app's main entry; CLEAR_TOP removes activities above it if it
        // is already in the task.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Kept in a field so the same instance is registered in onStart and unregistered in onStop.
     */
    UploadPhotosBroadCastReciever uploadPhotosBroadCastReciever = new UploadPhotosBroadCastReciever();
    private class UploadPhotosBroadCastReciever extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            RLog.d("AAAAAAAABB", "OnRecieve ----->" + imagePath);
            String uri = intent.getStringExtra("url");
            new Crop(Uri.parse("file://"+uri)).output(Uri.parse("file://"+uri)).asSquare().withMaxSize(640,640).start(SelectGroupNameDialogActivity.this);
        }
    }
}
