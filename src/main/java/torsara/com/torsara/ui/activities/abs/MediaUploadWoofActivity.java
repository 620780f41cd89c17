package torsara.com.torsara.ui.activities.abs;

import android.app.Activity;
import android.content.BroadcastReceiver;

import torsara.com.torsara.framework.services.MediaUploadService;

/**
 * Woofs recieve a message when file upload finish
 */
public abstract class MediaUploadWoofActivity extends Activity {

    // override to listen to finish events
    protected abstract BroadcastReceiver getMediaUploadBroadCastReciever();


    /**
     * The receiver only hears upload events between onStart and onStop.
     * getMediaUploadBroadCastReciever must return the same instance both times so that it is
     * unregistered.
     */
    @Override
    public void onStart() {
        super.onStart();
        MediaUploadService.registerBroadcast(this, getMediaUploadBroadCastReciever());
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaUploadService.unregisterReciever(this, getMediaUploadBroadCastReciever());
    }


}
