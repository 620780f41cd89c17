/*
 * Keeps reporting the user's location, as a sticky foreground service, to each accepted meeting
 * that is close to its start time. Each start promotes the service to the foreground with a
 * notification. Handling its intent registers the service with LocManager for location fixes. On
 * each fix it fetches meetings and keeps those the user accepted whose time lies within
 * MEET_TIME_IN_RANGE of now. It writes the new coordinates into the user's attendee record for
 * each and sends it, and after the last send finishes it runs the shared static updateAction.
 * Static helpers stop the service, check whether it runs and set that callback.
 */
package torsara.com.torsara.framework.services;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.CoordinatesUpdateListener;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.PathUtil;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.common.utils.StickyIntentService;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.ui.activities.SplashActivity;

public class MeetingUpdaterService extends StickyIntentService implements CoordinatesUpdateListener
{
    /**
     * One callback is shared by all instances. Setting a new one replaces the old, and null turns
     * it off.
     */
    private static Action updateAction;

    public MeetingUpdaterService(String name)
    {
        super(name);
    }

    public MeetingUpdaterService()
    {
        super("MEETING_UPDATER_SERVICE");
    }

    protected synchronized void updateActiveMeetings(Context context)
    {
        RLog.d("meetingService", "updateActiveMeetings");
        Intent i = new Intent(context, SplashActivity.class);
        // Tapping the notification opens the splash screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        // Running in the foreground with an ongoing notification makes the system far less likely
        // to stop the service while location is shared. The id 1234 identifies that notification.
        startForeground(1234,
                new NotificationCompat.Builder(this)
                        .setContentTitle("Torsara")
                        .setTicker("You are sharing your location in a Meet")
                        .setSmallIcon(R.drawable.active_meeting_icon)
                        .setStyle(new NotificationCompat.InboxStyle())
                        .setContentText("You are sharing your location in a Meet")
                        .setContentIntent(pi)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        updateActiveMeetings(this);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service itself is the listener, so each fix LocManager delivers calls
        // locationUpdated.
        LocManager.getInstance().addCoordinatesUpdateListener(this);
        LocManager.getInstance().startUpdates(TorsaraApplication.getContext());

        RLog.d("meetingService", "onHandleIntent");
    }

    @Override
    public void locationUpdated(final LatLng latLng)
    {
        final Handler handler = new Handler();

        // The failure callback is empty, so a failed fetch skips this fix and nothing is sent
        // until a later fix succeeds.
        new ServiceGetMeetings(TorsaraApplication.getContext()).getAll(false, new TAction<ArrayList<Meeting>>()
        {
            @Override
            public void execute(ArrayList<Meeting> param)
            {
                if (param == null)
                {
                    return;
                }

                refreshMeetings(param, latLng, handler);
            }
        }, new TAction<String>()
        {
            @Override
            public void execute(String param)
            {

            }
        });
    }

    private void refreshMeetings(ArrayList<Meeting> meetings, LatLng latLng, Handler handler)
    {
        List<Meeting> activeMeetings = new ArrayList<>();

        Date now = new Date();

        for (final Meeting meeting : meetings)
        {
            // Only meetings the user has accepted count; others are skipped even when they are
            // close in time.
            if (meeting != null && meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus().intValue() == MeetingAttendee.RSVP_ATTENDING)
            {
                // The absolute difference makes the window symmetric, so meetings just before and
                // just after their start time both qualify.
                if (Math.abs(meeting.getTime().getTime() - now.getTime()) < TorsaraApplication.MEET_TIME_IN_RANGE)
                {
                    activeMeetings.add(meeting);
                }
            }
        }
        // A one-element array lets the anonymous callbacks change the shared count. With 3 active
        // meetings it starts at 3, and updateAction runs once, after the third send succeeds or
        // fails. With no active meetings, nothing is sent and updateAction does not run.
        final int[] numberOfUpdates = {activeMeetings.size()};

        for (final Meeting meeting : activeMeetings)
        {
            if (meeting != null && meeting.getMyAttendee() != null)
            {
                meeting.getMyAttendee().setAttendeeLat(latLng.latitude);
                meeting.getMyAttendee().setAttendeeLng(latLng.longitude);

                // Quick-expose meetings send the attendee at once. For all others,
                // updateDurationInMeeting runs first and the send happens from its callback.
                if (meeting.getIsQuickExpose())
                {
                    updateMyAttendee(meeting.getMyAttendee(), numberOfUpdates);
                } else
                {
                    new PathUtil().updateDurationInMeeting(meeting, new Action()
                    {
                        @Override
                        public void execute()
                        {
                            updateMyAttendee(meeting.getMyAttendee(), numberOfUpdates);
                        }
                    });
                }
            }
        }
    }

    private void updateMyAttendee(MeetingAttendee myAttendee, final int[] numberOfUpdates)
    {
        new AttendeeUpdate(TorsaraApplication.getContext()).update(myAttendee, new Action()
        {
            @Override
            public void execute()
            {
                // Success and failure both count down, so one failed send does not stop
                // updateAction from firing.
                numberOfUpdates[0]--;

                if (numberOfUpdates[0] == 0 && updateAction != null)
                {
                    updateAction.execute();
                }
            }
        }, new TAction<String>()
        {
            @Override
            public void execute(String param)
            {
                numberOfUpdates[0]--;

                if (numberOfUpdates[0] == 0 && updateAction != null)
                {
                    updateAction.execute();
                }
            }
        });
    }

    public static void setUpdateAction(Action action)
    {
        updateAction = action;
    }

    public static void stopService()
    {
        LocationManager locationManager = (LocationManager) TorsaraApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // LocManager is removed as a system location listener before the service is stopped, which
        // ends the fixes that drive locationUpdated.
        locationManager.removeUpdates(LocManager.getInstance());
        Intent intent = new Intent(TorsaraApplication.getContext(), MeetingUpdaterService.class);
        TorsaraApplication.getContext().stopService(intent);
    }

    public static boolean isServiceRunning()
    {
        ActivityManager manager = (ActivityManager) TorsaraApplication.getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // The service counts as running when ActivityManager lists a running service whose class
        // name equals this class's name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (MeetingUpdaterService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

}
