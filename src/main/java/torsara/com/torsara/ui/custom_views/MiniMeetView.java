/*
 * Compound view showing a compact summary of one meeting: its title, a time-left or attendee line,
 * an icon, and optionally its photo, plus analytics click listeners. The layout is inflated and
 * the listeners are attached during construction. setMeeting fills in the content afterwards.
 */
package torsara.com.torsara.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.models.Meeting;

public class MiniMeetView extends LinearLayout {

    Context context;
    private Meeting meeting;

    public MiniMeetView(Context context) {
        super(context);
        init(context);
    }

    public MiniMeetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_mini_meet, this);
            sendAnalyticsOnMinimizePress();
            // This runs in the constructor before any setMeeting call, so meeting is still null,
            // isInExposeMode returns false, and no title listener is attached here.
            sendAnalyticsOnTitlePress();
        }
    }


    /**
     * meeting must be non-null. Quick-expose meetings show their attendees; other meetings show
     * the time from now until the meeting, formatted by DateUtils, which is negative once the
     * meeting has passed.
     */
    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
        ((TextView)findViewById(R.id.meet_name)).setText(meeting.getDisplayTitle());
        if (meeting.getIsQuickExpose()) {
            ((TextView)findViewById(R.id.meet_time_left)).setText(meeting.getAttendeesString());
        }
        else {
            ((TextView)findViewById(R.id.meet_time_left)).setText(DateUtils.getLeftDisplayString(meeting.getTime().getTime() - new Date().getTime(), true));
        }
        // The icon is set first so it stays in place when there is no photo. A URL that is null,
        // empty or the literal text "null" is skipped.
        if (meeting.getIsQuickExpose()) {
            ((ImageView)findViewById(R.id.meet_icon)).setImageResource(R.drawable.icon_expose_map);
        }
        else {
            ((ImageView)findViewById(R.id.meet_icon)).setImageResource(R.drawable.meeting_placeholder);
        }
        if (meeting.getPhotoUrl() != null && !meeting.getPhotoUrl().isEmpty() && !meeting.getPhotoUrl().equals("null")) {
            new ImageLoaderUtils().loadImageWithUrlVerify(meeting.getPhotoUrl(), ((ImageView) findViewById(R.id.meet_icon)));
        }
    }

    public  ImageButton getImageButton() {
        return (ImageButton) findViewById(R.id.view_btn);
    }

    /**
     * setOnClickListener replaces any earlier listener. A caller who sets its own listener through
     * getImageButton drops this analytics call, and calling this method again drops the caller's
     * listener.
     */
    public void sendAnalyticsOnMinimizePress() {
        getImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(context, "Map meet top", "Map", "Map_meet_top_Minimize");
            }
        });
    }

    private void sendAnalyticsOnTitlePress() {
        if (isInExposeMode()) {
            findViewById(R.id.meet_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(context, "Shared map", "Shared location", "Shared_map_Title");
                }
            });
        }
    }

        /**
         * Returns false while no meeting is set.
         */
        public boolean isInExposeMode() {
            return meeting != null ? meeting.getIsQuickExpose() : false;
    }


}
