/*
 * Asks the user to confirm deleting a meeting. OK runs the deleteAction given by the caller and
 * then closes the dialog; Cancel only closes it. The header and body text change when the meeting
 * is a quick expose.
 */
package torsara.com.torsara.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.Action;
import torsara.com.torsara.framework.models.Meeting;

public class MeetStopDialog extends TransparentDialog{

    /**
     * The dialog deletes nothing itself; all of the work happens in this caller-supplied action.
     */
    private final Action deleteAction;
    private final Meeting meeting;

    public MeetStopDialog(Context context, Meeting meeting,  Action deleteAction) {
        super(context);
        this.deleteAction = deleteAction;
        this.meeting = meeting;
        this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_meet_delete);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ((TextView)findViewById(R.id.meet_name)).setText(meeting.getDisplayTitle());

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs synchronously in the click, before dismiss, so the dialog is
                // still showing while the action runs.
                deleteAction.execute();
                MeetStopDialog.this.dismiss();
            }
        });

        TextView header = ((TextView)findViewById(R.id.header1));
        // For a quick expose, the body shows a fixed message instead of the meeting title.
        if(meeting!=null && meeting.getIsQuickExpose()){
            header.setText(getContext().getResources().getString(R.string.dialog_meet_delete_expose_title));
            ((TextView)findViewById(R.id.meet_name)).setText(getContext().getResources().getString(R.string.dialog_meet_delete_body_expose));
        }else{
            header.setText(getContext().getResources().getString(R.string.dialog_meet_delete_title));
            ((TextView)findViewById(R.id.meet_name)).setText(meeting.getDisplayTitle());
        }
        // Cancel closes the dialog without calling deleteAction.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetStopDialog.this.dismiss();
            }
        });
    }

}
