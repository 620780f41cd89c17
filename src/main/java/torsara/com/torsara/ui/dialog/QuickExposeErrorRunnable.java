/*
 * Posted by QuickExposeErrorCallback. It shows a fixed failure toast using the dialog's context
 * and then dismisses the dialog.
 */
package torsara.com.torsara.ui.dialog;

import android.widget.Toast;

class QuickExposeErrorRunnable implements Runnable {
    private final QuickExposeFinishDialog dialog;

    QuickExposeErrorRunnable(QuickExposeFinishDialog quickExposeFinishDialog) {
        this.dialog = quickExposeFinishDialog;
    }

    @Override
    public void run() {
        Toast.makeText(dialog.getContext(), "there was a problem with your last action. Please try again", Toast.LENGTH_SHORT).show();
        this.dialog.dismiss();
    }
}
