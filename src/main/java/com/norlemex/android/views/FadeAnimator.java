/*
 * Fades a view in or out with an AlphaAnimation over the given time. When the animation ends the
 * view is left visible after a fade-in, or GONE after a fade-out.
 */
package com.norlemex.android.views;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view in (shown) or out (gone afterwards).
 */
public class FadeAnimator {

    private final View view;
    private final boolean fadeIn;

    public FadeAnimator(View view, boolean fadeIn) {
        this.view = view;
        this.fadeIn = fadeIn;
    }

    public void start(long durationMillis) {
        AlphaAnimation animation = fadeIn ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(durationMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // The alpha animation does not change visibility by itself, so the end state is
                // set here: GONE removes a faded-out view from layout.
                view.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        // A GONE or INVISIBLE view does not draw, so it is made visible before either fade starts.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
