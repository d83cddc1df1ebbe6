package com.norlemex.android.views.pullAndreFresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells PullToRefreshLayout whether it is scrolled to its top or its bottom.
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isPullDown() {
        if (getCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= 0;
    }

    @Override
    public boolean isPullUp() {
        if (getCount() == 0) {
            return false;
        }
        int last = getLastVisiblePosition();
        if (last != getCount() - 1) {
            return false;
        }
        android.view.View child = getChildAt(last - getFirstVisiblePosition());
        return child != null && child.getBottom() <= getMeasuredHeight();
    }
}
