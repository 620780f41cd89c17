/*
 * Presents an incoming meeting invitation: a greeting, who is inviting, the title, date, place and
 * photo, and a horizontal list of the other attendees' statuses. Yes, Maybe and No each move the
 * selection indicator, set the user's RSVP and send it with updateAttende. A successful update
 * closes the dialog; a failed one leaves it open so the user can choose again. Back sets the RSVP
 * to pending, sends it without waiting for a result, and closes the dialog.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.LocaleUtil;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.ui.adapters.AttendeeStatusAdapter;

public class MeetingRequestDialog extends TransparentDialog{

    private final Meeting meeting;
    private final Context context;

    public MeetingRequestDialog(Context context, Meeting meeting) {
        super(context);
        this.context = context;
        this.meeting = meeting;
        this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the init calls below, because each of them looks up its
        // views with findViewById.
        setContentView(R.layout.dialog_meet_request);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        loadListView();

        initHeaders();

        initMeetDetails();

        initButtons();

    }

    private void initButtons() {
        findViewById(R.id.maybe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button hides all three indicators first and then shows its own, so exactly
                // one indicator is visible after any click.
                clearIndicators();
                findViewById(R.id.maybe_indicator).setVisibility(View.VISIBLE);
                // Maybe does not touch show-on-map; only Yes turns it on.
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_MAYBE);
                updateAttende();
            }
        });
        findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearIndicators();
                findViewById(R.id.no_indicator).setVisibility(View.VISIBLE);
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_NOT_ATTENDING);
                updateAttende();
            }
        });
        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearIndicators();
                findViewById(R.id.yes_indicator).setVisibility(View.VISIBLE);
                // Attending also enables show-on-map before the update is sent.
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_ATTENDING);
                meeting.getMyAttendee().setShowOnMapStatus(true);
                updateAttende();
            }
        });
    }

    private void initMeetDetails() {
        ((TextView)findViewById(R.id.meet_name)).setText(meeting.getDisplayTitle());
        // h is the 12-hour hour, and the pattern has no AM/PM field, as in MeetReminderDialog.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, EEEE h:mm", LocaleUtil.getLocale());
        ((TextView)findViewById(R.id.meet_when)).setText( sdf.format(meeting.getTime()) );
        // getLocationPlace() must be non-null here. The name is preferred over the address, and
        // both are prefixed with the generic_text_at string.
        if(meeting.getLocationPlace().getName()!=null) {
            ((TextView) findViewById(R.id.meet_where)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_at) + meeting.getLocationPlace().getName());
        }else if(meeting.getLocationPlace().getAddress()!=null) {
            ((TextView) findViewById(R.id.meet_where)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_at) + meeting.getLocationPlace().getAddress());
        }
        if(meeting.getPhotoUrl()!=null &&  !meeting.getPhotoUrl().isEmpty()){
            (new ImageLoaderUtils()).loadImageWithUrlVerify(meeting.getPhotoUrl(), (ImageView) findViewById(R.id.meet_image));
        }
    }

    private void initHeaders() {
        // The user's name is appended only when it is non-null and non-empty; otherwise just the
        // "hey" string is shown. UserManager.getInstance() must be non-null here.
        if(UserManager.getInstance().getCurrentUser()!=null && UserManager.getInstance().getCurrentUser().getServerName()!=null && !UserManager.getInstance().getCurrentUser().getServerName().isEmpty()){
            ((TextView)findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey) +UserManager.getInstance().getCurrentUser().getServerName()+",");
        }else{
            ((TextView)findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey));
        }

        // The creator's server name is followed by the want-to-see-you text; without a creator
        // name, the generic meeting-request text is shown.
        if(meeting.getCreator()!=null && meeting.getCreator().getServerName()!=null){
            ((TextView)findViewById(R.id.header2)).setText(meeting.getCreator().getServerName()+ TorsaraApplication.getContext().getResources().getString(R.string.generic_text_want_to_see_you));
        }else {
            ((TextView) findViewById(R.id.header2)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_meeting_request));
        }
    }

    private void loadListView() {
        HListView listView = (HListView) findViewById(R.id.list_view);
        // The adapter receives the meeting's other attendees for the horizontal list.
        listView.setAdapter(new AttendeeStatusAdapter(getContext(), meeting.getOtherAttendees()));
    }

    private void clearIndicators(){
        findViewById(R.id.no_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.yes_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.maybe_indicator).setVisibility(View.INVISIBLE);
    }


    /**
     * Sends the current attendee state. Success posts a dismiss through a Handler created on the
     * click thread. There is no progress dialog, so each button click starts its own request.
     */
    private void updateAttende(){
        final Handler handler = new Handler();
        (new AttendeeUpdate(getContext())).update(meeting.getMyAttendee(),
                new Action() {
                    @Override
                    public void execute() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MeetingRequestDialog.this.dismiss();
                            }
                        });
                    }
                },
                new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        // errors are ignored, the dialog stays open
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back always resets the RSVP to pending, even after the user has chosen an answer. The
        // update is only started: both callbacks are empty, and super.onBackPressed closes the
        // dialog immediately afterwards.
        meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_PENDING);
        AttendeeUpdate attendeeUpdate = new AttendeeUpdate(getContext());
        attendeeUpdate.update(meeting.getMyAttendee(),
                new Action() {
                    @Override
                    public void execute() {
                    }
                },
                new TAction<String>() {
                    @Override
                    public void execute(String param) {
                    }
                });
        super.onBackPressed();
    }
}
