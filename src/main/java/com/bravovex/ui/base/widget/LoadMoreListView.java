package com.bravovex.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravovex.R;

/***
 * 滑动到底部时加载更多的 ListView
 *
 * While load-more is enabled, scrolling to the last row asks the listener for more and shows the
 * loading footer until onLoadMoreComplete. Only a scroll by the user starts a load, so filling or
 * resetting the adapter does not.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private RelativeLayout mLoadView;
	private ProgressBar mLoadViewProgress;
	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private int mCurrentScrollState = SCROLL_STATE_IDLE;
	private boolean mLoading = false;
	private boolean mLoadMoreEnabled = false;

	public interface OnLoadMoreListener {

		public void onLoadMore();

	}

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mLoadView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.load_more_loading, this, false);
		mLoadViewProgress = (ProgressBar) mLoadView
				.findViewById(R.id.load_more_progressBar);
		mLoadViewProgress.setVisibility(View.GONE);
		addFooterView(mLoadView, null, false);
		// The list listens to its own scrolling; setOnScrollListener below only keeps the
		// caller's listener, which gets every event passed on.
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.mOnLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	public void enableLoadMore() {
		mLoadMoreEnabled = true;
	}

	/** Also hides the loading footer. */
	public void disableLoadMore() {
		mLoadMoreEnabled = false;
		mLoadViewProgress.setVisibility(View.GONE);
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mLoadViewProgress.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mLoadMoreEnabled && !mLoading && mOnLoadMoreListener != null
				&& mCurrentScrollState != SCROLL_STATE_IDLE
				&& visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mLoading = true;
			mLoadViewProgress.setVisibility(View.VISIBLE);
			mOnLoadMoreListener.onLoadMore();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
}
