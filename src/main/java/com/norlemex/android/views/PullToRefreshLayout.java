package com.norlemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlemex.android.views.pullAndreFresh.Pullable;

/**
 * Holds a Pullable list. Dragging down while the list is at its top asks for a refresh, dragging
 * up at its bottom asks for the next page (unless there is no more). An empty list shows the empty
 * text instead.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private OnRefreshListener listener;
    private TextView emptyView;
    private boolean loadNoMore;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    private final int touchSlop;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setLoadNoMore(boolean loadNoMore) {
        this.loadNoMore = loadNoMore;
    }

    public void setEmptyDisplayText(String text) {
        emptyView.setText(text);
    }

    public void setEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        View content = getContent();
        if (content != null) {
            content.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void refreshFinish() {
        refreshing = false;
    }

    public void loadMoreFinish() {
        loading = false;
    }

    public void finishRefresh() {
        refreshFinish();
    }

    public void finishLoadMore() {
        loadMoreFinish();
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return getChildAt(i);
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
            View content = getContent();
            boolean atTop = content == null || ((Pullable) content).isPullDown();
            boolean atBottom = content != null && ((Pullable) content).isPullUp();
            if (dy > touchSlop && atTop && !refreshing && !loading) {
                refreshing = true;
                if (listener != null) {
                    listener.onRefresh();
                }
            } else if (dy < -touchSlop && atBottom && !loadNoMore && !refreshing && !loading) {
                loading = true;
                if (listener != null) {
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
