/*
 * Runs on the handler's thread after a creation attempt. A null meeting counts as a failure and
 * shows a toast, and the dialog is dismissed in both cases.
 */
package torsara.com.torsara.ui.dialog;

import android.widget.Toast;

import torsara.com.torsara.framework.models.Meeting;

class  QuickExposeCreatedRunnable implements Runnable {
    private final QuickExposeFinishDialog dialog;
    private final Meeting meeting;

    QuickExposeCreatedRunnable(QuickExposeFinishDialog quickExposeFinishDialog, Meeting meeting) {
        this.dialog = quickExposeFinishDialog;
        this.meeting = meeting;
    }

    @Override
    public void run() {
        if (meeting == null) {
            Toast.makeText(dialog.getContext(), "there was a problem with your last action. Please try again", Toast.LENGTH_SHORT).show();
        }
        this.dialog.dismiss();
    }
}
