/*
 * Last step of meeting creation. It fetches icon URLs from the server and pages them into grids
 * sized by the pager's height, with a row of dots marking the current page. The icon choice is
 * read from static fields of MeetingIconListAdapter, which onCreate clears. On send, the chosen
 * icon and the typed name go into the MeetingManager singleton, which builds the meeting, and the
 * meeting is then posted to the server. After a successful post, the user's attendee gets the last
 * known location, then a created dialog and possibly a reminder dialog are shown in turn before
 * the activity finishes; failures show a toast and leave the screen open.
 */
package torsara.com.torsara.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.Place;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.framework.serverapi.attendee.AttendeeUpdate;
import torsara.com.torsara.framework.serverapi.meeting.ServiceGetMeetingIcons;
import torsara.com.torsara.framework.serverapi.meeting.ServicePostMeeting;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;
import torsara.com.torsara.ui.adapters.MeetingIconListAdapter;
import torsara.com.torsara.ui.dialog.DefaultPB;
import torsara.com.torsara.ui.dialog.MeetCreatedDialog;
import torsara.com.torsara.ui.dialog.MeetReminderDialog;
import torsara.com.torsara.ui.fragment.MeetingIconGridFragment;

public class CreateMeetSelectIconActivity extends SlideInActivity {

    private static final int WHERE_REQUEST_CODE = 0x2000;
    private static final int WHEN_REQUEST_CODE = 0x2001;
    private static final int WHO_REQUEST_CODE = 0x2002;
    private static final float ICON_HEIGHT = 80;
    private Place where;
    private Date when;
    private List<User> who;

    private ViewPager viewPager;
    private PagerAdapter pagerAdpater;
    private List<String> imagesUrls;

