package com.norlemex.android.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class InfinitizeSwipeRefreshLayout extends SwipeRefreshLayout {
	public InfinitizeSwipeRefreshLayout(Context context) {
		super(context);
	}

	public InfinitizeSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		return false;
	}
}
