package torsara.com.torsara.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base dialog for this package: it records an analytics screen view named after the subclass,
 * removes the title bar, makes the window background transparent and stretches the window to fill
 * the screen. Subclasses call super.onCreate before setContentView so the title feature is
 * requested in time.
 */
public class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context);
    }

    public TransparentDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TransparentDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matches exact classes, so a subclass of one of the three excluded dialogs is still
        // tracked.
        if (!getClass().equals(DefaultPB.class) && !getClass().equals(ErrorDialog.class) && !getClass().equals(MarkerOptionsDialog.class)){
            Tracker t = GoogleAnalytics.getInstance(getContext()).newTracker("UA-00000000-0");

            // Removes these words from the simple class name to form the screen name, for example
            // QuitAppDialog becomes "QuitApp" and QuickExposeRequestDialog becomes
            // "QuickExposeRequest".
            t.setScreenName(getClass().getSimpleName().replace("Activity", "").replace("Fragment","").replace("Dialog",""));

            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without a transparent background the window's own frame would show behind each
        // subclass's full-screen layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        //make it full screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    }
}
