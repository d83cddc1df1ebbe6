/*
 * An Animation that drives a ProgressBar's value between two fractions of its max as the animation
 * runs.
 */
package com.norlemex.android.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar from one fraction of its max to another.
 */
public class ProgressAnimation extends Animation {
    private final ProgressBar progressBar;
    private final float from;
    private final float to;

    public ProgressAnimation(ProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Interpolates the fraction and scales it by max. Example: from 0.2 to 0.8 at
        // interpolatedTime 0.5 gives 0.5; with max 100 the bar is set to 50.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) (value * progressBar.getMax()));
    }
}
