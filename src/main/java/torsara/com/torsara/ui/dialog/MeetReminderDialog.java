/*
 * Shows a full-screen reminder for an upcoming meeting: a greeting with the current user's name,
 * the time left, and the meeting's title, date, place and photo. Four buttons each get a listener
 * from getOnClick with a fixed transport mode and RSVP value. A click writes these values into the
 * user's own attendee record and sends it with AttendeeUpdate while a progress dialog is shown.
 * Success and failure both close the reminder after the progress dialog closes, and failure also
 * shows an error toast.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.LocaleUtil;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;

public class MeetReminderDialog extends TransparentDialog{

    /**
     * The meeting shown by the dialog; a click changes the attendee returned by its
     * getMyAttendee() before sending that attendee to the server.
     */
    private final Meeting meeting;

    public MeetReminderDialog(Context context, Meeting meeting) {
        super(context);
        this.meeting = meeting;
        // Set in the constructor, before the dialog is shown, so the animation style applies when
        // the window opens.
        this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_meet_reminder);
        // Called after setContentView so the dialog window fills the screen in both directions
        // instead of wrapping its content.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // "You" is the fallback when there is no UserManager, no current user or no server name;
        // an empty server name is used as it is, unlike in MeetingRequestDialog, which checks
        // isEmpty.
        String currentUserName = "You";
        if(UserManager.getInstance()!=null && UserManager.getInstance().getCurrentUser()!=null && UserManager.getInstance().getCurrentUser().getServerName()!=null){
            currentUserName = UserManager.getInstance().getCurrentUser().getServerName();
        }
        ((TextView)findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey) + currentUserName+",");
        ((TextView)findViewById(R.id.header2)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_you_have_a_meeting) + DateUtils.getLeftDisplayString(meeting.getTime().getTime()-new Date().getTime(),true) + "!");

        ((TextView)findViewById(R.id.meet_name)).setText(meeting.getDisplayTitle());
        // h is the 12-hour hour and the pattern has no AM/PM field. EEEE is the full day
        // name in the locale from LocaleUtil.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, EEEE h:mm", LocaleUtil.getLocale());
        ((TextView)findViewById(R.id.meet_when)).setText( sdf.format(meeting.getTime()) );

        // The place name is preferred over the address. If there is no place, or both fields are
        // null, meet_where keeps the text from the layout.
        if(meeting.getLocationPlace()!=null && meeting.getLocationPlace().getName()!=null){
            ((TextView)findViewById(R.id.meet_where)).setText( meeting.getLocationPlace().getName() );
        }else if(meeting.getLocationPlace()!=null && meeting.getLocationPlace().getAddress()!=null) {
            ((TextView) findViewById(R.id.meet_where)).setText(meeting.getLocationPlace().getAddress());
        }

        // The photo is loaded only for a non-empty URL; otherwise meet_image keeps its layout
        // default.
        if(meeting.getPhotoUrl()!=null &&  !meeting.getPhotoUrl().isEmpty()){
            (new ImageLoaderUtils()).loadImageWithUrlVerify(meeting.getPhotoUrl(), (ImageView) findViewById(R.id.meet_image));
        }


        // Car, walk and bus all mean attending and differ only in transport mode. No sends
        // TRANSPORT_UNDEFINED with RSVP_NOT_ATTENDING, so declining leaves the stored arrival
        // method unchanged.
        findViewById(R.id.car_btn).setOnClickListener(getOnClick(MeetingAttendee.TRANSPORT_DRIVING, MeetingAttendee.RSVP_ATTENDING));
        findViewById(R.id.walk_btn).setOnClickListener(getOnClick(MeetingAttendee.TRANSPORT_WALKING, MeetingAttendee.RSVP_ATTENDING));
        findViewById(R.id.bus_btn).setOnClickListener(getOnClick(MeetingAttendee.TRANSPORT_TRANSIT, MeetingAttendee.RSVP_ATTENDING));
        findViewById(R.id.no_btn).setOnClickListener(getOnClick(MeetingAttendee.TRANSPORT_UNDEFINED, MeetingAttendee.RSVP_NOT_ATTENDING));

    }

    /**
     * Builds a listener that captures the two values. If the meeting or its own attendee is null,
     * the click does nothing and the reminder stays open.
     */
    private View.OnClickListener getOnClick(final int arrivalMethod, final int status) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(meeting!=null && meeting.getMyAttendee()!=null ) {
                    // TRANSPORT_UNDEFINED means "keep the current arrival method", so only a real
                    // transport choice overwrites it.
                    if (arrivalMethod != MeetingAttendee.TRANSPORT_UNDEFINED) {
                        meeting.getMyAttendee().setArrivalMethod(arrivalMethod);
                    }
                    meeting.getMyAttendee().setAttendingStatus(status);
                    // Attending also turns on show-on-map; a decline leaves that flag as it was.
                    if(status == MeetingAttendee.RSVP_ATTENDING){
                        meeting.getMyAttendee().setShowOnMapStatus(true);
                    }

                    // Created on the click thread, which is the main thread, so both callbacks
                    // post their UI work back to that thread whatever thread AttendeeUpdate calls
                    // them on.
                    final Handler handler = new Handler();
                    // The progress dialog stays visible until a callback closes it, which marks
                    // the request as running.
                    final DefaultPB defaultPB = new DefaultPB(getContext());
                    defaultPB.show();
                    (new AttendeeUpdate(getContext()))
                            .update(
                                    meeting.getMyAttendee(),
                                    new Action() {
                                        @Override
                                        public void execute() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If the progress dialog is still showing, closing
                                                    // the reminder is moved into its dismiss listener,
                                                    // so the progress dialog closes first and the
                                                    // reminder follows. Otherwise the reminder is closed
                                                    // directly.
                                                    if( defaultPB!=null && defaultPB.isShowing() ) {
                                                        defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                MeetReminderDialog.this.dismiss();
                                                            }
                                                        });
                                                        defaultPB.dismiss();
                                                    }
                                                    else{
                                                        MeetReminderDialog.this.dismiss();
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
                                                    // The error text passed to the callback is ignored;
                                                    // the user sees only a generic toast, and the
                                                    // reminder then closes just as it does on success.
                                                    Toast.makeText(getContext(), TorsaraApplication.getContext().getResources().getString(R.string.toast_error_in_last_action), Toast.LENGTH_SHORT).show();
                                                    if( defaultPB!=null && defaultPB.isShowing() ) {
                                                        defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                MeetReminderDialog.this.dismiss();
                                                            }
                                                        });
                                                        defaultPB.dismiss();
                                                    }
                                                    else{
                                                        MeetReminderDialog.this.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    });
                }
            }
        };
    }


}
