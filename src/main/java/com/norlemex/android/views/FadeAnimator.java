package com.norlemex.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a view in (show) or out; a faded-out view is set GONE at the end.
 */
public class FadeAnimator {
    private final View view;
    private final boolean show;

    public FadeAnimator(View view, boolean show) {
        this.view = view;
        this.show = show;
    }

    public void start(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", show ? 0f : view.getAlpha(), show ? 1f : 0f);
        animator.setDuration(duration);
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }
}
