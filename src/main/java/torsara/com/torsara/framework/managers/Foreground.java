/*
 * Tracks app visibility through the activity lifecycle callbacks that init registers once on the
 * Application; only the resume and pause callbacks carry logic. A pause schedules a check on a
 * main-looper handler 500 ms later, and a resume before then cancels it. So the foreground flag,
 * and the listener calls, change only on a real transition. The foreground and paused flags and
 * the pending check are shared between the two callbacks and the delayed runnable, all on the main
 * thread.
 */
package torsara.com.torsara.framework.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any of the app's activities is showing. The app goes to the background only when
 * no activity resumes shortly after the last one paused, so moving between screens is not a
 * background trip. Listeners are called on the main thread.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * A resume within this many milliseconds of a pause cancels the background check.
     */
    private static final long BACKGROUND_DELAY_MS = 500;

    private static Foreground instance;

    /**
     * Copy-on-write, so a listener added while listeners are being notified does not disturb the
     * loop in progress.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts false so the very first resume counts as a transition and notifies
     * onBecameForeground.
     */
    private boolean foreground = false;
    private boolean paused = true;
    private Runnable backgroundCheck;

    /**
     * Creates and registers the single instance on the first call only. Later calls return it and
     * ignore their argument, so the callbacks are never registered twice.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * init must have run, as TorsaraApplication does in onCreate.
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised");
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Cancels a check still pending from a pause. For example, A pauses and B resumes 100 ms
        // later: the check is removed and no background event fires.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
            backgroundCheck = null;
        }
        // Only a false-to-true change notifies, so moving between screens does not repeat
        // onBecameForeground.
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Keeps at most one check queued: two quick pauses leave only the later 500 ms timer.
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        backgroundCheck = new Runnable() {
            @Override
            public void run() {
                // Cleared first so the field only ever holds a check that is still queued.
                backgroundCheck = null;
                // Fires only if the app was in the foreground and no activity has resumed since
                // the pause.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        };
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
