/*
 * Abstract TAction that keeps an Activity and, on execute, posts a Runnable to that Activity's UI
 * thread through runOnUiThread; when the Activity is null nothing is posted.
 */
package torsara.com.torsara.common.interfaces.wrappers;

import android.app.Activity;

import torsara.com.torsara.common.interfaces.TAction;

public abstract class TActionOnMainThread<T> implements TAction<T>{
    /**
     * Stays null when the constructor is given null, which turns every execute into a no-op.
     */
    private Activity act = null;

    public TActionOnMainThread(Activity act) {
        this.act = act;
    }

    @Override
    public void execute(final T arg) {
        if(act!=null){
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
