/*
 * Shows a full-screen prompt telling the current user that another attendee of a meeting wants to
 * share location, with a horizontal list of the other attendees and two ways to accept. Both
 * accept buttons first change the user's own attendee object in place, close the dialog, then send
 * that attendee to the server through AttendeeUpdate. If the update fails, the saved attending
 * status is put back and an error toast is posted to the thread that handled the click. Every
 * button and the back key also send an analytics event.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.widget.HListView;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.ui.adapters.AttendeeStatusAdapter;

public class QuickExposeRequestDialog extends TransparentDialog {

    /**
     * The meeting whose own attendee is changed by both accept buttons; the same object is read
     * and written again in the failure callbacks.
     */
    private final Meeting meeting;
    /**
     * Kept apart from getContext() because the analytics calls are given the exact context passed
     * to the constructor.
     */
    private final Context context;

    public QuickExposeRequestDialog(Context context, Meeting meeting) {
        super(context);

        this.meeting = meeting;
        this.context = context;
        getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_expose_request);

        //make it full screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        HListView listView = (HListView) findViewById(R.id.list_view);

        // The adapter is given only the other attendees, so the user's own entry is not listed.
        AttendeeStatusAdapter adapter = new AttendeeStatusAdapter(getContext(), meeting.getOtherAttendees());
        listView.setAdapter(adapter);

        // The greeting gets the user's server name followed by a comma only when a user exists and
        // the name is non-null and non-empty; otherwise it is just the greeting text.
        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getServerName() != null && !UserManager.getInstance().getCurrentUser().getServerName().isEmpty())
            ((TextView) findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey) + UserManager.getInstance().getCurrentUser().getServerName() + ",");
        else
            ((TextView) findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey));

        // When the creator and its name are known, the creator's name is put before the share text
        // and the meeting's display title is shown; otherwise both views fall back to generic
        // share-location strings.
        if (meeting.getCreator() != null && meeting.getCreator().getServerName() != null) {
            ((TextView) findViewById(R.id.header2)).setText(meeting.getCreator().getServerName() + TorsaraApplication.getContext().getResources().getString(R.string.generic_text_wants_to_share_location));
            ((TextView) findViewById(R.id.user_welcome)).setText(meeting.getDisplayTitle());
        } else {
            ((TextView) findViewById(R.id.header2)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_share_location_request));
            ((TextView) findViewById(R.id.user_welcome)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_share_location));
        }

        // A null or empty title hides the message view completely (GONE) instead of showing an
        // empty line.
        if (meeting.getTitle() != null && !meeting.getTitle().isEmpty()) {
            ((TextView) findViewById(R.id.message)).setText(meeting.getTitle());
        } else {
            ((TextView) findViewById(R.id.message)).setVisibility(View.GONE);
        }

        findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context, "Share location", "Shared location", "Share_location_Let_me_see");
                // Saved before any change so the failure callback can put the status back.
                final int lastAttendeeStatus = meeting.getMyAttendee().getAttendingStatus();
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_ATTENDING);
                // A Handler made here is bound to the looper of the thread running onClick, the UI
                // thread, so the failure callback can post the toast there whatever thread it is
                // called on.
                final Handler handler = new Handler();
                dismiss();
                new AttendeeUpdate(getContext()).update(meeting.getMyAttendee(), new Action() {
                    @Override
                    public void execute() {
                        // do nothing
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        meeting.getMyAttendee().setAttendingStatus(lastAttendeeStatus);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getContext(), TorsaraApplication.getContext().getResources().getString(R.string.toast_error_in_last_action), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                dismiss();
            }
        });

        // Works like the accept button, but also marks the user as shown on the map and copies the
        // last known coordinates before sending the update.
        findViewById(R.id.accept_and_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context, "Share location", "Shared location", "Share_location_Share_back");
                final int lastAttendeeStatus = meeting.getMyAttendee().getAttendingStatus();

                meeting.getMyAttendee().setShowOnMapStatus(true);
                meeting.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_ATTENDING);
                meeting.getMyAttendee().setShowOnMapStatus(true);
                // A zero in either coordinate means the attendee's stored position is not touched;
                // with lat 32.1 and lon 0, neither value is copied.
                if (LocManager.getInstance().getLastLat() != 0 && LocManager.getInstance().getLastLon() != 0) {
                    meeting.getMyAttendee().setAttendeeLat(LocManager.getInstance().getLastLat());
                    meeting.getMyAttendee().setAttendeeLng(LocManager.getInstance().getLastLon());
                }

                final Handler handler = new Handler();
                dismiss();
                new AttendeeUpdate(getContext()).update(meeting.getMyAttendee(), new Action() {
                    @Override
                    public void execute() {
                        // do nothing
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String param) {
                        meeting.getMyAttendee().setAttendingStatus(lastAttendeeStatus);

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getContext(), TorsaraApplication.getContext().getResources().getString(R.string.toast_error_in_last_action), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                dismiss();
            }
        });
    }

    /**
     * Lets the base class handle the back key first, then sends the close event to analytics.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        GoogleAnalyticsManager.send(context, "Share location", "Shared location", "Share_location_Close");
    }
}
