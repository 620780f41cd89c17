/*
 * Process-wide setup: keeps the application context in a static field for code without a Context,
 * starts crash reporting, lifecycle analytics and an analytics tracker, configures the image
 * loader, initialises the chat API and registers a foreground/background listener. Chat connection
 * is gated by the static isChatInit flag. It stays false until firstChatInit is called; after
 * that, each return to the foreground reconnects and each move to the background disconnects on a
 * separate thread.
 */
package torsara.com.torsara;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import torsara.com.torsara.framework.managers.Foreground;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.QuickBloxManager;

public class TorsaraApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate; getContext returns null, and initImageLoader has no context, before
     * that point.
     */
    private static Context context;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
     */
    public static final long MEET_TIME_IN_RANGE = 30 * 60 * 1000;
    /**
     * Set to true only by firstChatInit; while false, the foreground listener leaves chat alone.
     */
    public static boolean isChatInit = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
        //Create Fabric Bug Tracker
        Crashlytics.start(this);
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        // To dispatch pending events at 30 min intervals, call:
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds: 1800 s is the 30 minutes named above.
        analytics.setLocalDispatchPeriod(1800);

        Tracker tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // Order matters: context is assigned first because initImageLoader reads the static field,
        // and Foreground.init runs before setupGlobalAppCallbacks, which calls Foreground.get().
        initImageLoader();
        initQuickBlox();
        Foreground.init(this);
        setupGlobalAppCallbacks();
    }

    /**
     * Setup global callback functions
     */
    private void setupGlobalAppCallbacks() {

        Foreground.Listener foregroundListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                if (isChatInit) {
                    initChat();
                }
            }

            @Override
            public void onBecameBackground() {
                if (isChatInit) {
                    closeChat();
                }
            }
        };

        Foreground.get().addListener(foregroundListener);
    }

    /**
     * Use this method only the first time to init chat
     * This or initChat method will be called by Foreground callback
     */
    public static void firstChatInit() {
        // The flag makes repeat calls do nothing, so only the first call connects directly; later
        // connects come from the foreground callback.
        if (!isChatInit) {
            isChatInit = true;
            initChat();
        }
    }

    /**
     * This method will establish connection to the chat system
     */
    private static void initChat() {
        // A Handler created with no arguments binds to the calling thread's Looper, so this must
        // run on a thread that has one, such as the main thread.
        Handler mHandler = new Handler();
        // A connection is attempted only when the manager reports itself active; otherwise the
        // call does nothing.
        if (QuickBloxManager.getInstance().isActive()) {
            QuickBloxManager.getInstance().initChatSystem(mHandler);
        }
    }

    /**
     * This method will remove all listeners from quickblox, disconnect and set current activity to null
     */
    private void closeChat() {

        // remove current activity as chat ref
        MeetingManager.INSTANCE.setCurrentActivity(null);

        //disconnect from chat
        new Thread(() -> {
            // Both calls run on a new thread so they don't block the main thread; updates are
            // removed before logout.
            QuickBloxManager.getInstance().removeAllUpdates();
            QuickBloxManager.getInstance().logout();
        }).start();


    }

    /**
     * Init quickblox process
     */
    private void initQuickBlox() {
        QuickBloxManager.getInstance().initApi();

    }


    public static Context getContext() {
        return context;
    }

    public static void initImageLoader() {

        File cacheDir = StorageUtils.getCacheDirectory(context);

        // Decoded images are capped at 1000x1000, and the memory cache holds up to 10 * 1024 *
        // 1024 = 10,485,760 bytes with only one size kept per image. Four threads at NORM_PRIORITY
        // - 1 = 4 take tasks first in, first out. The disk cache has no size limit and names files
        // by hash code.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(1000, 1000) // width, height
                .threadPoolSize(4)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(false))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();

        // Must run before any image load or display call; onCreate does it right after the context
        // is stored.
        ImageLoader.getInstance().init(config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files during attach, before onCreate, so their classes can
        // load during startup.
        MultiDex.install(this);
    }


}
