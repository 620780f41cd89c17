/*
 * Creates and updates meetings on the server and records analytics events on creation.
 * createNormal and the Meeting-based update both build their form with getMeetParams and POST it:
 * create goes to /meetings and update goes to the meeting's own path. The second update overload
 * builds its form from separate arguments instead. After a successful create, a count of
 * non-quick-expose meetings kept in the default SharedPreferences goes up, and Google Analytics
 * events are sent for the first two such meetings and for every quick-expose share.
 */
package torsara.com.torsara.framework.serverapi.meeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.parsers.MeetingParser;
import torsara.com.torsara.framework.serverapi.abs.AbstractServerApiConnector;
import torsara.com.torsara.framework.serverapi.abs.RemoteResponseString;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

public class ServicePostMeeting extends AbstractServerApiConnector {

    /**
     * SharedPreferences key for the stored count of created non-quick-expose meetings, which is
     * kept across app restarts.
     */
    private static final String NUMBER_OF_MEETINGS = "number_of_meetings";

    public ServicePostMeeting(Context context) {
        super(context);
    }

    public synchronized void createNormal(final Meeting meeting, final TAction<Meeting> onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = getMeetParams(meeting);
                RemoteResponseString remoteResponseString = performHTTPPost("/meetings", params);
                if (remoteResponseString.isSuccess()) {
                    Tracker t = GoogleAnalytics.getInstance(getContext()).newTracker("UA-XXXXXXXX-X");
                    if(!meeting.getIsQuickExpose()) {
                        increaseNumberOfMettings();
                        // The counter goes up before it is read. After the first meeting it reads
                        // 1 and sends "First meeting did create", after the second it reads 2, and
                        // from the third on no event is sent.
                        if(getNumberOfMeetings() <= 2) {
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("meeting_action")
                                    .setAction(getNumberOfMeetings() == 1 ? "First meeting did create" : "Second meeting did create")
                                    .setLabel(null)
                                    .build());
                        }
                    }
                    else {
                        // Quick-expose meetings send the share event every time and never change
                        // the counter.
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("meeting_action")
                                .setAction("Meeting location did share")
                                .setLabel(null)
                                .build());
                    }
                    // The success callback gets a Meeting parsed from the response, not the
                    // meeting that was passed in.
                    Meeting createdMeeting = new MeetingParser().parseToSingle(remoteResponseString.getMessage());
                    onSuccess.execute(createdMeeting);
                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    /**
     * Reads the stored count and then writes it back plus one. It uses TorsaraApplication's
     * context, not the connector's, and commit writes before it returns on whatever thread runs
     * the create.
     */
    private void increaseNumberOfMettings() {
        final int number = getNumberOfMeetings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NUMBER_OF_MEETINGS,number+1);
        editor.commit();
    }
    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int getNumberOfMeetings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorsaraApplication.getContext());
        return prefs.getInt(NUMBER_OF_MEETINGS, 0);
    }

    public synchronized void update(final Meeting meeting, final Action onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = getMeetParams(meeting);
                // The meeting id must be set, because it forms the path (id 7 gives /meetings/7/)
                // and getMeetParams also sends it as id.
                RemoteResponseString remoteResponseString = performHTTPPost("/meetings/"+meeting.getId()+"/", params);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute();
                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }

    /**
     * Shared form builder. Optional fields are added only when present, is_quick_expose is always
     * sent, and location and image are added only for meetings that are not quick-expose.
     */
    private ParamBuilder getMeetParams(Meeting meeting) {
        ParamBuilder params = new ParamBuilder();
        if (meeting.getTitle() != null && !meeting.getTitle().isEmpty()) {
            params.addText("title", meeting.getTitle());
        }
        if (meeting.getId() != null) {
            params.addLong("id", meeting.getId());
        }
        if (meeting.getTime() != null) {
            params.addDate("time_scheduled", meeting.getTime());
        }
        params.addBoolean("is_quick_expose",meeting.getIsQuickExpose());
        if(!meeting.getIsQuickExpose()) {
            if (meeting.getLocationPlace() != null) {
                // Coordinates are optional here; the place name and address are still sent when
                // the place has no LatLng.
                if (meeting.getLocationPlace().getLatLng() != null) {
                    params.addDouble("lat", meeting.getLocationPlace().getLatLng().latitude);
                    params.addDouble("lng", meeting.getLocationPlace().getLatLng().longitude);
                }
                params.addText("place_name", meeting.getLocationPlace().getName());
                params.addText("place_address",meeting.getLocationPlace().getAddress());
            }
            if(meeting.getPhotoUrl() != null && !meeting.getPhotoUrl().isEmpty() && !meeting.getPhotoUrl().contains("drawable://")) {
                params.addText("image_path", meeting.getPhotoUrl());
            }
        }

        else {
            // Quick-expose meetings send title through this call, which has no null or empty
            // check.
            params.addText("title",meeting.getTitle());
        }

        // A group takes precedence over attendees. Otherwise a recipient is sent only when there
        // is exactly one other attendee: user_id if that user is active, user_phone if inactive
        // with a phone, and nothing otherwise.
        if (meeting.getGroup() != null) {
            params.addLong("group_id", meeting.getGroup().getId());
        } else if (meeting != null && meeting.getOtherAttendees() != null && meeting.getOtherAttendees().size() == 1) {
            if (meeting.getOtherAttendees().get(0).getUser().getIsActive()) {
                params.addLong("user_id", meeting.getOtherAttendees().get(0).getUser().getId());
            } else if (!meeting.getOtherAttendees().get(0).getUser().getIsActive() && meeting.getOtherAttendees().get(0).getUser().getPhone() != null) {
                params.addText("user_phone", meeting.getOtherAttendees().get(0).getUser().getPhone());
            }
        } else if (meeting.getGroup() != null) {
            params.addLong("group_id", meeting.getGroup().getId());
        }
        return params;
    }

    /**
     * Posts to /meetings, the same path create uses, with only the non-null arguments. userPhone
     * is sent as a number through addLong and csvUsers is sent as text unchanged.
     */
    public synchronized void update(final String title, final Long groupId , final Long userId, final Long userPhone, final Date timeScheduled, final Place place, final String imagePath, final String csvUsers, final Action onSuccess, final TAction<String> OnFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                if (title != null) {
                    params.addText("title", title);
                }
                if(groupId != null) {
                    params.addLong("group_id", groupId);
                }
                if(userId != null) {
                    params.addLong("user_id", userId);
                }
                if(userPhone != null) {
                    params.addLong("user_phone", userPhone);
                }
                if (timeScheduled != null) {
                    params.addDate("time_scheduled", timeScheduled);
                }
                // Here place must carry a LatLng, unlike in getMeetParams, which checks for it.
                if (place != null) {
                    params.addDouble("lat", place.getLatLng().latitude);
                    params.addDouble("lng", place.getLatLng().longitude);
                    params.addText("place_name",place.getName());
                    params.addText("place_address", place.getAddress());
                }
                if (imagePath != null) {
                    params.addText("image_path", imagePath);
                }
                if(csvUsers != null) {
                    params.addText("csv_users", csvUsers);
                }
                // No response body is parsed; a success only triggers onSuccess.
                RemoteResponseString remoteResponseString = performHTTPPost("/meetings", params);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute();
                } else {
                    OnFail.execute(remoteResponseString.getMessage());
                }
            }
        });
    }
}
