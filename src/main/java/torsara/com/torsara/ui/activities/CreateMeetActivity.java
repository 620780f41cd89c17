/*
 * Collects the who, when and where of a new meeting into the shared MeetingManager singleton and
 * moves on to icon selection once the entry is complete. onCreate clears the singleton unless the
 * launch Intent carries was_inited set to true, and in that case the who row is not made
 * clickable. Each row opens its own picker activity. This screen ignores the result Intents and
 * instead redraws all three summaries from MeetingManager in onResume. The complete button checks
 * the singleton: if anything is missing it marks each missing field in red, and if nothing is
 * missing it opens CreateMeetSelectIconActivity and finishes. After an 800 ms delay the rows and
 * button slide in from the right one after another.
 */
package torsara.com.torsara.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.WindowUtils;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.User;
import torsara.com.torsara.ui.activities.abs.TorsaraActivity;
import torsara.com.torsara.ui.dialog.DefaultPB;

public class CreateMeetActivity extends TorsaraActivity {

    /**
     * Same text as the literal read in onCreate, so callers can use this constant to set the flag.
     */
    public static final String WAS_INITED = "was_inited";
    private static final int WHERE_REQUEST_CODE = 8192;
    private static final int WHEN_REQUEST_CODE = 8193;
    private static final int WHO_REQUEST_CODE = 8194;
    private static final int ICON_REQUEST_CODE = 8195;
    private static final long ANIM_DURATION = 200;
    DefaultPB defaultPB;
    /**
     * True keeps the meeting data already in MeetingManager and leaves the who row without a click
     * handler.
     */
    private boolean wasInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_meet);

        if (getIntent() != null) {
            // A missing extra reads as false, which means a fresh start.
            wasInited = getIntent().getBooleanExtra("was_inited", false);
        }
        if (!wasInited) {
            // Clearing only on a fresh start keeps data that a caller has prefilled.
            MeetingManager.INSTANCE.clearManager();
        }
        // Reset on every creation, whatever the was_inited flag says.
        MeetingManager.INSTANCE.setQuickExpose(false);


        // Delayed by 800 ms, so the rows are shown in their final place until the slide-in begins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initAnimateUI();
            }
        }, 800);
        handleUITransitions();

    }

    private void initAnimateUI() {
        // With a 200 ms duration and offsets of 0, 200, 400 and 600 ms, each view starts as the
        // one before it lands; the button lands 800 ms after the sequence starts.
        animtaeToLeft(findViewById(R.id.who_layout), 0);
        animtaeToLeft(findViewById(R.id.when_layout), 200);
        animtaeToLeft(findViewById(R.id.where_layout), 400);
        animtaeToLeft(findViewById(R.id.btn_complete), 600);

    }

    private void animtaeToLeft(View target, int offset) {
        Point screenSize = WindowUtils.getScreenSize(this);
        // Moves from one screen width to the right back to zero. Fill-before holds the view
        // off-screen while it waits out its offset, and fill-after keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(
                screenSize.x, 0, 0, 0);
        animation.setDuration(200);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setStartOffset(offset);
        target.startAnimation(animation);
    }

    public void handleUITransitions() {
        final RelativeLayout who = (RelativeLayout) findViewById(R.id.who_layout);
        final RelativeLayout when = (RelativeLayout) findViewById(R.id.when_layout);
        final RelativeLayout where = (RelativeLayout) findViewById(R.id.where_layout);
        // A prefilled who cannot be changed from here, because the row gets no listener.
        if (!wasInited) {
            who.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsManager.send(CreateMeetActivity.this, "Create meet", "Create meet", "Create_meet_With");
                    // Result Intents are not read; onResume redraws from whatever MeetingManager
                    // holds on return.
                    WhoActivity.startForResult(CreateMeetActivity.this, WhoActivity.class, WHO_REQUEST_CODE);
                }
            });
        }

        when.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(CreateMeetActivity.this, "Create meet", "Create meet", "Create_meet_When");
                WhenActivity.startForResult(CreateMeetActivity.this, WhenActivity.class, WHEN_REQUEST_CODE);
            }
        });

        where.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsManager.send(CreateMeetActivity.this, "Create meet", "Create meet", "Create_meet_Where");
                WhereActivity.startForResult(CreateMeetActivity.this, WhereActivity.class, WHERE_REQUEST_CODE);
            }
        });


        findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs either a who list or a group, plus both when and where. Example: a group
                // and a when are set but where is null, so the else branch runs and only the where
                // error appears.
                if ((MeetingManager.INSTANCE.getWho() != null || MeetingManager.INSTANCE.getGroup() != null) &&
                        MeetingManager.INSTANCE.getWhen() != null &&
                        MeetingManager.INSTANCE.getWhere() != null) {
                    CreateMeetActivity.this.startActivity(new Intent(CreateMeetActivity.this, CreateMeetSelectIconActivity.class));
                    GoogleAnalyticsManager.send(CreateMeetActivity.this, "Create meet", "Create meet", "Create_meet_Done");
                    // Finishing removes this screen from the back stack, so going back from icon
                    // selection skips it.
                    CreateMeetActivity.this.finish();
                } else {
                    // Each missing field gets its own red message, independent of the others;
                    // onResume later rewrites these texts and colors.
                    if (MeetingManager.INSTANCE.getWho() == null && MeetingManager.INSTANCE.getGroup() == null) {
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.who_text)).setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_who_was_not_inserted));
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.who_text)).setTextColor(Color.RED);
                        CreateMeetActivity.this.findViewById(R.id.who_text).setVisibility(View.VISIBLE);
                    }
                    if (MeetingManager.INSTANCE.getWhen() == null) {
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.when_text)).setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_when_was_not_inserted));
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.when_text)).setTextColor(Color.RED);
                        CreateMeetActivity.this.findViewById(R.id.when_text).setVisibility(View.VISIBLE);
                    }
                    if (MeetingManager.INSTANCE.getWhere() == null) {
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.where_text)).setText(TorsaraApplication.getContext().getString(R.string.hardcoded_string_where_was_not_inserted));
                        ((TextView) CreateMeetActivity.this.findViewById(R.id.where_text)).setTextColor(Color.RED);
                        CreateMeetActivity.this.findViewById(R.id.where_text).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        GoogleAnalyticsManager.send(this, "Create meet", "Create meet", "Create_meet_Cancel");
        // Back reports RESULT_OK to the caller with both coordinate extras set to 30, then
        // finishes without calling super.onBackPressed().
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SelectLocationDialogActivity.LAT_EXTRA, 30);
        returnIntent.putExtra(SelectLocationDialogActivity.LNG_EXTRA, 30);
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    private void activateAnimateUI() {
        findViewById(R.id.who_layout).animate();
        findViewById(R.id.when_layout).animate();
        findViewById(R.id.where_layout).animate();
        findViewById(R.id.btn_complete).animate();
    }

    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 400);
        // A group takes precedence over a who list when both are set.
        if (MeetingManager.INSTANCE.getGroup() != null) {
            // A null or empty group name leaves the previous text in place but still shows the
            // view.
            if (MeetingManager.INSTANCE.getGroup().getName() != null && !MeetingManager.INSTANCE.getGroup().getName().isEmpty())
                ((TextView) findViewById(R.id.who_text)).setText(MeetingManager.INSTANCE.getGroup().getName());
            findViewById(R.id.who_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.who_text)).setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
        } else if (MeetingManager.INSTANCE.getWho() != null) {
            String who = "";
            // Each name is prefixed with " ,". For Ann and Bo the string is " ,Ann ,Bo", and
            // substring(2) shows "Ann ,Bo". An empty list stays "", so the text is left unchanged.
            for (User chosen : MeetingManager.INSTANCE.getWho()) {
                who += " ," + chosen.getName();
            }
            if (who.length() >= 3)
                ((TextView) findViewById(R.id.who_text)).setText(who.substring(2));
            findViewById(R.id.who_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.who_text)).setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
        } else {
            findViewById(R.id.who_text).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.who_text)).setText("");
        }
        if (MeetingManager.INSTANCE.getWhere() != null) {
            findViewById(R.id.where_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.where_text)).setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
            ((TextView) findViewById(R.id.where_text)).setText(MeetingManager.INSTANCE.getWhere().getName());
        } else {
            findViewById(R.id.where_text).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.where_text)).setText("");
        }
        if (MeetingManager.INSTANCE.getWhen() != null) {
            findViewById(R.id.when_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.when_text)).setTextColor(TorsaraApplication.getContext().getResources().getColor(R.color.seagull));
            Calendar mee = Calendar.getInstance();
            mee.setTime(MeetingManager.INSTANCE.getWhen());
            // The label text sits inside single quotes so SimpleDateFormat prints it as written.
            // The pattern hh zero-pads the 12-hour value, for example "09:05 AM".
            if (DateUtils.isToday(mee.getTime().getTime())) {
                SimpleDateFormat ft = new SimpleDateFormat("'" + TorsaraApplication.getContext().getString(R.string.date_util_string_today_at) + "'hh:mm a");
                ((TextView) findViewById(R.id.when_text)).setText(ft.format(MeetingManager.INSTANCE.getWhen()));
            } else {
                // If the meeting time minus one day falls today, the meeting is tomorrow. Example:
                // a meeting Tuesday 10:00 viewed on Monday moves back to Monday, so it gets the
                // tomorrow label.
                mee.add(Calendar.DATE, -1);
                if (DateUtils.isToday(mee.getTime().getTime())) {
                    SimpleDateFormat ft = new SimpleDateFormat("'" + TorsaraApplication.getContext().getString(R.string.date_util_string_tomorrow_at) + "'hh:mm a");
                    ((TextView) findViewById(R.id.when_text)).setText(ft.format(MeetingManager.INSTANCE.getWhen()));
                } else {
                    // h gives hours 1–12, so 12:30 PM prints as "12:30 PM" here.
                    SimpleDateFormat ft = new SimpleDateFormat("MMMM d, yyyy'" + TorsaraApplication.getContext().getString(R.string.generic_text_at) + "'h:mm a");
                    ((TextView) findViewById(R.id.when_text)).setText(ft.format(MeetingManager.INSTANCE.getWhen()));
                }
            }
        } else {
            // With no when set, the line is hidden and cleared, which also removes any earlier red
            // error.
            findViewById(R.id.when_text).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.when_text)).setText("");
        }
    }
}
