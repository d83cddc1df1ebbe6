/*
 * Detects pull-to-refresh and pull-to-load gestures on top of normal touch handling. The content
 * is the first child that implements Pullable. On finger lift it calls onRefresh if the finger
 * moved down more than the threshold while the content is at its top, or onLoadMore if it moved up
 * that far at its bottom and more data remains. The state field blocks new triggers until
 * finishRefresh or finishLoadMore returns it to IDLE. An optional empty view can be set and
 * toggled with setEmpty.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.norlemex.android.views.pullAndreFresh.Pullable;

/**
 * 下拉刷新、上拉加载的容器。内容视图(第一个子视图)实现 Pullable：到顶时下拉超过阈值松手即刷新，
 * 到底时上拉超过阈值松手即加载更多(除非已无更多)。
 */
public class PullToRefreshLayout extends RelativeLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Only IDLE accepts a new gesture; REFRESHING and LOADING differ just in which finish call the
     * caller is expected to make.
     */
    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private OnRefreshListener listener;
    private View emptyView;
    private boolean loadNoMore;
    private int state = IDLE;
    private float downY;
    private final float threshold;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels, for example 120 px at density 2.
        threshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setEmptyDisplayLayout(int layoutRes) {
        if (emptyView != null) {
            removeView(emptyView);
        }
        // Inflated with this view as the parent but not attached, so the XML layout params apply.
        // It is then added last, so it sits above earlier children.
        emptyView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        emptyView.setVisibility(View.GONE);
        addView(emptyView);
    }

    public void setEmptyDisplayText(String text) {
        android.widget.TextView textView = new android.widget.TextView(getContext());
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setText(text);
        if (emptyView != null) {
            removeView(emptyView);
        }
        emptyView = textView;
        emptyView.setVisibility(View.GONE);
        // A centered text view filling the layout replaces any earlier empty view.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEmpty(boolean empty) {
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoadNoMore(boolean noMore) {
        loadNoMore = noMore;
    }

    public void finishRefresh() {
        state = IDLE;
    }

    public void finishLoadMore() {
        state = IDLE;
    }

    /**
     * Returns the first Pullable child, which need not be the first child. It returns null when
     * none exists, and then no gesture ever triggers.
     */
    private Pullable content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return (Pullable) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events are seen here before any child handles them, so a pull is detected even when the
        // list consumes the touch. super still dispatches every event, so the content keeps
        // scrolling normally.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Positive dy means the finger moved down. Example at threshold 120 px: down at y
                // 100 and up at y 300 gives dy 200, so a refresh starts if the content is at its
                // top.
                float dy = ev.getY() - downY;
                Pullable pullable = content();
                if (state == IDLE && listener != null && pullable != null) {
                    if (dy > threshold && pullable.isPullDown()) {
                        state = REFRESHING;
                        listener.onRefresh();
                    } else if (-dy > threshold && pullable.isPullUp() && !loadNoMore) {
                        state = LOADING;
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
