/*
 * Shows a compact card for one meeting (title, date and time, and a photo or placeholder). Tapping
 * the card expands or collapses an extra section that lists the attendees and offers maybe, no and
 * yes buttons. Data comes in through loadMeet, either as a Meeting or as ConversationSettings
 * whose object is a Meeting. The constructors reach loadMeet through init, so only the ones given
 * settings fill the card at creation. The meeting field is shared by the list, the indicators and
 * every button listener. A button tap changes my attendee's status locally, moves the indicator,
 * then sends the change through AttendeeUpdate.
 */
package torsara.com.torsara.ui.custom_views.conversation_settings;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.temp_models.ConversationSettings;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.ui.adapters.AttendeeStatusAdapter;

public class MiniFutureMeetView extends LinearLayout {

    Context context;
    /**
     * Set by loadMeet(Meeting), including to null. The button listeners read it when tapped, so
     * they act on whichever meeting was loaded last.
     */
    private Meeting meeting;
    /**
     * Stays null for the first three constructors, so their init call loads nothing until loadMeet
     * is called from outside.
     */
    private ConversationSettings conversationSettings;

    public MiniFutureMeetView(Context context) {
        super(context);
        init(context);
    }

    public MiniFutureMeetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MiniFutureMeetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MiniFutureMeetView(Context context, ConversationSettings conversationSettings) {
        super(context);
        // Assigned after super() and before init, so that the loadMeet call inside init sees these
        // settings rather than null.
        this.conversationSettings = conversationSettings;
        init(context);
    }

