/*
 * Shows the settings screen for one chat or group preview, and lets the user replace the group
 * picture and save it. The preview arrives through a static field set by start(), and onResume
 * rebuilds the list adapter from it. A new picture comes from a gallery or camera result, which
 * starts MediaUploadService. The service's broadcast, received only between onStart and onStop,
 * launches a square crop of the returned file. The crop result sets the group's picture URL and
 * reveals the save button. Save sends the group through GroupPost.update behind a progress dialog
 * and hides the button again on success.
 */
package torsara.com.torsara.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.models.MeetGroup;
import torsara.com.torsara.framework.models.temp_models.ChatPreview;
import torsara.com.torsara.framework.serverapi.group.GroupPost;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;
import torsara.com.torsara.ui.adapters.ConversationSettingsAdapter;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class ChatSettingsActivity extends TorsaraActivity {
    private static final int WHERE_REQUEST_CODE = 8192;

    private static final int WHEN_REQUEST_CODE = 8193;

    private static final int WHO_REQUEST_CODE = 8194;

    private static final int ICON_REQUEST_CODE = 8195;

    private static final long ANIM_DURATION = 200;

    /**
     * Hand-off slot written by start() and emptied in onCreate, so a preview is consumed by one
     * creation only.
     */
    private static ChatPreview chatPreviewIn;

    /**
     * Static, so it outlives the activity instance; onResume, the save click and the crop result
     * all read it, and they dereference it without a null check except in onResume.
     */
    private static ChatPreview chatPreview;

    private String newImagePath = null;

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with onStart, so upload broadcasts start a crop only while the
        // activity is started.
        MediaUploadService.unregisterReciever(this, uploadPhotosBroadCastReciever);
    }

    @Override
    public void onStart() {
        super.onStart();
        MediaUploadService.registerBroadcast(this, uploadPhotosBroadCastReciever);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        // This moves the hand-off into chatPreview and clears the inbound field. If the activity
        // is created again without a preceding start(), e.g. on rotation, chatPreview keeps the
        // preview it had.
        if (chatPreviewIn != null) chatPreview = chatPreviewIn;
        chatPreviewIn = null;
        // A preview with a user gets the chat header; a group preview, or no preview at all, gets
        // the group header.
        if (chatPreview != null && chatPreview.getUser() != null) {
            ((TextView) findViewById(R.id.header)).setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_chat_info));
        } else {
            ((TextView) findViewById(R.id.header)).setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_group_info));
        }

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DefaultPB defaultPB = new DefaultPB(ChatSettingsActivity.this);
                defaultPB.show();
                // Created on the UI thread inside onClick, so the update callbacks can post their
                // dialog and button changes back to it.
                final Handler h = new Handler();
                new GroupPost(ChatSettingsActivity.this).update(chatPreview.getGroup(), newImagePath, new TAction<MeetGroup>() {
                    @Override
                    public void execute(MeetGroup param) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the dialog is still up, the save button is hidden only once
                                // the dismiss completes; otherwise it is hidden at once.
                                if (defaultPB != null && defaultPB.isShowing()) {
                                    defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            findViewById(R.id.save_btn).setVisibility(View.GONE);
                                        }
                                    });
                                    defaultPB.dismiss();
                                } else {
                                    findViewById(R.id.save_btn).setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                }, new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        // On failure only the dialog goes away, leaving the save button visible
                        // for another attempt.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (defaultPB != null && defaultPB.isShowing()) defaultPB.dismiss();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The preview travels in a static field instead of Intent extras, so the ChatPreview object is
     * never placed in the Intent.
     */
    public static void start(Context context, ChatPreview chatPreview) {
        chatPreviewIn = chatPreview;
        context.startActivity(new Intent(context, ChatSettingsActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop.REQUEST_CROP arrives after the broadcast receiver below launched the crop; a
        // cancelled crop is ignored.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(data);
            chatPreview.getGroup().setPicUrl("file://" + uri.getPath());
            newImagePath = "file://" + uri.getPath();
            ListView myLV = (ListView) findViewById(R.id.list_view);
            if (myLV.getAdapter() instanceof ConversationSettingsAdapter)
                ((ConversationSettingsAdapter) myLV.getAdapter()).notifyDataSetChanged();
            if (findViewById(R.id.save_btn).getVisibility() != View.VISIBLE)
                findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
        }
        if (requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY
                || requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA) {
            // The media setter resolves the chosen item to a URL, which is handed to the upload
            // service; that service's broadcast later drives the crop.
            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data,
                    new TAction<String>() {
                        public void execute(String result) {

                            RLog.d("RESULT RESULT RESULT", "URL ----->" + result);
                            MediaUploadService.startService(ChatSettingsActivity.this, result, MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatPreview != null) {
            ListView myLV = (ListView) findViewById(R.id.list_view);
            // A fresh adapter on every resume picks up any change made to chatPreview while away.
            myLV.setAdapter(new ConversationSettingsAdapter(this, chatPreview));
        }
    }

    private class UploadPhotosBroadCastReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("url");
            // Input and output are the same file, so the crop overwrites it in place; the result
            // is square and at most 640 by 640 pixels.
            new Crop(Uri.parse("file://" + path)).output(Uri.parse("file://" + path)).asSquare().withMaxSize(640, 640).start(ChatSettingsActivity.this);
        }

    }

    /**
     * One instance for the activity's life, so unregister receives the same object that register
     * was given.
     */
    UploadPhotosBroadCastReciever uploadPhotosBroadCastReciever = new UploadPhotosBroadCastReciever();
}
