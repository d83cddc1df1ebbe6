/*
 * Abstract, so each subclass still has to supply onAnimationEnd; an instance can go wherever an
 * Animation.AnimationListener is accepted.
 */
package com.norlemex.android.base;

import android.view.animation.Animation;

/**
 * 只关心动画结束的监听，开始和重复为空实现
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