    public MiniFutureMeetView(Context context, AttributeSet attrs, ConversationSettings conversationSettings) {
        super(context, attrs);
        this.conversationSettings = conversationSettings;
        init(context);
    }



    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null ) {
            inflater.inflate(R.layout.view_mini_future_meet, this);
        }
        loadMeet(conversationSettings);
    }



    public void loadMeet(ConversationSettings conversationSettings) {
        // Null settings are ignored and the previous settings kept. Settings whose object is not a
        // Meeting are stored but leave the card and the meeting field unchanged.
        if (conversationSettings != null) {
            this.conversationSettings = conversationSettings;
            if(conversationSettings.getObject() != null &&
                    conversationSettings.getObject() instanceof Meeting) {
                loadMeet((Meeting) conversationSettings.getObject());
            }
        }
    }



    public void loadMeet(final Meeting meeting) {
        // The field is replaced even by null, but a null meeting leaves every view as it was.
        this.meeting = meeting;
        if (meeting != null) {
            findViewById(R.id.extra_layout).setVisibility(GONE);
            TextView name = (TextView) findViewById(R.id.meet_name);
            TextView time = (TextView) findViewById(R.id.meet_time);
            ImageView imageView = (ImageView) findViewById(R.id.image);
            name.setText(meeting.getDisplayTitle());


            // The resource text sits between single quotes so SimpleDateFormat prints it literally
            // instead of reading its letters as pattern fields. It follows the two-digit year with
            // no space added, and a space and the 24-hour HH:mm come after it: dd/MM/yy, the text,
            // then for example 18:05.
            SimpleDateFormat df = new SimpleDateFormat(new StringBuilder()
                    .append("dd/MM/yy'")
                    .append(TorsaraApplication.getContext().getString(R.string.date_util_max_in_short_txt))
                    .append("' HH:mm")
                    .toString());
            time.setText(df.format(meeting.getTime()));


            // Only a non-null, non-empty URL is loaded. Otherwise the placeholder drawable is set,
            // so a card loaded again without a photo shows the placeholder instead of the earlier
            // meeting's photo.
            if (meeting.getPhotoUrl() != null && !meeting.getPhotoUrl().isEmpty()) {
                new ImageLoaderUtils().loadImageWithUrlVerify(meeting.getPhotoUrl(), imageView);
            }
            else
                imageView.setImageResource(R.drawable.meeting_placeholder);

            // Every load shows the main card collapsed. Setting a new click listener replaces the
            // one from an earlier load, since a view holds a single click listener.
            findViewById(R.id.main_layout).setVisibility(VISIBLE);
            findViewById(R.id.extra_layout).setVisibility(GONE);
            findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(context, "Group attending", "Meets", "Group_attending_Meeting_info");
                    // The analytics event is sent on every tap before toggling. Any state other
                    // than VISIBLE, INVISIBLE included, counts as hidden and becomes VISIBLE.
                    if(findViewById(R.id.extra_layout).getVisibility() == VISIBLE)
                        findViewById(R.id.extra_layout).setVisibility(GONE);
                    else
                        findViewById(R.id.extra_layout).setVisibility(VISIBLE);
                }
            });
            // Runs on each non-null load, so the attendee list, the button listeners and the
            // indicators follow the new meeting.
            initExtraLayout();
        }
    }




    private void initExtraLayout() {
        loadListView();
        initButtons();
    }

    private void loadListView() {
        HListView listView = (HListView) findViewById(R.id.list_view);
        // Builds a fresh adapter from the meeting's attendees each time. It runs only from
        // initExtraLayout, after meeting has been set to a non-null value.
        listView.setAdapter(new AttendeeStatusAdapter(getContext(),meeting.getAttendees()));
    }




    /**
     * INVISIBLE rather than GONE, so the hidden indicators still take up their layout space.
     */
    private void clearIndicators(){
        findViewById(R.id.maybe_indicator).setVisibility(INVISIBLE);
        findViewById(R.id.yes_indicator).setVisibility(INVISIBLE);
        findViewById(R.id.no_indicator).setVisibility(INVISIBLE);
    }





    private void updateAttende() {
        // The Handler is bound to the looper of the calling thread, which is the UI thread when
        // called from the button listeners. Posting through it shows the error Toast on that
        // thread whichever thread delivers the error callback.
        final Handler handler = new Handler();
        // The status has already been set on the attendee and the indicator moved before this
        // request. The success callback does nothing more, and the error path only shows a toast.
        new AttendeeUpdate(getContext()).update(meeting.getMyAttendee(),
                new Action() {
                    @Override
                    public void execute() {

                    }
                },
                new TAction<String>() {
                    @Override
                    public void execute(String error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the Toast when the view no longer has a context.
                                if (getContext() != null)
                                    Toast.makeText(getContext(), TorsaraApplication.getContext().getString(R.string.toast_error_in_last_action)
                                            , Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
    }




    // Attending status values: 2 = going, 3 = not going, 4 = maybe. Without my attendee there is
    // no status to set, and a tap changes nothing.
    private void initButtons() {
        // Each of the three listeners follows the same order. It sends its analytics event even
        // when there is no attendee, then clears all indicators, shows its own, sets the status
        // and sends the update.
        findViewById(R.id.maybe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context,"Group attending", "Meets", "Group_attending_Maybe");
                if (meeting.getMyAttendee() == null)
                    return;
                clearIndicators();
                findViewById(R.id.maybe_indicator).setVisibility(VISIBLE);
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_MAYBE);
                updateAttende();
            }
        });
        findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context,"Group attending", "Meets", "Group_attending_Not_Going");
                if (meeting.getMyAttendee() == null)
                    return;
                clearIndicators();
                findViewById(R.id.no_indicator).setVisibility(VISIBLE);
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_NOT_ATTENDING);
                updateAttende();
            }
        });
        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context,"Group attending", "Meets", "Group_attending_Going");
                if (meeting.getMyAttendee() == null)
                    return;
                clearIndicators();
                findViewById(R.id.yes_indicator).setVisibility(VISIBLE);
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_ATTENDING);
                updateAttende();
            }
        });
        // Restores the indicator from the stored status. A null attendee, a null status or any
        // value other than the three constants leaves all three indicators hidden.
        clearIndicators();
        if(meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() != null) {
            switch (meeting.getMyAttendee().getAttendingStatus()) {
                case MeetingAttendee.RSVP_ATTENDING:
                    findViewById(R.id.yes_indicator).setVisibility(VISIBLE);
                    break;
                case MeetingAttendee.RSVP_MAYBE:
                    findViewById(R.id.maybe_indicator).setVisibility(VISIBLE);
                    break;
                case MeetingAttendee.RSVP_NOT_ATTENDING:
                    findViewById(R.id.no_indicator).setVisibility(VISIBLE);
                    break;
            }
        }
    }




    /**
     * Lets a parent collapse, expand or query the extra section apart from the card's own tap
     * toggle.
     */
    public void hideExtraLayout() {
        findViewById(R.id.extra_layout).setVisibility(GONE);
    }

    public void showExtraLayout() {
        findViewById(R.id.extra_layout).setVisibility(VISIBLE);
    }

    public boolean isExtraLayoutVisible() {
        return findViewById(R.id.extra_layout).getVisibility() == VISIBLE;
    }
}
