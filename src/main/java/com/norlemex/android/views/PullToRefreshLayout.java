package com.norlemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlemex.android.views.pullAndreFresh.Pullable;

/**
 * Holds a {@link Pullable} view: a pull down at its top asks for a refresh, a pull up at its
 * bottom for the next page (unless there is no more); shows a text when the list is empty.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float PULL_DISTANCE = 60f;

    private OnRefreshListener listener;
    private TextView emptyView;
    private boolean loadNoMore;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setLoadNoMore(boolean loadNoMore) {
        this.loadNoMore = loadNoMore;
    }

    private TextView emptyView() {
        if (emptyView == null) {
            emptyView = new TextView(getContext());
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(GONE);
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return emptyView;
    }

    public void setEmptyDisplayText(String text) {
        emptyView().setText(text);
    }

    public void setEmpty(boolean empty) {
        emptyView().setVisibility(empty ? VISIBLE : GONE);
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadMore() {
        loading = false;
    }

    private Pullable pullable() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Pullable) {
                return (Pullable) child;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                Pullable pullable = pullable();
                if (listener != null && pullable != null && !refreshing && !loading) {
                    if (dy > PULL_DISTANCE && pullable.isPullDown()) {
                        refreshing = true;
                        listener.onRefresh();
                    } else if (dy < -PULL_DISTANCE && pullable.isPullUp() && !loadNoMore) {
                        loading = true;
                        listener.onLoadMore();
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
