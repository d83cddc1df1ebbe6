/*
 * Plays a brief horizontal shake on a view.
 */
package com.norlemex.android.util;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 
 * 来个抖动~
 * 
 */
public class ShakeAnimator {
	public static void shake(View mEtPwd) {
		TranslateAnimation shake = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF,0, TranslateAnimation.RELATIVE_TO_SELF,
				0.1f,TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		// One sine cycle moves the view right by a tenth of its width, back through the start to
		// the left, and home again within 100 ms.
		shake.setInterpolator(new CycleInterpolator(1));
		shake.setDuration(100);
		mEtPwd.setAnimation(shake);
		shake.start();
	}
}
