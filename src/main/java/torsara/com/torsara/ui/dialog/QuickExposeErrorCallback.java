/*
 * Error callback for the quick-expose request. It ignores the error text and posts a
 * QuickExposeErrorRunnable, so the toast and the dismissal run on the handler's thread.
 */
package torsara.com.torsara.ui.dialog;

import android.os.Handler;

import torsara.com.torsara.common.interfaces.TAction;

class  QuickExposeErrorCallback implements TAction<String> {
    private final QuickExposeFinishDialog dialog;
    private final Handler handler;

    QuickExposeErrorCallback(QuickExposeFinishDialog quickExposeFinishDialog, Handler handler) {
        this.dialog = quickExposeFinishDialog;
        this.handler = handler;
    }

    @Override
    public void execute(String param) {
        handler.post(new QuickExposeErrorRunnable(this.dialog));
    }
}
