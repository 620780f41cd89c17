/*
 * Base activity that ties every screen to a signed-in user and to the server's meeting list.
 * onCreate and onResume both relaunch the app when there is no current user with an id. Otherwise
 * onCreate colors the status bar, and onResume registers the screen with MeetingManager, refreshes
 * meetings and checks for a location provider. refreshMeetings stores the meetings, switches
 * location updates between intense and soft, refreshes the map page, and then shows at most one
 * prompt: a reminder for the closest meet, or the first matching request among unread meetings.
 */
package torsara.com.torsara.ui.activities.abs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetings;
import torsara.com.torsara.ui.activities.MapNavigationActivity;
import torsara.com.torsara.ui.dialog.LocationDialog;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.dialog.MeetingRequestDialog;
import torsara.com.torsara.ui.dialog.QuickExposeRequestDialog;
import torsara.com.torsara.ui.fragment.abs.MapViewFragment;

public abstract class TorsaraActivity extends FragmentActivity {
    /**
     * These dialogs are static, so one still showing from any TorsaraActivity keeps refreshMeetings
     * from opening another.
     */
    private static QuickExposeRequestDialog quickExposeRequestDialog;
    private static MeetingRequestDialog meetingRequestDialog;
    /**
     * Created at the first missing-provider check and reused for this screen; it is dismissed once
     * a provider is available again.
     */
    private LocationDialog locationDialog;
    /**
     * Created in onResume; the meeting callback posts its UI work only when this handler is set.
     */
    private Handler mainHandler;
    private static MeetReminderDialog meetReminderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getId() != null) {

            // From Lollipop on, the status bar gets the app color unless the theme is one of the
            // two Holo fullscreen themes. When getThemeId fails it returns 0, which matches
            // neither theme, so the color is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getThemeId() != android.R.style.Theme_Holo_NoActionBar_Fullscreen && getThemeId() != android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {
                Window window = getWindow();
                // Drawing system bar backgrounds must be enabled and translucent status cleared,
                // or setStatusBarColor has no effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            restartApp();

        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void refreshMeetings() {
        // The second action is the failure callback. It does nothing, so the stored meetings stay
        // as they were.
        new ServiceGetMeetings(this).getAll(false, new TAction<ArrayList<Meeting>>() {
            @Override
            public void execute(ArrayList<Meeting> meetings) {
                // The reply can arrive after the screen has started closing, and in that case
                // nothing is stored or shown.
                if (isFinishing())
                    return;

                MeetingManager.INSTANCE.setCurrentMeetings(meetings);

                if (TorsaraActivity.this != null && mainHandler != null) {
                    // UI work is posted to the handler made in onResume, so dialogs and fragment
                    // refreshes run on that thread whichever thread delivered the reply.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any active meet switches location to intense updates; none, or a
                            // null list, switches it to soft updates.
                            if (MeetingManager.INSTANCE.getCurrentActiveMeets() != null && MeetingManager.INSTANCE.getCurrentActiveMeets().size() > 0) {
                                LocManager.getInstance().switchToIntenseLocationUpdate();
                            } else {
                                LocManager.getInstance().switchToSoftLocationUpdate();
                            }

                            if (TorsaraActivity.this instanceof MapNavigationActivity) {
                                MapNavigationActivity act = (MapNavigationActivity) TorsaraActivity.this;
                                // Page 0 of the map screen's pager is cast to MapViewFragment, and
                                // it is refreshed only once registered.
                                if (act.getViewPagerAdapter() != null && act.getViewPagerAdapter().getRegisteredFragment(0) != null)
                                    ((MapViewFragment) act.getViewPagerAdapter().getRegisteredFragment(0)).refreshMeetings();

                            }
                            // No new prompt appears while any of the three static dialogs is
                            // showing, so refreshes from several screens cannot stack them.
                            if ((quickExposeRequestDialog == null || !quickExposeRequestDialog.isShowing()) && (meetingRequestDialog == null || !meetingRequestDialog.isShowing()) && (meetReminderDialog == null || !meetReminderDialog.isShowing())) {
                                // A closest meet takes priority, and only its reminder is shown.
                                // Otherwise unread meetings are scanned in order, with the
                                // quick-expose check first for each, and the first dialog opened
                                // ends the scan.
                                if (MeetingManager.INSTANCE.getClosestMeet() == null) {
                                    for (Meeting meeting : MeetingManager.INSTANCE.getCurrentUnreadMeetings()) {

                                        if (checkForQuickExposeRequest(meeting))
                                            return;
                                        if (checkForMeetingRequest(meeting))
                                            return;

                                    }
                                } else {
                                    showMeetReminder(MeetingManager.INSTANCE.getClosestMeet());
                                }
                            }
                        }
                    });
                }
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {

            }
        });
    }

    private void showMeetReminder(Meeting meet) {
        // Kept in the static field so that the showing-check in refreshMeetings sees it from any
        // screen.
        meetReminderDialog = new MeetReminderDialog(this, meet);
        meetReminderDialog.show();
    }

    /**
     * Shows a request for a regular meeting whose own RSVP is unread and whose time is after the
     * cutoff; returns true only when the dialog was shown.
     */
    private boolean checkForMeetingRequest(final Meeting meeting) {
        if (isFinishing())
            return false;

        // The cutoff is now minus 30 minutes (MEET_TIME_IN_RANGE), so a meeting up to half
        // an hour past still prompts. It sits in an array so the dismiss listener can reassign it.
        final Date[] now = {new Date(new Date().getTime() - TorsaraApplication.MEET_TIME_IN_RANGE)};

        // Example: a meeting that started 20 minutes ago is after the cutoff and prompts, while
        // one that started 40 minutes ago does not. Quick-expose meetings are never handled here.
        if (!meeting.getIsQuickExpose() && meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() != null && meeting.getMyAttendee().getAttendingStatus().equals(MeetingAttendee.RSVP_NOT_READ) && meeting.getTime().getTime() > now[0].getTime()) {
            meetingRequestDialog = new MeetingRequestDialog(this, meeting);

            meetingRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismiss the reference time becomes the real current time. A reminder
                    // follows only if the RSVP at that moment is not "not attending" and the
                    // meeting lies within MEET_TIME_IN_RANGE of now on either side: 10 minutes
                    // ahead qualifies, 2 hours ahead does not.
                    now[0] = new Date();
                    if (meeting != null && meeting.getMyAttendee() != null
                            && meeting.getMyAttendee().getAttendingStatus() != null
                            && meeting.getMyAttendee().getAttendingStatus().intValue() != MeetingAttendee.RSVP_NOT_ATTENDING && !meeting.getIsQuickExpose()
                            && Math.abs(meeting.getTime().getTime() - now[0].getTime()) <= TorsaraApplication.MEET_TIME_IN_RANGE)
                    {
                        // This reminder is a local variable, not the static field, so the
                        // showing-check in refreshMeetings does not cover it.
                        MeetReminderDialog meetReminderDialog = new MeetReminderDialog(TorsaraActivity.this, meeting);

                        meetReminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        meetReminderDialog.show();

                    }
                }
            });
            meetingRequestDialog.show();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Needs a quick-expose meeting with an unread RSVP, a non-null time, and a time strictly
     * within MEET_TIME_IN_RANGE of now on either side; returns true only when the dialog was
     * shown.
     */
    private boolean checkForQuickExposeRequest(Meeting meeting) {
        if (isFinishing())
            return false;

        Date now = new Date();
        if (meeting.getIsQuickExpose() && meeting.getMyAttendee() != null && meeting.getMyAttendee().getAttendingStatus() != null && meeting.getMyAttendee().getAttendingStatus().equals(MeetingAttendee.RSVP_NOT_READ) && meeting.getTime() != null && Math.abs(meeting.getTime().getTime() - now.getTime()) < TorsaraApplication.MEET_TIME_IN_RANGE) {
            quickExposeRequestDialog = new QuickExposeRequestDialog(this, meeting);
            quickExposeRequestDialog.show();
            return true;
        } else {
            return false;
        }

    }

    int getThemeId() {
        int themeId = 0;
        try {
            // Reads the theme resource id through Context's hidden getThemeResId method by
            // reflection; any failure is printed and 0 is returned.
            Method m = Context.class.getMethod("getThemeResId");
            m.setAccessible(true);
            themeId = (Integer) m.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeId;
    }

    @Override
    public void onResume() {
        // Recreated on each resume, before refreshMeetings needs it.
        mainHandler = new Handler();

        // The meeting refresh and the location check run only for a signed-in user. Otherwise the
        // app is relaunched and this screen finishes.
        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getId() != null) {

            MeetingManager.INSTANCE.setCurrentActivity(this);
            refreshMeetings();
            // The handler is created here on the main thread, so the location dialog posts run
            // there.
            hasProvider(new Handler());
        } else {
            restartApp();
        }
        super.onResume();

    }

    /**
     * Relaunches the app's own launcher intent with FLAG_ACTIVITY_CLEAR_TOP and then finishes this
     * screen.
     */
    private void restartApp() {
        Intent i = getBaseContext().getPackageManager().
                getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Returns whether LocManager reports a provider. The dialog is shown or dismissed through
     * posts on the given handler rather than right away.
     */
    private boolean hasProvider(Handler handler) {
        if (LocManager.getInstance().hasProvider()) {
            if (locationDialog != null && locationDialog.isShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationDialog.dismiss();
                    }
                });
            }
            return true;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each screen gets one LocationDialog, created when first needed and never
                    // shown twice at once.
                    if (locationDialog == null) {
                        locationDialog = new LocationDialog(TorsaraActivity.this);
                    }
                    if (!locationDialog.isShowing()) {
                        locationDialog.show();
                    }
                }
            });
            return false;
        }
    }
}
