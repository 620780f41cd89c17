/*
 * Base for screens that slide in from the right and slide out to the right. The static start
 * helpers launch a screen and play the slide-in animation. finish plays the slide-out, and
 * onCreate inflates the layout named by the subclass's getLayout after TorsaraActivity's user
 * check.
 */
package torsara.com.torsara.ui.activities.abs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import torsara.com.torsara.R;

/**
 * A class for activities that slide in from right
 */
public abstract class SlideInActivity extends TorsaraActivity {

    /**
     * Set true by every start helper. Because it is static, it is shared by all subclasses.
     */
    private static boolean isInit = false;

    /**
     * Stays null unless code in this package assigns it; getAllScreenLayout returns whatever is
     * set.
     */
    RelativeLayout allScreenLayout = null;



    @Override
    public void finish() {
        super.finish();
        // This call must follow super.finish() so that it replaces the default close animation.
        overridePendingTransition(R.anim.hold, R.anim.quick_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set after TorsaraActivity.onCreate, which may already have started a
        // relaunch for a missing user.
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
    }

    public RelativeLayout getAllScreenLayout(){
        return allScreenLayout;
    }

    public static void start(Activity activity, Class<?> clz ){
        isInit = true;

        activity.startActivity(new Intent(activity, clz));

        activity.overridePendingTransition(R.anim.quick_in_from_right, R.anim.hold);
    }

    public static void startForResult(Activity activity, Class<?> clz,int requestCode){
        isInit = true;

        activity.startActivityForResult(new Intent(activity, clz),requestCode);

        activity.overridePendingTransition(R.anim.quick_in_from_right, R.anim.hold);
    }

    /**
     * Only the extras of the given intent are copied into a new explicit intent for clz; its
     * action, data and flags are not carried over.
     */
    public static void start(Activity activity, Class<?> clz, Intent intent) {
        isInit = true;

        Intent newIntent = new Intent(activity, clz);
        newIntent.putExtras(intent);
        activity.startActivity(newIntent);

        activity.overridePendingTransition(R.anim.quick_in_from_right, R.anim.hold);
    }

    public abstract String getTopTitle();


    public abstract int getLayout();


}
