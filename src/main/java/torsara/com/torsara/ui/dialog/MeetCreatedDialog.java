/*
 * After a meet is created, shows a full-screen dialog that counts invitees who are not yet active
 * users. It also offers a button that opens an SMS chooser addressed to them with the invitation
 * text. The background tap, the invite button and the back press each send an analytics event,
 * whose labels depend on whether any such users exist. newUsers is filled in onCreate and read
 * later by the click and back handlers.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.GoogleAnalyticsManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.MeetingAttendee;
import torsara.com.torsara.framework.models.User;

public class MeetCreatedDialog extends TransparentDialog {

    private final Meeting meeting;
    private final Context context;
    /**
     * Invitees who are neither the current user nor active, set in onCreate.
     */
    private ArrayList<User> newUsers;

    public MeetCreatedDialog(Context context, Meeting m) {
        super(context);
        this.meeting = m;
        this.context = context;
        // Set in the constructor so the window animation is in place before show.
        this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    /**
     * Called when the dialog is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_meet_created);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        initAnalytics();

        newUsers = new ArrayList<>();

        // Group members take precedence. Without a group, only the first other attendee is
        // checked.
        if (meeting.getGroup() != null && meeting.getGroup().getMembers() != null) {
            for (User user : meeting.getGroup().getMembers()) {
                if(!user.isCurrent() && !user.getIsActive()){
                    newUsers.add(user);
                }
            }
        } else if (meeting.getOtherAttendees() != null && !meeting.getOtherAttendees().isEmpty() && !meeting.getOtherAttendees().get(0).getUser().getIsActive()) {
            newUsers.add(meeting.getOtherAttendees().get(0).getUser());
        }

        if (newUsers.size() > 0) {
            findViewById(R.id.new_users_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.add_new_users_btn).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.new_user_counter)).setText(String.valueOf(newUsers.size()) + TorsaraApplication.getContext().getString(R.string.hardcoded_string_invited));
            findViewById(R.id.add_new_users_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    GoogleAnalyticsManager.send(context, "Send link", "Invite", "Send_link_Send");

                    // Builds an smsto URI and skips users without a normalized number. For
                    // example, 111 and 222 give "smsto:111;222;" before the trailing separator is
                    // cut off.
                    String numbers = "smsto:";
                    for (User user : newUsers) {
                        if (user.getNormalaizedNumber() != null) {
                            numbers += user.getNormalaizedNumber() + ";";
                        }
                    }

                    // Drops the last character, which is the final ';' whenever at least one
                    // number was added.
                    numbers = numbers.substring(0,numbers.length() - 1);

                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                            Uri.parse(numbers));
                    String inviteString = TorsaraApplication.getContext().getResources().getString(R.string.app_invitation);
                    smsIntent.putExtra("sms_body",inviteString);
                    // The chooser lets the user pick an SMS app, and the dialog closes right after
                    // it starts.
                    getContext().startActivity(Intent.createChooser(smsIntent, "Send SMS Using: "));
                    dismiss();
                }
            });
        }
    }

    private void initAnalytics() {
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.board_list_layout);
        // A tap on the background only logs an event, and the dialog stays open.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newUsers.size() > 0) {

                    GoogleAnalyticsManager.send(context, "Send link", "Invite", "Send_link_Background");
                } else {
                    GoogleAnalyticsManager.send(context, "Send invite", "Invite", "Send_Invite_Screen");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default handling cancels the dialog first, then the close event is logged with the
        // label for the case that was shown.
        super.onBackPressed();
        if (newUsers.size() > 0) {

            GoogleAnalyticsManager.send(context, "Send link", "Invite", "Send_link_Close");
        } else {
            GoogleAnalyticsManager.send(context, "Send invite", "Invite", "Send_Invite_Close");
        }
    }
}
