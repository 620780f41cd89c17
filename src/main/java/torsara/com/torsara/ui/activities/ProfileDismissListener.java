/*
 * Opens MapNavigationActivity and finishes the activity held by the given ProfileDismissRunnable
 * once the dialog it is attached to is dismissed.
 */
package torsara.com.torsara.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;

class ProfileDismissListener implements DialogInterface.OnDismissListener {
    final ProfileDismissRunnable runnable;

    ProfileDismissListener(ProfileDismissRunnable r) {
        runnable = r;
    }

    public void onDismiss(DialogInterface dialog) {
        runnable.activity.startActivity(new Intent(runnable.activity, MapNavigationActivity.class));
        runnable.activity.finish();
    }
}
