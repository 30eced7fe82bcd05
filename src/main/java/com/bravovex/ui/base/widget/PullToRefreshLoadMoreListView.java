package com.bravovex.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh around a LoadMoreListView: pulling at the top refreshes, reaching the bottom
 * loads more.
 */
public class PullToRefreshLoadMoreListView extends PullToRefreshAdapterViewBase<LoadMoreListView> {

	public PullToRefreshLoadMoreListView(Context context) {
		super(context);
	}

	public PullToRefreshLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LoadMoreListView createRefreshableView(Context context, AttributeSet attrs) {
		return new LoadMoreListView(context, attrs);
	}
}
