/*
 * Couples pull-to-refresh with a LoadMoreListView's bottom loading so that only one of the two
 * runs at a time, and both report to one LoadingListener. After inflation a depth-first search of
 * the children finds the list, or it is set directly. This layout then registers itself as the
 * list's load-more listener and can-load-more checker and as its own refresh listener. While a
 * load runs the child counts as scrolled, so a pull does nothing, and while a refresh runs more
 * loading is refused. Most methods use listView without a null check, so a list must be found or
 * set first.
 */
package com.norlemex.android.views;

import com.norlemex.android.views.LoadMoreListView.CanLoadMoreChecker;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 下拉刷新和上拉加载更多的还有listview的容器类
 */
public class SwipeAndLoadMoreListView extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.CanLoadMoreChecker, LoadMoreListView.OnLoadMoreListener {
    private LoadMoreListView listView;
    private CanLoadMoreChecker contentLoadMoreListener;
    private LoadingListener loadingListener;
    private boolean swipeEnabled = true;

    public SwipeAndLoadMoreListView(Context context) {
        this(context, null);
    }

    public SwipeAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipeRefresh(boolean enable) {
        this.swipeEnabled = enable;
    }

    /**
     * Unlike onFinishInflate, a null list is stored and then rejected with IllegalStateException.
     */
    public void setLoadMoreListView(LoadMoreListView listView) {
        this.listView = listView;
        if(this.listView == null){
            throw new IllegalStateException("SwipeAndLoadMoreListView should contains LoadMoreListView");
        }else{
            this.listView.setOnLoadMoreListener(this);
            this.listView.setContentCanLoadMoreListener(this);
            // This class's own setOnRefreshListener always throws, so registration goes straight
            // to the parent class.
            super.setOnRefreshListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findListView(this);
        if(listView != null) {
            this.listView.setOnLoadMoreListener(this);
            this.listView.setContentCanLoadMoreListener(this);
            super.setOnRefreshListener(this);
        }
    }

    public LoadMoreListView getLoadMoreListView() {
        return listView;
    }

    /**
     * Descent stops once a list is found, so the first LoadMoreListView in depth-first child order
     * wins, and a list already set is never replaced.
     */
    private void findListView(View view) {
        if (this.listView == null) {
            if (view instanceof LoadMoreListView) {
                this.listView = (LoadMoreListView) view;
            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount() && this.listView == null; i++) {
                    findListView(vg.getChildAt(i));
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, touches reaching this method are reported unhandled and not passed to
        // SwipeRefreshLayout.
        if(!swipeEnabled)
            return false;
        return super.onTouchEvent(event);
    }

    private boolean hasContentScrolled() {
        if (listView == null || listView.getChildCount() <= 0) {
            return false;
        } else {
            // Scrolled means the first visible row is past position 0 or the top row sits above
            // the list's top padding.
            return listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                    .getTop() < listView.getPaddingTop();
        }
    }

    public void setContentCanLoadMoreListener(CanLoadMoreChecker checker) {
        contentLoadMoreListener = checker;
    }

    public boolean isBusy() {
        return isRefreshing() || listView.isLoading();
    }

    /**
     * Ends whichever operation is active, with a load-more taking precedence; otherwise the
     * spinner is hidden and the footer updated.
     */
    public void finishRefresh(){
        if(listView.isLoading()){
            listView.finishLoad();
        }else{
            setRefreshing(false);
            listView.updateFooter();
        }
    }

    public void setAdapter(ListAdapter adapter){
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        listView.setOnItemClickListener(listener);
    }

    /**
     * Shows the spinner and takes the same path a user pull triggers, but only when idle and a
     * listener is set.
     */
    public void startRefresh(){
        if(!isBusy() && loadingListener != null){
            setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Reporting a scrollable child while loading stops a pull from starting a refresh during a
        // load.
        return hasContentScrolled() || listView.isLoading();
    }

    @Override
    public boolean canLoadMore() {
        // With no content checker nothing more is loaded; with one, its answer counts only while
        // no refresh runs.
        return (contentLoadMoreListener != null ? contentLoadMoreListener.canLoadMore() : false) && !isRefreshing();
    }

    @Override
    public void onRefresh() {
        listView.updateFooter();
        if (loadingListener != null) {
            loadingListener.onRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        if (!isRefreshing() && loadingListener != null) {
            loadingListener.onLoadMore();
        }
    }

    @Deprecated
    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        throw new IllegalArgumentException("该方法调用已经无效");
    }

    public void setOnLoadingListener(LoadingListener listener){
        this.loadingListener = listener;
    }

    /**
     * One listener for both callbacks, set through setOnLoadingListener.
     */
    public interface LoadingListener extends SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {
    }
}
