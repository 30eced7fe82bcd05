/*
 * Chat list view whose scrollToBottom posts the selection of the last row, so the scroll runs
 * after pending layout and adapter changes.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.util.AttributeSet;

import com.bravovex.ui.base.widget.TopLoadMoreListView;

public class MessageListView extends TopLoadMoreListView {

	public MessageListView(Context context, AttributeSet attrs) {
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
