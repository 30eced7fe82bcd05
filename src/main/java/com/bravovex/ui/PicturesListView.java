package com.bravovex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bravovex.R;
import com.bravovex.ui.base.widget.LoadMoreListView;

/**
 * The profile's picture list: the profile head (layout activity_profile_head) on top, the
 * pictures below, and load-more at the bottom (OnLoadMoreListener, enableLoadMore,
 * disableLoadMore and onLoadMoreComplete come from LoadMoreListView).
 */
public class PicturesListView extends LoadMoreListView {

	private View headerView;
	private ImageView backgroundView;

	public PicturesListView(Context context) {
		super(context);
		initHeader(context);
	}

	public PicturesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public PicturesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	private void initHeader(Context context) {
		headerView = LayoutInflater.from(context).inflate(
				R.layout.activity_profile_head, this, false);
		backgroundView = (ImageView) headerView.findViewById(R.id.background);
		addHeaderView(headerView, null, false);
	}

	/** The background picture of the profile head. */
	public ImageView getHeaderView() {
		return backgroundView;
	}

	/** The whole profile head: background, avatar, name, info and about. */
	public View getHeaderView2() {
		return headerView;
	}
}
