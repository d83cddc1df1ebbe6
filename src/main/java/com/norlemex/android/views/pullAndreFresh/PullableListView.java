/*
 * Tells the pull-to-refresh layout, via Pullable, whether the list sits fully at its top or
 * bottom.
 */
package com.norlemex.android.views.pullAndreFresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView：到顶可下拉，到底可上拉
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isPullDown() {
        // An empty list may be pulled down to refresh but never up.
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
        // A partly hidden last row blocks the pull up.
        return getLastVisiblePosition() == getCount() - 1 && getChildAt(getChildCount() - 1) != null
                && getChildAt(getChildCount() - 1).getBottom() <= getMeasuredHeight();
    }
}
