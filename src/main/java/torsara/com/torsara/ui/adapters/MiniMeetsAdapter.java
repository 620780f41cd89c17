/*
 * Lists the active meetings the current user is attending, each as a MiniMeetView with a stop
 * button. The list is built from MeetingManager's active meetings filtered on RSVP_ATTENDING, once
 * at construction and again 500 ms after a stop is confirmed in MeetStopDialog. Stopping marks the
 * user's attendee as not attending and hidden on the map and sends an AttendeeUpdate. The refresh
 * then calls hideListAction when no meeting is left, else deleteAction. Tapping a row hands its
 * meeting to clickAction.
 */
package torsara.com.torsara.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.ui.custom_views.MiniMeetView;
import torsara.com.torsara.ui.dialog.MeetStopDialog;

public class MiniMeetsAdapter extends BaseAdapter {
    private Context context;
    private List<Meeting> meetings;
    /**
     * Each of the three callbacks may be null; every call site checks first.
     */
    private final TAction<Meeting> clickAction;
    private final Action deleteAction;
    private final Action hideListAction;

    public MiniMeetsAdapter(Context context, TAction<Meeting> clickAction, Action deleteAction, Action hideListAction) {
        this.context = context;
        this.hideListAction = hideListAction;
        
        // A null or empty source leaves meetings null, which getCount reports as zero rows; a
        // source with no attended meeting gives an empty list instead.
        if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null && MeetingManager.INSTANCE.getCurrentActiveMeets().size() != 0) {
            meetings = new ArrayList<Meeting>();
            
            for (Meeting meeting : MeetingManager.INSTANCE.getCurrentActiveMeets()) {
                // Meetings where the user has no attendee entry are left out.
                if (meeting.getMyAttendee()!= null && meeting.getMyAttendee().getAttendingStatus() == MeetingAttendee.RSVP_ATTENDING) {
                    meetings.add(meeting);
                }
            }
        } else {
            meetings = null;
        }
        
        this.clickAction = clickAction;
        this.deleteAction = deleteAction;
    }

    @Override
    public int getCount() {
        return meetings != null ? meetings.size() : 0;
    }

    @Override
    public Meeting getItem(int position) {
        return meetings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder meetViewHolder;
        if (convertView == null) {
            // All rows share the stop icon, so it is set only when a view is created.
            convertView = new MiniMeetView(context);
            ((MiniMeetView) convertView).getImageButton().setImageResource(R.drawable.icon_stop_map);
            meetViewHolder = new ViewHolder();
            meetViewHolder.miniMeetView = (MiniMeetView) convertView;
            convertView.setTag(meetViewHolder);
        } else {
            meetViewHolder = (ViewHolder) convertView.getTag();
        }

        final Meeting currentItem = getItem(position);
        meetViewHolder.miniMeetView.setMeeting(currentItem);
        ImageButton imageButton = meetViewHolder.miniMeetView.getImageButton();

        // Both listeners are replaced on every bind so they act on this row's meeting, not the one
        // a recycled view showed before.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context, "Shared map", "Shared location", "Shared_map_Close");
                // The Handler is created in the click, on the UI thread, so the error toast from
                // the update callback is posted back to that thread.
                deleteMeeting(currentItem,new Handler());
            }
        });

        meetViewHolder.miniMeetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickAction != null) {
                    clickAction.execute(currentItem);
                }
            }
        });

        return convertView;
    }
    
    private void deleteMeeting(final Meeting currentItem , final Handler handler) {
        // Without the user's attendee there is nothing to stop, so only an error toast is shown.
        if (currentItem.getMyAttendee() == null) {
            Toast.makeText(context, R.string.common_string_toast_error, Toast.LENGTH_SHORT).show();
        } else {
            MeetStopDialog meetDeleteDialog = new MeetStopDialog(context, currentItem, new Action() {
                @Override
                public void execute() {
                    // The attendee changes locally before the request, so the rebuild below, which
                    // filters on attending status, drops this meeting without waiting for the
                    // server.
                    currentItem.getMyAttendee().setShowOnMapStatus(false);
                    currentItem.getMyAttendee().setAttendingStatus(MeetingAttendee.RSVP_NOT_ATTENDING);
                    AttendeeUpdate attendeeUpdate = new AttendeeUpdate(context);
                    // Success needs no action here; failure posts an error toast through the
                    // handler.
                    attendeeUpdate.update(currentItem.getMyAttendee(), new Action() {

                        @Override
                        public void execute() {

                        }

                    }, new TAction<String>() {
                        @Override
                        public void execute(String message) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.common_string_toast_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    // The rebuild runs after a fixed 500 ms whatever the update's outcome, since
                    // it is not tied to the request's callbacks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Meeting> tempMeeting = new ArrayList<Meeting>();

                            for (Meeting meeting : MeetingManager.INSTANCE.getCurrentActiveMeets()) {
                                if (meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() == MeetingAttendee.RSVP_ATTENDING) {
                                    tempMeeting.add(meeting);
                                }
                            }
                            // A new list replaces the old one, so getCount reflects the rebuilt
                            // size after the notify.
                            meetings = tempMeeting;
                            notifyDataSetChanged();

                            // When the last meeting is stopped, the whole list is hidden;
                            // otherwise the map is told, so the stopped meeting leaves it.
                            if (meetings.isEmpty() && hideListAction != null) {
                                hideListAction.execute();
                            } else if (deleteAction != null) {
                                deleteAction.execute();
                            }
                        }
                    }, 500);
                }
            });
            // The stop steps live in the Action handed to the dialog, so nothing changes until the
            // dialog runs it.
            meetDeleteDialog.show();
        }
	}

    /**
     * The held MiniMeetView is the row view itself.
     */
    public static class ViewHolder {
        MiniMeetView miniMeetView;
    }
}
