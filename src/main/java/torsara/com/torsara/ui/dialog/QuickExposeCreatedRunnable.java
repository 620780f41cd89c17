package torsara.com.torsara.ui.dialog;

import android.widget.Toast;

import torsara.com.torsara.framework.models.Meeting;

/**
 * A null meeting means creation failed and shows the error toast. The dialog is dismissed in both
 * cases.
 */
class  QuickExposeCreatedRunnable implements Runnable {
    private final QuickExposeFinishDialog dialog;
    private final Meeting param;

    QuickExposeCreatedRunnable(QuickExposeFinishDialog quickExposeFinishDialog, Meeting param) {
        this.dialog = quickExposeFinishDialog;
        this.param = param;
    }

    @Override
    public void run() {
        if (param == null) {
            Toast.makeText(dialog.getContext(), "there was a problem with your last action. Please try again", Toast.LENGTH_SHORT).show();
        }
        this.dialog.dismiss();
    }
}
