/*
 * Runs the side menu: a collapsible profile panel for editing name and photo, plus contact, invite
 * and terms actions. A photo goes through several steps in order. Tapping the picture starts a
 * gallery or camera pick, whose result starts MediaUploadService. The service's broadcast makes
 * the receiver crop the file. The crop result calls setImage, which stores imagePath. Save then
 * sends the name with imagePath through UserUpdate. The receiver is registered only between
 * onStart and onStop. animateUpOrDown opens or closes the panel, and isAnimate stops overlapping
 * runs.
 */
package torsara.com.torsara.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.MultiSourceMediaSetter;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.serverapi.user.UserUpdate;
import torsara.com.torsara.framework.services.MediaUploadService;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class MenuActivity extends TorsaraActivity {

    /**
     * Set when a panel animation starts and cleared only when the height animator ends, so taps
     * during the 700 ms run do nothing.
     */
    private boolean isAnimate = false;
    /**
     * Holds the last cropped image path; it stays empty until a crop succeeds and is sent as is
     * with every save.
     */
    private String imagePath = "";
    /**
     * OPENED and CLOSED are stored as the edit panel's view tag to record its state between calls.
     */
    private static final int OPENED = 1;
    private static final int CLOSED = 2;
    /**
     * One receiver instance is kept so the same object can be registered in onStart and
     * unregistered in onStop.
     */
    UploadPhotosBroadCastReciever uploadPhotosBroadCastReciever = new UploadPhotosBroadCastReciever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);


        findViewById(R.id.my_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(MenuActivity.this,"Sidebar","Menu","Sidebar_My_profile");
                animateUpOrDown();
            }
        });

        findViewById(R.id.contact_us_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(MenuActivity.this,"Sidebar","Menu","Sidebar_Feedback");
                contactUs();

            }
        });

        findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(MenuActivity.this,"Sidebar","Menu","Sidebar_Invite_friends");
                inviteUser();

            }
        });



        findViewById(R.id.terms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this,TermsActivity.class));
                // The new screen slides in from the right while "hold" keeps this one in place.
                MenuActivity.this.overridePendingTransition(R.anim.quick_in_from_right,R.anim.hold);
            }
        });

        initDetails();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so upload broadcasts are handled only while
        // this activity is started.
        MediaUploadService.unregisterReciever(this, uploadPhotosBroadCastReciever);

    }

    @Override
    public void onStart() {
        super.onStart();

        sendAnalytics();
        MediaUploadService.registerBroadcast(this, uploadPhotosBroadCastReciever);

    }

    private void sendAnalytics() {
        // Sends the extra event only when the manager reports that meetings are showing.
        if(MeetingManager.INSTANCE.isShowingMeetings())
            GoogleAnalyticsManager.send(this, "Map meet top", "Map", "Map_meet_top_Sidebar");
    }


    private void initDetails()
    {
        final EditText editText = ((EditText) findViewById(R.id.edit_name));
        if(UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null) {
            if(UserManager.getInstance().getCurrentUser().getServerName() != null && !UserManager.getInstance().getCurrentUser().getServerName().isEmpty())
            {
                editText.setText(UserManager.getInstance().getCurrentUser().getServerName());
                // Puts the cursor after the prefilled name so typing continues at its end.
                editText.setSelection(editText.getText().length());
            }
            if(UserManager.getInstance().getCurrentUser().getPicUrl() != null && !UserManager.getInstance().getCurrentUser().getPicUrl().isEmpty())
                new ImageLoaderUtils().loadImageWithUrlVerify(UserManager.getInstance().getCurrentUser().getPicUrl(),((ImageView)findViewById(R.id.sign_in_user_iamge)));
        }
        findViewById(R.id.sign_in_user_iamge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GoogleAnalyticsManager.send(MenuActivity.this,"Sidebar profile","Menu","Sidebar_profile_Pic_edit");
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(MenuActivity.this);
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown before the request and dismissed by its result
                // callbacks, or at once when the name is empty.
                final DefaultPB defaultPB = new DefaultPB(MenuActivity.this);
                defaultPB.show();
                // The keyboard is hidden before the request so it does not cover the progress
                // dialog or the collapsing panel.
                hideKayboard();
                updateProfile(defaultPB);
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(MenuActivity.this,"Sidebar profile","Menu","Sidebar_profile_Name_edit");
            }
        });
    }



    private void updateProfile(final DefaultPB defaultPB)
    {
        final EditText editText = ((EditText) findViewById(R.id.edit_name));
        // Only a zero-length name is rejected; a name made only of spaces still goes to the
        // server.
        if(editText.getText().toString().isEmpty()) {
            defaultPB.dismiss();
            Toast.makeText(MenuActivity.this, "Please enter your name",Toast.LENGTH_SHORT).show();
            editText.requestFocus();
        }
        else
        {
            final Handler handler = new Handler();
            // Sends the typed name and imagePath; the first callback is success and the second
            // receives an error message.
            new UserUpdate(this).request(editText.getText().toString(), imagePath, new Action() {
                @Override
                public void execute() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the progress dialog is still up, the panel collapses only after
                            // the dialog is dismissed; otherwise it collapses at once.
                            if(defaultPB != null && defaultPB.isShowing())
                            {
                                defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        animateUpOrDown();
                                    }
                                });
                                defaultPB.dismiss();
                            }
                            else
                                animateUpOrDown();
                        }
                    });
                }
            }, new TAction<String>() {
                @Override
                public void execute(final String param) {

                    // A null message posts nothing, so the progress dialog stays up and no toast
                    // appears.
                    if(param != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(defaultPB != null && defaultPB.isShowing())
                                {
                                    defaultPB.dismiss();
                                }
                                Toast.makeText(MenuActivity.this, param,Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one from back, slides this screen out to the right.
        overridePendingTransition(R.anim.hold,R.anim.quick_out_to_right);
    }


    /**
     * Toggles the profile panel. Opening animates its height from 0 to 206 dp and the photo
     * block's top margin from 0 to 68 dp, and turns the arrow from 0 to 180 degrees. Closing runs
     * the same values in reverse.
     */
    public void animateUpOrDown()
    {
        if(!isAnimate)
        {
            isAnimate = true;
            final View editProfileLayout = findViewById(R.id.edit_my_profile_layout);
            final View changeImageLayout = findViewById(R.id.change_image_layout);
            View arrow = findViewById(R.id.my_proflie_arrow);

            int from = 0;
            int to = 0;
            int marginFrom = 0;
            int marginTo = 0;
            float rotateFrom = 0f;
            float rotateTo = 0f;
            // This compares references, and it matches because setTag(OPENED) autoboxes through
            // Integer.valueOf, which returns one cached instance for small values. A null tag on
            // first use counts as closed, so the first call opens.
            if(editProfileLayout.getTag() != Integer.valueOf(OPENED))
            {
                from = 0;
                to = DpUtils.getPixelsFromDP(this,206);
                marginFrom = 0;
                marginTo = DpUtils.getPixelsFromDP(this,68);
                rotateFrom = 0f;
                rotateTo = 180f;
                editProfileLayout.setTag(OPENED);
                findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
            }
            else
            {
                from = DpUtils.getPixelsFromDP(this,206);
                to = 0;
                marginFrom = DpUtils.getPixelsFromDP(this,68);
                marginTo = 0;
                rotateFrom = 180f;
                rotateTo = 0f;
                editProfileLayout.setTag(0);
                editProfileLayout.setTag(CLOSED);
                findViewById(R.id.save_btn).setVisibility(View.INVISIBLE);
            }
            // Height and margin animate in parallel over 700 ms with deceleration; the arrow turns
            // in 350 ms.
            ValueAnimator valueAnimator1 = ValueAnimator.ofInt(from, to);
            valueAnimator1.setDuration(700);
            valueAnimator1.setInterpolator(new DecelerateInterpolator());
            valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // Each frame writes the animated pixel height straight into the layout params,
                    // and requestLayout makes the change show.
                    editProfileLayout.getLayoutParams().height = value;
                    editProfileLayout.requestLayout();
                }
            });
            valueAnimator1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                     // Only the height animator clears the flag; the margin animator has the same
                     // duration, so both end together.
                     isAnimate = false;
                }
            });

            ValueAnimator valueAnimator2 = ValueAnimator.ofInt(marginFrom, marginTo);
            valueAnimator2.setDuration(700);
            valueAnimator2.setInterpolator(new DecelerateInterpolator());
            valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // The margin changes only when the block's params support margins; otherwise
                    // this update does nothing.
                    if (changeImageLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        RLog.d("test","ok");
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) changeImageLayout.getLayoutParams();
                        p.setMargins(0, value, 0, 0);
                        changeImageLayout.requestLayout();
                    }

                }
            });

            RotateAnimation rotateAnimation = new RotateAnimation(rotateFrom,rotateTo,
                    Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            rotateAnimation.setDuration(350);
            rotateAnimation.setFillBefore(true);
            // With fill-after the arrow stays at its end angle after the rotation instead of
            // snapping back.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new DecelerateInterpolator());
            valueAnimator1.start();
            valueAnimator2.start();
            arrow.startAnimation(rotateAnimation);

        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri outputUri = Crop.getOutput(data);

            setImage("file://" + outputUri.getPath());
        }

        // request codes used by MultiSourceMediaSetter for camera / gallery picks
        if(requestCode == MultiSourceMediaSetter.REQUEST_CODE_GALLERY || requestCode == MultiSourceMediaSetter.REQUEST_CODE_CAMERA)
            MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data, new TAction<String>()
            {
                // Receives the picked image's location and starts the service with the
                // scale-and-upload profile picture type. The service's broadcast later starts the
                // crop.
                @Override
                public void execute(String url)
                {
                    RLog.d("RESULT RESULT RESULT", "URL ----->" + url);

                    MediaUploadService.startService(MenuActivity.this,url,MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
                }
            });
    }

    /**
     * Stores the path used by the next save and loads it as a bitmap into the profile image view
     * through the callback.
     */
    public void setImage(String imagePath)
    {
        this.imagePath = imagePath;
        RLog.d("RESULT RESULT RESULT", "setImagePath ----->" + imagePath);

        new ImageLoaderUtils().loadPicture(imagePath, new TAction<Bitmap>() {
            @Override
            public void execute(Bitmap param) {
                ((ImageView)findViewById(R.id.sign_in_user_iamge)).setImageBitmap(param);
            }
        });
    }


    public void hideKayboard()
    {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // The window's decor view supplies a token, so this works whichever view holds focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void contactUs()
    {
        // ACTION_SENDTO with a mailto URI lists only apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
        startActivity(Intent.createChooser(intent, getString(R.string.common_string_send_email)));
    }

    public void inviteUser()
    {

        String inviteString = getResources().getString(R.string.app_invitation);
        // Shares the invitation string as plain text through a chooser.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,inviteString);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.common_string_invite_via)));
    }

    @Override
    public void onBackPressed() {
        // The event is sent after super.onBackPressed has already called finish.
        super.onBackPressed();
        GoogleAnalyticsManager.send(this,"Sidebar","Menu","Sidebar_Back");
    }

    /**
     * Handles the upload service's broadcast by cropping the file named in its "url" extra.
     */
    private class UploadPhotosBroadCastReciever extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            RLog.d("AAAAAAAABB", "OnRecieve ----->" + imagePath);
            String url = intent.getStringExtra("url");
            // The crop writes over its own input file, makes it square and caps it at 640 by 640.
            // It is started with this activity, so the result comes back to onActivityResult as
            // Crop.REQUEST_CROP.
            new Crop(Uri.parse("file://" + url))
                    .output(Uri.parse("file://" + url))
                    .asSquare().withMaxSize(640, 640)
                    .start(MenuActivity.this);
        }
    }

}
