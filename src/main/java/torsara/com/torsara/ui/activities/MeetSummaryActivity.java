/*
 * Shows a summary of the meeting held in MeetingManager.INSTANCE and lets the user create it by
 * tapping a transport mode. The summary has a greeting, the time left, the name, the date, the
 * address and an optional image. Each mode button stores its transport type and calls
 * insertCurrentTorsara with a callback. That callback posts the meeting through
 * ServicePostMeeting.createNormal. On success the meeting is added to the manager, the user's
 * attendee is updated and a MeetCreatedDialog is shown; closing it finishes the activity. UI work
 * from the server callbacks goes through a Handler. onResume restarts the app from its launch
 * intent when no user is signed in.
 */
package torsara.com.torsara.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.LocaleUtil;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.framework.serverapi.meeting.ServicePostMeeting;
import torsara.com.torsara.ui.dialog.MeetCreatedDialog;

public class MeetSummaryActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_meet_reminder);
        // Stays "You" when the user manager, its current user or that user's server name is null.
        String name = "You";
        if(UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getServerName() != null )
            name = UserManager.getInstance().getCurrentUser().getServerName();

        ((TextView)findViewById(R.id.header1)).setText(getResources().getString(R.string.generic_text_hey) + name + ",");
        ((TextView)findViewById(R.id.header2)).setText(getResources().getString(R.string.you_have_a_meeting) + DateUtils.getLeftDisplayString(MeetingManager.INSTANCE.getWhen().getTime() - new Date().getTime(),true) + "!");

        ((TextView)findViewById(R.id.meet_name)).setText(MeetingManager.INSTANCE.getMeetName());

        // h is a 12-hour clock with its AM/PM field, and EEEE is the full weekday name. Month
        // and day names follow LocaleUtil.getLocale().
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, EEEE h:mm a", LocaleUtil.getLocale());
        ((TextView)findViewById(R.id.meet_when)).setText(sdf.format(MeetingManager.INSTANCE.getWhen()));

        ((TextView)findViewById(R.id.meet_where)).setText(MeetingManager.INSTANCE.getWhere().getAddress());

        // Runs only for a non-null, non-empty URL; otherwise the image view keeps whatever the
        // layout gives it.
        if(MeetingManager.INSTANCE.getMeetImageUrl() != null && !MeetingManager.INSTANCE.getMeetImageUrl().isEmpty())
            new ImageLoaderUtils().loadImageWithUrlVerify(MeetingManager.INSTANCE.getMeetImageUrl(),(ImageView)findViewById(R.id.meet_image));

        // These strings go to setTransportType exactly as written: "driving", "walking" or
        // "transit"; the codes (1, 2, 4, as in MeetReminderDialog) become my arrival method.
        findViewById(R.id.car_btn).setOnClickListener(getOnClick("driving", 1));
        findViewById(R.id.walk_btn).setOnClickListener(getOnClick("walking", 2));
        findViewById(R.id.bus_btn).setOnClickListener(getOnClick("transit", 4));

    }

    /**
     * Returns a fresh listener for one button, capturing that button's type string and arrival
     * code so each button reports its own values.
     */
    private View.OnClickListener getOnClick(final String type, final int arrivalMethod)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MeetingManager.INSTANCE.setTransportType(type);
                // The callback is built here, in the click handler on the main thread, so the
                // Handler inside getOnFinishAction is bound to the main looper.
                MeetingManager.INSTANCE.insertCurrentTorsara(getOnFinishAction(arrivalMethod));
            }
        };
    }

    /**
     * Builds the callback that posts a meeting to the server once insertCurrentTorsara delivers
     * it. The Handler is created now, on the calling (main) thread, so its posts run on that
     * thread.
     */
    private TAction<Meeting> getOnFinishAction(final int arrivalMethod)
    {
        final Handler handler = new Handler();
        return new TAction<Meeting>()
        {
            @Override
            public void execute(final Meeting meeting)
            {
                // createNormal takes a success callback with the server's Meeting and a failure
                // callback with a String.
                ServicePostMeeting servicePostMeeting = new ServicePostMeeting(MeetSummaryActivity.this);
                servicePostMeeting.createNormal(meeting, new TAction<Meeting>()
                {
                    @Override
                    public void execute(final Meeting param)
                    {
                        // The meeting is added to the manager on the callback's own thread, before
                        // anything is posted to the main thread.
                        if (param != null)
                            MeetingManager.INSTANCE.addMeeting(param);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A null result on the success path gets the same error toast as a
                                // failure, but here the activity is not finished.
                                if (param != null)
                                {
                                    // Before AttendeeUpdate is sent, the user's attendee gets the
                                    // last known location and the chosen arrival method, and is
                                    // shown on the map. Both AttendeeUpdate callbacks are empty,
                                    // so its outcome never affects the dialog.
                                    param.getMyAttendee().setAttendeeLat(LocManager.getInstance().getLastLat());
                                    param.getMyAttendee().setAttendeeLng(LocManager.getInstance().getLastLon());
                                    param.getMyAttendee().setShowOnMapStatus(true);
                                    param.getMyAttendee().setArrivalMethod(arrivalMethod);
                                    new AttendeeUpdate(MeetSummaryActivity.this).update(param.getMyAttendee(), new Action()
                                    {
                                        @Override
                                        public void execute()
                                        {

                                        }
                                    }, new TAction<String>()
                                    {
                                        @Override
                                        public void execute(String param)
                                        {

                                        }
                                    });
                                    // The dialog gets the meeting passed to execute, not the param
                                    // returned by the server.
                                    MeetCreatedDialog meetCreatedDialog = new MeetCreatedDialog(MeetSummaryActivity.this, meeting);
                                    meetCreatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            // The activity ends only once the dialog goes away.
                                            MeetSummaryActivity.this.finish();
                                        }
                                    });
                                    meetCreatedDialog.show();
                                } else
                                    Toast.makeText(MeetSummaryActivity.this, getResources().getString(R.string.toast_error_in_last_action), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, new TAction<String>()
                {
                    @Override
                    public void execute(String param)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // On failure the error string from the server is not shown; a
                                // fixed toast appears and the activity closes.
                                Toast.makeText(MeetSummaryActivity.this, getResources().getString(R.string.toast_error_in_last_action), Toast.LENGTH_SHORT).show();
                                MeetSummaryActivity.this.finish();

                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public void onResume()
    {
        // Checked before super.onResume so restartApp can finish this activity before it resumes.
        if(UserManager.getInstance().getCurrentUser()==null) {
            restartApp();
        }
        super.onResume();
    }

    /**
     * Gets the package's launch intent and, with FLAG_ACTIVITY_CLEAR_TOP, clears any activities
     * above an existing instance of it in the task. Then it finishes this activity.
     */
    private void restartApp(){
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
