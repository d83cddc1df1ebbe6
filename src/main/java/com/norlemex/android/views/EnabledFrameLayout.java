package com.norlemex.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * @Function :禁止点击的frameLayout
 */
public class EnabledFrameLayout extends FrameLayout {

    public EnabledFrameLayout(Context context) {
        super(context);
    }

    public EnabledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnabledFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public EnabledFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() ? super.onInterceptTouchEvent(ev) : true;
    }



}
