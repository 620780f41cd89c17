package torsara.com.torsara.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Like IntentService, but sticky and never stopping itself: each start intent goes to
 * onHandleIntent, in order, on one worker thread that has a Looper, so the work may register
 * listeners and Handlers there.
 */
public abstract class StickyIntentService extends Service {

    private final String name;
    private HandlerThread workerThread;
    private Handler workerHandler;

    public StickyIntentService(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(name);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
