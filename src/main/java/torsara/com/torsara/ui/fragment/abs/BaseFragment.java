/*
 * Base for fragments that run the onLoaded hook once, on the first onStart, using the started flag
 * to skip every later start.
 */
package torsara.com.torsara.ui.fragment.abs;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
    
    protected boolean started = false;

    public String getGeneratedTag() {
        return getClass().getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!started) {
            started = true;
            onLoaded();
        }
    }

    public abstract void onLoaded();
}
