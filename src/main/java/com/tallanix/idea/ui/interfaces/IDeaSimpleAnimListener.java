package com.tallanix.idea.ui.interfaces;

import android.animation.Animator;

/**
 * Does nothing on every callback. Subclasses override only what they need, and a bare instance
 * replaces an earlier listener.
 */
public class IDeaSimpleAnimListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
