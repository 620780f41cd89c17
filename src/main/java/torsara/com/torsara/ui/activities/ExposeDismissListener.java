/*
 * Finishes the ChatActivity it was built with whenever the dialog it is attached to is dismissed,
 * by whatever means.
 */
package torsara.com.torsara.ui.activities;

import android.content.DialogInterface;

class  ExposeDismissListener implements DialogInterface.OnDismissListener {

    private final ChatActivity activity;

    ExposeDismissListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // close screen
        activity.finish();
    }
}
