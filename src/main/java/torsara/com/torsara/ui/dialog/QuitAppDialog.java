/*
 * Shows a full-screen quit prompt that greets the user, says how many meetings are active, and
 * runs the given quit action only once the dialog has fully closed after the user chooses to quit.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;

public class QuitAppDialog extends TransparentDialog {

    /**
     * May be null; in that case quitting just closes the dialog.
     */
    private Action quitAction;

    public QuitAppDialog(Context context, Action quitAction) {
        super(context);

        this.quitAction = quitAction;
        getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_quit_app);

        //make it full screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Appends the user's server name and a comma to the greeting when a user and name exist;
        // unlike the share dialog, an empty name is not checked here.
        if (UserManager.getInstance() != null && UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getServerName() != null)
            ((TextView) findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey) + UserManager.getInstance().getCurrentUser().getServerName() + ",");
        else
            ((TextView) findViewById(R.id.header1)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_hey));

        List<Meeting> activeMeetings = MeetingManager.INSTANCE.getCurrentActiveMeets();
        // Picks the wording by count: fixed strings for 0 and 1, and for more the number is put in
        // front of a plural string, so 3 meetings gives "3" plus that text.
        if (activeMeetings.size() == 0) {
            ((TextView) findViewById(R.id.meets_status)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_no_active_meetings));
        } else if (activeMeetings.size() == 1) {
            ((TextView) findViewById(R.id.meets_status)).setText(TorsaraApplication.getContext().getResources().getString(R.string.generic_text_one_active_meetings));
        } else {
            ((TextView) findViewById(R.id.meets_status)).setText(activeMeetings.size() + TorsaraApplication.getContext().getResources().getString(R.string.generic_text_active_meetings));
        }

        findViewById(R.id.quit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set only here, so the quit action runs after the dialog has
                // closed and only after the quit button is pressed, not after "stay".
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (quitAction != null)
                            quitAction.execute();
                    }
                });
                dismiss();
            }
        });

        findViewById(R.id.stay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
