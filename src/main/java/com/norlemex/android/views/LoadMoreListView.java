package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norlemex.android.swiper.R;

public class LoadMoreListView extends ListView implements View.OnClickListener,
		AbsListView.OnScrollListener, Runnable {

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter();
	}

	public LoadMoreListView(Context context) {
		this(context, null);
	}

	private View loadingView;
	private View loadMoreView;

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private OnLoadMoreListener loadMoreListener;

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreLis) {
		this.loadMoreListener = loadMoreLis;
	}

	private boolean loading = false;

	public boolean isLoading() {
		return loading;
	}

	public void loadMore() {
		if (!loading) {
			startLoading();
		}
	}

	private OnScrollListener scrollListener;

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.scrollListener = l;
	}

	private int scrollState;
	private int lastTotalCount;
	private boolean countChanged;

	private int threshold = 5;

	private void initFooter() {
		View footerView = View.inflate(getContext(),
                R.layout.item_footer_loadmore, null);

		loadingView = footerView.findViewById(R.id.pb_loading);
		loadMoreView = footerView.findViewById(R.id.tv_loadmore);

		loadMoreView.setOnClickListener(this);
		addFooterView(footerView);

		loading = false;
		super.setOnScrollListener(this);
	}

	private void startLoading() {
        if (!loading && loadMoreListener != null && checkCanLoadMore()) {
			loading = true;
			updateFooter();
			loadMoreListener.onLoadMore();
			countChanged = false;
		}
	}

	private void stopLoading() {
		if (loading) {
			loading = false;
			updateFooter();
		}
	}

	private CanLoadMoreChecker canLoadMoreChecker;

	protected boolean checkCanLoadMore() {
		if (canLoadMoreChecker != null)
			return canLoadMoreChecker.canLoadMore();
		return true;
	}

	public void setContentCanLoadMoreListener(CanLoadMoreChecker checker) {
		this.canLoadMoreChecker = checker;
	}

	public void updateFooter() {
		if (loading) {
			loadMoreView.setVisibility(GONE);
			loadingView.setVisibility(VISIBLE);
		} else {
			loadingView.setVisibility(GONE);
			if (checkCanLoadMore()) {
				loadMoreView.setVisibility(VISIBLE);
				post(this);
			} else {
				loadMoreView.setVisibility(GONE);
			}
		}
	}

    public void finishLoad() {
        if (loading)
            stopLoading();
    }

	private boolean shouldLoadMore(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (lastTotalCount != totalItemCount) {
			lastTotalCount = totalItemCount;
			countChanged = true;
		}
		if (loading)
			return false;

		if (countChanged
				&& firstVisibleItem + visibleItemCount + threshold >= totalItemCount)
			return true;

		return false;

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);

		if (shouldLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
			if (scrollState == SCROLL_STATE_IDLE)
				return;
			startLoading();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE)
			view.invalidateViews();
		this.scrollState = scrollState;
		if (scrollListener != null)
			scrollListener.onScrollStateChanged(view, scrollState);

	}

	@Override
	public void onClick(View v) {
		loadMore();
	}

	@Override
	public void run() {
        if (shouldLoadMore(getFirstVisiblePosition(), getChildCount(), getCount())) {
			startLoading();
		}

	}

	public interface CanLoadMoreChecker {
		public boolean canLoadMore();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
