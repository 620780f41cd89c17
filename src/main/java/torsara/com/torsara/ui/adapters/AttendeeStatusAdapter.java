/*
 * Binds each MeetingAttendee to a row using the view holder pattern. getView inflates the layout
 * only when there is no recycled view, and caches its three views in the tag. It then sets the
 * picture, the name and a status string chosen by getStatusText. Row ids are simply positions.
 */
package torsara.com.torsara.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.models.MeetingAttendee;

/**
 * A meeting's attendees, each with picture, name and answer (RSVP status). A null list shows no
 * rows.
 */
public class AttendeeStatusAdapter extends BaseAdapter {

    private final Context context;
    private final List<MeetingAttendee> attendees;

    public AttendeeStatusAdapter(Context context, List<MeetingAttendee> attendees) {
        this.context = context;
        // An empty list stands in for null so getCount and getItem need no null checks. A non-null
        // list is kept as the same object, not copied.
        this.attendees = attendees != null ? attendees : new ArrayList<MeetingAttendee>();
    }

    @Override
    public int getCount() {
        return attendees.size();
    }

    @Override
    public MeetingAttendee getItem(int position) {
        return attendees.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow an attendee when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled row the layout is inflated and its views are looked up once. Otherwise
        // the holder stored in the tag spares the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attendee_status, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.attendee_image);
            holder.name = (TextView) convertView.findViewById(R.id.attendee_name);
            holder.status = (TextView) convertView.findViewById(R.id.attendee_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MeetingAttendee attendee = getItem(position);
        // Reset to the placeholder first so a recycled row does not keep the previous attendee's
        // picture while the user's picture is requested.
        holder.image.setImageResource(R.drawable.user_placeholder);
        if (attendee != null && attendee.getUser() != null) {
            holder.name.setText(attendee.getUser().getName());
            new ImageLoaderUtils().loadImageWithUrlVerify(attendee.getUser().getPicUrl(), holder.image);
        } else {
            // Cleared so a recycled row does not keep the previous attendee's name.
            holder.name.setText("");
        }
        // A missing attendee and a null status both end up with the not-read text.
        holder.status.setText(getStatusText(attendee != null ? attendee.getAttendingStatus() : null));
        return convertView;
    }

    /**
     * Maps the RSVP code to a string resource id. Null and any code outside the four known ones
     * both give not-read.
     */
    private int getStatusText(Integer status) {
        if (status == null) {
            return R.string.attendee_status_not_read;
        }
        switch (status) {
            case MeetingAttendee.RSVP_PENDING:
                return R.string.attendee_status_pending;
            case MeetingAttendee.RSVP_ATTENDING:
                return R.string.attendee_status_attending;
            case MeetingAttendee.RSVP_NOT_ATTENDING:
                return R.string.attendee_status_not_attending;
            case MeetingAttendee.RSVP_MAYBE:
                return R.string.attendee_status_maybe;
            default:
                return R.string.attendee_status_not_read;
        }
    }

    private static class ViewHolder {
        ImageView image;
        TextView name;
        TextView status;
    }
}