    /**
     * Progress dialog for the send request. It stays null until send is first tapped, which is why
     * the result callbacks check it for null before dismissing.
     */
    DefaultPB defaultPB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection lives in static fields that outlive this activity, so they are cleared
        // here; otherwise a pick from an earlier visit would be sent with this meeting.
        MeetingIconListAdapter.currentSelectedString = "";
        MeetingIconListAdapter.currentSelected = null;
        // Only starts the request; the pager and dots are built later, once the icon list has
        // arrived.
        initIcons();
        initSendButton();
        initAnalytics();
    }

    private void initAnalytics() {
        // Tapping the name field only logs an analytics event; the typed text is read when send is
        // tapped.
        findViewById(R.id.meet_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsManager.send(CreateMeetSelectIconActivity.this, "Last thing", "Create meet", "Last_thing_Name");
            }
        });
    }

    private void initSendButton() {
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_6);
                GoogleAnalyticsManager.send(CreateMeetSelectIconActivity.this, "Last thing", "Create meet", "Last_thing_Send");
                // A new progress dialog on each tap; the callbacks from getOnFinishAction dismiss
                // whichever dialog this field holds when they run.
                defaultPB = new DefaultPB(CreateMeetSelectIconActivity.this);
                defaultPB.show();
                // With no icon picked, setMeetImageUrl is skipped and MeetingManager keeps
                // whatever image URL it already held.
                if (MeetingIconListAdapter.currentSelectedString != null && ! MeetingIconListAdapter.currentSelectedString.isEmpty()) {
                    MeetingManager.INSTANCE.setMeetImageUrl(MeetingIconListAdapter.currentSelectedString);
                }
                // An empty name is skipped the same way, leaving MeetingManager's name unchanged.
                if(findViewById(R.id.meet_name) != null && !((EditText)findViewById(R.id.meet_name)).getText().toString().isEmpty()){
                    MeetingManager.INSTANCE.setMeetName(((EditText)findViewById(R.id.meet_name)).getText().toString());
                }
                // insertCurrentTorsara hands the built meeting to the returned action, which posts
                // it to the server; the rest of the send flow continues there.
                MeetingManager.INSTANCE.insertCurrentTorsara(getOnFinishAction());

            }
        });
    }

    /**
     * Must run only once the pager has a height, because the adapter's page size comes from
     * getNumberOfRows; initIcons reaches it through a post on the pager view. The dots start with
     * page 0 selected.
     */
    final void initPager() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdpater = new ScreenSlidePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdpater);
        createLights(pagerAdpater.getCount(), 0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                GoogleAnalyticsManager.send(CreateMeetSelectIconActivity.this, "Last thing", "Create meet", "Last_thing_Swipe");
            }

            @Override
            public void onPageSelected(int i) {
                // The dot row is rebuilt from scratch on each page change rather than toggled.
                createLights(pagerAdpater.getCount(), i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Replaces the dot row with one dot per page and fills the one at selected. While imagesUrls
     * is still null, the loop bound is 0 and the row stays empty. For example, sum 3 and selected
     * 1 give hollow, filled, hollow.
     */
    private void createLights(int sum, int selected) {
        RLog.d("pageSum", sum + "  " + selected);
        LinearLayout ll = (LinearLayout) findViewById(R.id.meeting_icon_lights);
        ll.removeAllViews();
        for (int i = 0; i < (imagesUrls == null ? 0 : sum); i++) {
            ll.addView(i == selected ? genrateSelectLight() : genrateNonSelectLight());
        }
    }

    private View genrateSelectLight() {
        View view = new View(this);
        // The dot size is 20 raw pixels, while the margins are 10dp converted to pixels, so dots
        // shrink relative to their spacing on denser screens.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
        lp.setMargins(DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10));
        view.setLayoutParams(lp);
        view.setBackgroundResource(R.drawable.circle_blue);
        return view;
    }

    /**
     * Same as genrateSelectLight except for the drawable, circle_blue_tran, which marks pages that
     * are not current.
     */
    private View genrateNonSelectLight() {
        View view = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
        lp.setMargins(DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10), DpUtils.getPixelsFromDP(this, 10));
        view.setLayoutParams(lp);
        view.setBackgroundResource(R.drawable.circle_blue_tran);
        return view;
    }

    private void initIcons() {

        // The callbacks may run off the UI thread, hence the runOnUiThread before views are
        // touched. The failure callback does nothing, so on error the pager and dots are never set
        // up.
        new ServiceGetMeetingIcons(this).getIcons(new TAction<List<String>>() {
            @Override
            public void execute(List<String> meetImages) {
                imagesUrls = meetImages;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page size comes from the pager's height, and a reply may come before
                        // the first layout: a view's post waits for its window to be laid out.
                        findViewById(R.id.pager).post(new Runnable() {
                            @Override
                            public void run() {
                                initPager();
                            }
                        });
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {

            }
        });
    }

    /**
     * The layout must hold meet_name as an EditText, btn_send, pager as a ViewPager and
     * meeting_icon_lights as a LinearLayout, since the casts in this class assume those types.
     */
    @Override
    public int getLayout() {
        return R.layout.activity_create_meet_select_icon;
    }

    @Override
    public String getTopTitle() {
        return null;
    }

    /**
     * Each page shows a grid of 3 columns by getNumberOfRows rows. FragmentStatePagerAdapter
     * builds fragments through getItem as pages come near and drops off-screen ones, keeping only
     * their saved state.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        List middleList = new ArrayList();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            List middleList = new ArrayList();
            // Page p takes indices from p×3×rows up to, but not including, (p+1)×3×rows, stopping
            // at the end of the list. With 2 rows and 14 URLs, page 0 gets 0–5, page 1 gets 6–11
            // and page 2 gets 12–13.
            for (int i = position * 3 * getNumberOfRows(); i < (position + 1) * 3 * getNumberOfRows() && i < imagesUrls.size(); ++i) {
                middleList.add(imagesUrls.get(i));
            }
           return new MeetingIconGridFragment().init(middleList,position,getNumberOfRows());
        }

        @Override
        public int getCount() {
            // Rounds up so that a partial last page still counts: 14 URLs at 6 per page give
            // ceil(2.33) = 3 pages.
            return (int) (Math.ceil(((float) imagesUrls.size()) / (getNumberOfRows() * 3)));
        }
    }

    /**
     * Counts the rows that fit the pager's current height at 80dp per row, rounded down by the int
     * cast. For example, a 500px pager where 80dp is 240px gives 2 rows. It reads the live height,
     * so it depends on layout having already happened.
     */
    private int getNumberOfRows() {
        ViewPager vg = (ViewPager) findViewById(R.id.pager);
        RLog.d("rowNumber", String.valueOf((int) (vg.getHeight() / DpUtils.getPixelsFromDP(this, ICON_HEIGHT))));
        return (int) (vg.getHeight() / DpUtils.getPixelsFromDP(this, ICON_HEIGHT));
    }

    /**
     * The Handler is bound to the looper of the thread that calls this method. Here that is the UI
     * thread, since the send button's click calls it, so everything posted below runs on the UI
     * thread.
     */
    private TAction<Meeting> getOnFinishAction() {
        final Handler handler = new Handler();
        return new TAction<Meeting>() {
            @Override
            public void execute(final Meeting meeting) {
                // Posts the built meeting. The success callback gets the server's copy as param,
                // which may be null; the failure callback gets a message string.
                new ServicePostMeeting(CreateMeetSelectIconActivity.this).createNormal(meeting, new TAction<Meeting>() {
                    @Override
                    public void execute(final Meeting param) {
                        if(param!=null) {
                            // On success the meeting is kept in MeetingManager, and the user's own
                            // attendee gets the last known location from LocManager and is set to
                            // show on the map. The update request's callbacks are empty, so its
                            // outcome does not change the flow below.
                            MeetingManager.INSTANCE.addMeeting(param);
                            param.getMyAttendee().setAttendeeLat(LocManager.getInstance().getLastLat());
                            param.getMyAttendee().setAttendeeLng(LocManager.getInstance().getLastLon());
                            param.getMyAttendee().setShowOnMapStatus(true);
                            new AttendeeUpdate(CreateMeetSelectIconActivity.this).update(param.getMyAttendee(), new Action() {
                                @Override
                                public void execute() {
                                }
                            },new TAction<String>() {
                                @Override
                                public void execute(String s) {

                                }
                            });
                        }
                        // The UI steps are posted to the handler because this callback may arrive
                        // on another thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null result is handled like a failure: a toast, the progress
                                // dialog hidden, and the screen kept open so send can be tapped
                                // again.
                                if(param == null){
                                    Toast.makeText(CreateMeetSelectIconActivity.this,R.string.common_string_toast_error,Toast.LENGTH_SHORT).show();
                                    if(defaultPB != null && defaultPB.isShowing()){
                                        defaultPB.dismiss();
                                    }
                                    return;
                                }
                                // If the progress dialog is still showing, the next step waits for
                                // its dismissal so that the created dialog does not open under it;
                                // otherwise the step runs at once.
                                if(defaultPB != null && defaultPB.isShowing()){
                                    defaultPB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Quick-expose meetings finish straight away, with no
                                            // dialogs.
                                            if(!param.getIsQuickExpose()) {
                                                MeetCreatedDialog meetCreatedDialog = new MeetCreatedDialog(CreateMeetSelectIconActivity.this, param);
                                                meetCreatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        // The time check reads the meeting passed to this
                                                        // action, not the server's param, although the
                                                        // reminder dialog is given param.
                                                        Date now = new Date();
                                                        // remind only when the meeting is within half an hour of now
                                                        if(meeting != null && !meeting.getIsQuickExpose() && Math.abs(meeting.getTime().getTime() - now.getTime()) <= TorsaraApplication.MEET_TIME_IN_RANGE) {
                                                            MeetReminderDialog meetReminderDialog = new MeetReminderDialog(CreateMeetSelectIconActivity.this, param);
                                                            meetReminderDialog
                                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                      @Override
                                                                      public void onDismiss(DialogInterface dialog) {

                                                                          // The activity finishes only after the reminder
                                                                          // dialog closes.
                                                                          finish();
                                                                      }
                                                                  });
                                                            meetReminderDialog.show();
                                                        }else{
                                                            finish();
                                                        }
                                                    }
                                                });
                                                meetCreatedDialog.show();
                                            }else{
                                                finish();
                                            }
                                        }
                                    });
                                    defaultPB.dismiss();
                                }else{
                                    // The same chain as in the dismiss listener above, run without
                                    // waiting: the created dialog, then a reminder if the meeting
                                    // time is near, then finish.
                                    if(!param.getIsQuickExpose()) {
                                        MeetCreatedDialog meetCreatedDialog = new MeetCreatedDialog(CreateMeetSelectIconActivity.this, param);
                                        meetCreatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Date now = new Date();
                                                // MEET_TIME_IN_RANGE is 30 × 60 × 1000 ms, so the reminder is
                                                // shown only when the meeting time lies within half
                                                // an hour before or after now.
                                                if(meeting != null && !meeting.getIsQuickExpose() && Math.abs(meeting.getTime().getTime() - now.getTime()) <= TorsaraApplication.MEET_TIME_IN_RANGE) {
                                                    MeetReminderDialog meetReminderDialog = new MeetReminderDialog(CreateMeetSelectIconActivity.this, param);
                                                    meetReminderDialog
                                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {

                                                                    finish();
                                                                }
                                                            });
                                                    meetReminderDialog.show();
                                                }else{
                                                    finish();
                                                }
                                            }
                                        });
                                        meetCreatedDialog.show();
                                    }else{
                                        finish();
                                    }

                                }
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        // On server failure the message is ignored: a generic error toast is shown
                        // and the progress dialog hidden, leaving the activity open for another
                        // try.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreateMeetSelectIconActivity.this,R.string.common_string_toast_error,Toast.LENGTH_SHORT).show();
                                if(defaultPB != null && defaultPB.isShowing()){
                                    defaultPB.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        };
    }

}
