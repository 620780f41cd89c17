/*
 * Lets the user pick when a meeting happens and stores the result with
 * MeetingManager.INSTANCE.setWhen before finishing the screen. Three quick buttons store now plus
 * 30, 45 or 60 minutes. The "other time" button instead opens an animated panel with date and time
 * pickers, and the finish button combines their values. openCloseOtherTimer moves the three ball
 * views and the other-time layout, using the isUp flag and original coordinates captured on its
 * first call. The picker listeners keep the selected_date and selected_time labels in step and
 * pull a past time on today's date forward to the current time.
 */
package torsara.com.torsara.ui.activities;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.common.interfaces.wrappers.AnimationEndPerformer;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.LocalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.ui.activities.abs.SlideInActivity;

public class WhenActivity extends SlideInActivity {


    public static final String WHEN_EXTRA = "when_Extra";
    /**
     * Each original coordinate starts at -1, meaning "not captured yet"; openCloseOtherTimer
     * records the real view position into each one the first time it runs, so closing can animate
     * back to it.
     */
    float ball0OriginalX = -1;
    float ball0OriginalY = -1;
    float ball1OriginalX = -1;
    float ball1OriginalY = -1;
    float ball2OriginalX = -1;
    float ball2OriginalY = -1;
    float bottomButtonOriginalY = -1;
    /**
     * Tells openCloseOtherTimer which branch to run next; it flips on every call, right after the
     * animations are started rather than when they finish.
     */
    private boolean isUp = false;
    /**
     * Durations in milliseconds: opening uses 500 for both of its stages, closing uses 400 for the
     * horizontal stage and then 700 for the vertical stage.
     */
    private static final long ANIM_DURATION_UP = 500;
    private static final long ANIM_DURATION_DOWN_A = 400;
    private static final long ANIM_DURATION_DOWN_B = 700;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleElementClicks();
    }

    private void handleElementClicks() {
        // Index 0, 1 and 2 hold the views with ids ball1, ball2 and ball3; their click listeners
        // below add 30, 45 and 60 minutes to the current time.
        final ImageView[] balls;
        balls = new ImageView[]{
                (ImageView) findViewById(R.id.ball1),
                (ImageView) findViewById(R.id.ball2),
                (ImageView) findViewById(R.id.ball3)
        };

        // Toggles the date and time panel open or closed through openCloseOtherTimer.
        findViewById(R.id.other_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_Other_time");
                openCloseOtherTimer();
            }
        });

        findViewById(R.id.finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalyticsManager.send(LocalyticsManager.CREATE_MEETING_FUNNEL_4);
                GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_Done");
                // The Calendar starts at the current instant and only minute, hour, year, month
                // and day are overwritten, so seconds and milliseconds come from the moment of the
                // tap; for example, tapping at 10:15:42.300 with the picker on 14:30 stores
                // 14:30:42.300 on the picked day.
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.time_picker)).getCurrentMinute());
                cal.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.time_picker)).getCurrentHour());
                cal.set(Calendar.YEAR, ((DatePicker) findViewById(R.id.date_picker)).getYear());
                cal.set(Calendar.MONTH, ((DatePicker) findViewById(R.id.date_picker)).getMonth());
                cal.set(Calendar.DAY_OF_MONTH, ((DatePicker) findViewById(R.id.date_picker)).getDayOfMonth());
                MeetingManager.INSTANCE.setWhen(cal.getTime());
                finish();
            }
        });

        balls[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_30_min");
                // Calendar.add carries into the hour and day, so a tap at 23:50 stores 00:20 on
                // the following day.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MINUTE, 30);
                returnResultWithDate(cal.getTime());
            }
        });
        balls[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_45_min");
                final Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MINUTE, 45);
                returnResultWithDate(cal.getTime());
            }
        });
        balls[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_00_min");
                final Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MINUTE, 60);
                returnResultWithDate(cal.getTime());
            }
        });

        // The two labels work as tabs: tapping one shows its picker and hides the other, so only
        // one picker is visible at a time.
        findViewById(R.id.selected_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.date_picker).setVisibility(View.VISIBLE);
                findViewById(R.id.time_picker).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.selected_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.date_picker).setVisibility(View.GONE);
                findViewById(R.id.time_picker).setVisibility(View.VISIBLE);
            }
        });


        // This calendar is set to the moment the screen is built and is not updated later; the
        // date listener compares against it as its reference.
        final Calendar calendar = Calendar.getInstance();
        final Date date = new Date();

        // Initial labels use zero-padded dd.MM.yyyy and HH:mm, while the listeners later write the
        // date unpadded (day 5, month 3 gives "5.3.<year>") and the hour unpadded.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat tdf = new SimpleDateFormat("HH:mm");

        ((TextView)findViewById(R.id.selected_date)).setText(sdf.format(date));
        ((TextView)findViewById(R.id.selected_time)).setText(tdf.format(date));


        // Min date is just before the current instant, so days earlier than today cannot be chosen
        // in the picker.
        calendar.setTime(date);
        ((DatePicker) findViewById(R.id.date_picker)).setMinDate(date.getTime() - 1000);
        ((DatePicker) findViewById(R.id.date_picker)).init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The label is rewritten when the picked year is not below the reference
                // calendar's YEAR, MONTH and DAY_OF_MONTH values; monthOfYear is zero-based, hence
                // the +1 for display.
                if (year >= calendar.get(Calendar.YEAR) &&
                        year >= calendar.get(Calendar.MONTH) &&
                        year >= calendar.get(Calendar.DAY_OF_MONTH)) {
                    ((TextView) findViewById(R.id.selected_date)).setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                }

                // When today is picked, don't let the chosen time stay in the past
                final Calendar cal = Calendar.getInstance();
                // The new Calendar keeps the current time of day, so isToday depends only on the
                // year, month and day set here.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Only for today: the picker's hour and minute are merged in, and if that moment
                // is already past, the time picker is reset to the current hour and minute.
                if (DateUtils.isToday(cal.getTime().getTime())) {
                    cal.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.time_picker)).getCurrentMinute());
                    cal.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.time_picker)).getCurrentHour());

                    if (new Date().after(cal.getTime())) {
                        cal.setTime(new Date());
                        ((TimePicker) findViewById(R.id.time_picker)).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                        ((TimePicker) findViewById(R.id.time_picker)).setCurrentMinute(cal.get(Calendar.MINUTE));
                    }
                }
            }
        });

        ((TimePicker)findViewById(R.id.time_picker)).setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        ((TimePicker)findViewById(R.id.time_picker)).setCurrentMinute(calendar.get(Calendar.MINUTE));
        ((TimePicker)findViewById(R.id.time_picker)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Rebuilds the selected day from the date picker on top of the current time of
                // day, to test whether the chosen day is today.
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, ((DatePicker) findViewById(R.id.date_picker)).getYear());
                cal.set(Calendar.MONTH, ((DatePicker) findViewById(R.id.date_picker)).getMonth());
                cal.set(Calendar.DAY_OF_MONTH, ((DatePicker) findViewById(R.id.date_picker)).getDayOfMonth());
                if(DateUtils.isToday(cal.getTime().getTime())){
                    final Date currentTime = new Date();
                    final Calendar now = Calendar.getInstance();
                    now.setTime(currentTime);

                    // A time earlier than now on today's date is rejected: with the clock at
                    // 14:20, choosing 14:05 (same hour, smaller minute) or 13:50 (smaller hour)
                    // snaps the picker back to 14:20 and returns before the label is touched.
                    if(hourOfDay < now.get(Calendar.HOUR_OF_DAY)
                            || (hourOfDay == now.get(Calendar.HOUR_OF_DAY) && minute < now.get(Calendar.MINUTE))){
                        view.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
                        view.setCurrentMinute(now.get(Calendar.MINUTE));
                        return;
                    }
                }
                ((TextView)findViewById(R.id.selected_time)).setText(hourOfDay + ":" + new DecimalFormat("00").format(minute));
            }
        });

    }

    /**
     * Layout resource that SlideInActivity uses for this screen.
     */
    @Override
    public int getLayout() {
        return R.layout.activity_when;
    }

    @Override
    public String getTopTitle() {
        return null;
    }

    /**
     * Opens or closes the other-time panel depending on isUp; opening stacks the balls in one row,
     * spreads two of them sideways and lifts the layout, while closing reverses the moves in two
     * stages.
     */
    public void openCloseOtherTimer() {


        // Screen width in pixels, used as the right edge when spreading the balls.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int sX = size.x;
        final int y = size.y;
        // 55 dp converted to pixels for the current screen density; it sets the horizontal inset
        // of the spread balls.
        final int padding = DpUtils.getPixelsFromDP(this, 55);



        final ImageView[] balls = new ImageView[3];
        final LinearLayout otherTimeLayout = (LinearLayout) findViewById(R.id.other_time_layout);

        balls[0] = (ImageView) findViewById(R.id.ball1);
        balls[1] = (ImageView) findViewById(R.id.ball2);
        balls[2] = (ImageView) findViewById(R.id.ball3);

        // Remember the initial layout positions the first time so closing can restore them
        if (ball0OriginalX == -1) ball0OriginalX = balls[0].getX();
        if (ball0OriginalY == -1) ball0OriginalY = balls[0].getY();
        if (ball1OriginalX == -1) ball1OriginalX = balls[1].getX();
        if (ball1OriginalY == -1) ball1OriginalY = balls[1].getY();
        if (ball2OriginalX == -1) ball2OriginalX = balls[2].getX();
        if (ball2OriginalY == -1) ball2OriginalY = balls[2].getY();
        if (bottomButtonOriginalY == -1) bottomButtonOriginalY = otherTimeLayout.getY();


        // Opening branch; the date picker tab is the one shown first.
        if (!isUp) {

            findViewById(R.id.date_picker).setVisibility(View.VISIBLE);
            findViewById(R.id.time_picker).setVisibility(View.GONE);

            // Target y puts the layout the same distance below the stacked row as it originally
            // sat below ball2: with ball0 at 100, ball2 at 400 and the layout at 600, the layout
            // moves to 100 + (600 − 400) = 300.
            ObjectAnimator moveOtherTimeUp = ObjectAnimator.ofFloat(
                    otherTimeLayout,
                    "y",
                    otherTimeLayout.getY(),
                    ball0OriginalY + (bottomButtonOriginalY - ball2OriginalY));
            moveOtherTimeUp.setDuration(ANIM_DURATION_UP);
            moveOtherTimeUp.setInterpolator(new DecelerateInterpolator());
            moveOtherTimeUp.start();

            // Balls 1 and 2 rise to ball0's current y so all three line up in one row; ball0 does
            // not move vertically.
            ObjectAnimator moveBall2Up = ObjectAnimator.ofFloat(
                    balls[2],
                    "y",
                    balls[2].getY(),
                    balls[0].getY());
            moveBall2Up.setDuration(ANIM_DURATION_UP);
            moveBall2Up.setInterpolator(new DecelerateInterpolator());
            moveBall2Up.start();

            ObjectAnimator moveBall1Up = ObjectAnimator.ofFloat(
                    balls[1],
                    "y",
                    balls[1].getY(),
                    balls[0].getY());
            moveBall1Up.setDuration(ANIM_DURATION_UP);
            moveBall1Up.setInterpolator(new DecelerateInterpolator());
            moveBall1Up.start();

            // Runs once ball2's vertical move ends, so the sideways spread starts only after the
            // row is formed.
            moveBall2Up.addListener(new AnimationEndPerformer(new Action() {
                @Override
                public void execute() {
                    // Right-edge target: with width 1080, ball width 200 and padding 165, the x is
                    // 1080 − 100 − 165 = 815.
                    ObjectAnimator moveBall2Left = ObjectAnimator.ofFloat(
                            balls[2],
                            "x",
                            balls[2].getX(),
                            sX - (balls[2].getWidth() / 2) - padding);
                    moveBall2Left.setDuration(ANIM_DURATION_UP);
                    moveBall2Left.setInterpolator(new BounceInterpolator());
                    moveBall2Left.start();

                    // Left target uses ball2's width for ball0 as well; with the same numbers it
                    // is 165 − 100 = 65.
                    ObjectAnimator moveBall0Right = ObjectAnimator.ofFloat(
                            balls[0],
                            "x",
                            balls[0].getX(),
                            padding - (balls[2].getWidth() / 2));
                    moveBall0Right.setDuration(ANIM_DURATION_UP);
                    moveBall0Right.setInterpolator(new BounceInterpolator());
                    moveBall0Right.start();

                    // A second vertical move for ball1, starting from wherever it is when ball2's
                    // move ends.
                    ObjectAnimator moveBall1Up = ObjectAnimator.ofFloat(
                            balls[1],
                            "y",
                            balls[1].getY(),
                            balls[0].getY());
                    moveBall1Up.setDuration(ANIM_DURATION_UP);
                    moveBall1Up.setInterpolator(new DecelerateInterpolator());
                    moveBall1Up.start();
                }
            }));


            // Set while the animations are still running, so a second tap during them takes the
            // close branch with the current mid-animation positions as start values.
            isUp = true;
        } else {

            // Closing branch, stage one: balls 2 and 0 slide back to their captured x positions
            // over 400 ms.
            ObjectAnimator moveBall2Left = ObjectAnimator.ofFloat(
                    balls[2],
                    "x",
                    balls[2].getX(),
                    ball2OriginalX);
            moveBall2Left.setDuration(ANIM_DURATION_DOWN_A);
            moveBall2Left.setInterpolator(new DecelerateInterpolator());
            moveBall2Left.start();

            ObjectAnimator moveBall0Right = ObjectAnimator.ofFloat(
                    balls[0],
                    "x",
                    balls[0].getX(),
                    ball0OriginalX);
            moveBall0Right.setDuration(ANIM_DURATION_DOWN_A);
            moveBall0Right.setInterpolator(new DecelerateInterpolator());
            moveBall0Right.start();

            // Stage two starts when ball0's horizontal slide ends: balls 1 and 2 drop back to
            // their captured y, and the layout returns to its captured y, all over 700 ms with a
            // bounce.
            moveBall0Right.addListener(new AnimationEndPerformer(new Action() {
                @Override
                public void execute() {
                    ObjectAnimator moveBall1Down = ObjectAnimator.ofFloat(
                            balls[1],
                            "y",
                            balls[1].getY(),
                            ball1OriginalY);
                    moveBall1Down.setDuration(ANIM_DURATION_DOWN_B);
                    moveBall1Down.setInterpolator(new BounceInterpolator());
                    moveBall1Down.start();

                    ObjectAnimator moveBall2Down = ObjectAnimator.ofFloat(
                            balls[2],
                            "y",
                            balls[2].getY(),
                            ball2OriginalY);
                    moveBall2Down.setDuration(ANIM_DURATION_DOWN_B);
                    moveBall2Down.setInterpolator(new BounceInterpolator());
                    moveBall2Down.start();

                    findViewById(R.id.date_picker);

                    ObjectAnimator moveOtherTimeUp = ObjectAnimator.ofFloat(
                            otherTimeLayout,
                            "y",
                            otherTimeLayout.getY(),
                            bottomButtonOriginalY);
                    moveOtherTimeUp.setDuration(ANIM_DURATION_DOWN_B);
                    moveOtherTimeUp.setInterpolator(new BounceInterpolator());
                    moveOtherTimeUp.start();
                }
            }));
            isUp = false;
        }
    }

    /**
     * Shared by the three quick buttons: stores the computed moment and closes the screen, the
     * same end step the finish button takes.
     */
    private void returnResultWithDate(Date date) {
        MeetingManager.INSTANCE.setWhen(date);
        finish();
    }

    /**
     * Back does not call setWhen, so leaving this way stores no time from this screen; the
     * analytics event is sent after the superclass handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GoogleAnalyticsManager.send(WhenActivity.this, "When", "Create meet", "When_Cancel");
    }
}
