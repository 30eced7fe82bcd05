/*
 * A TopLoadMoreListView that can jump to its last row. scrollToBottom posts the selection so it
 * runs after pending layout work.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.util.AttributeSet;

import com.bravovex.ui.base.widget.TopLoadMoreListView;

public class FeedReplyListView extends TopLoadMoreListView {
	public FeedReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollToBottom() {
		post(new Runnable() {
			@Override
			public void run() {
				setSelection(getAdapter().getCount() - 1);
			}
		});
	}

}
