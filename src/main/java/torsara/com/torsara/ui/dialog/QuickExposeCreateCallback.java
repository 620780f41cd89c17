/*
 * Success callback for creating a quick-expose meeting. A returned meeting is added to
 * MeetingManager on the thread that calls back. A QuickExposeCreatedRunnable is then posted
 * through the handler, which reports a null result and closes the dialog.
 */
package torsara.com.torsara.ui.dialog;

import android.os.Handler;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;

class QuickExposeCreateCallback implements TAction<Meeting> {
    private final QuickExposeFinishDialog dialog;
    private final Handler handler;

    QuickExposeCreateCallback(QuickExposeFinishDialog quickExposeFinishDialog, Handler handler) {
        this.dialog = quickExposeFinishDialog;
        this.handler =  handler;
    }

    @Override
    public void execute(final Meeting param) {
        if (param != null) {
            MeetingManager.INSTANCE.addMeeting(param);
        }
        handler.post(new QuickExposeCreatedRunnable(this.dialog, param));
    }
}
