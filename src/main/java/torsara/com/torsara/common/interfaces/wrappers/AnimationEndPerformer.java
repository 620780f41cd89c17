/*
 * Adapts an Action to an animator listener by overriding only the end callback, so the action runs
 * each time the animation ends and ignores every other event.
 */
package torsara.com.torsara.common.interfaces.wrappers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import torsara.com.torsara.common.interfaces.Action;

/**
 * Runs the action when the animation ends.
 */
public class AnimationEndPerformer extends AnimatorListenerAdapter {

    private final Action action;

    public AnimationEndPerformer(Action action) {
        this.action = action;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        action.execute();
    }
}
