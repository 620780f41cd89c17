/*
 * Performs the navigation after a profile update. If the progress dialog is still showing, it
 * attaches a ProfileDismissListener and dismisses the dialog so navigation waits for the
 * dismissal; otherwise it navigates at once.
 */
package torsara.com.torsara.ui.activities;

import android.content.Intent;

import torsara.com.torsara.ui.dialog.DefaultPB;

class ProfileDismissRunnable implements Runnable {
    final CreateProfileActivity activity;
    final DefaultPB defaultPB;

    ProfileDismissRunnable(CreateProfileActivity activity, DefaultPB defaultPB) {
        this.activity = activity;
        this.defaultPB = defaultPB;
    }

    public void run() {
        if (defaultPB != null && defaultPB.isShowing()) {
            defaultPB.setOnDismissListener(new ProfileDismissListener(this));
            defaultPB.dismiss();
            // Returning here leaves navigation to the dismiss listener, so the activity is not
            // started twice.
            return;
        }
        activity.startActivity(new Intent(activity, MapNavigationActivity.class));
        activity.finish();
    }
}
