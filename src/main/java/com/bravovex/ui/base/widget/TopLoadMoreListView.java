/*
 * A ListView that asks a listener for more items when the user pulls down or flings to its top,
 * then moves the list past the rows that were added. A header with a progress bar is added at
 * construction. Reaching the top calls startLoad, which records the first visible position, its
 * pixel offset and the item count, shows the spinner and calls onLoadMore. The caller must then
 * call onLoadMoreComplete, which hides the spinner, clears the loading flag and reselects using
 * that snapshot.
 */
package com.bravovex.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravovex.R;

/***
 * 滑动到顶部时加载更多的 ListView
 */
public class TopLoadMoreListView  extends ListView implements AbsListView.OnScrollListener {

	protected static final String TAG = "PullToLoadListView";
	private RelativeLayout mLoadView;
	protected int mCurrentScrollState;
	 protected LayoutInflater mInflater;
	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	
	/**
	 * Set by startLoad and cleared in afterLoadMoreComplete; while set no new load starts, and
	 * when clear onLoadMoreComplete does nothing.
	 */
	private boolean mLoading = false;
	/**
	 * topOffset, scrolledToIndex and startCount form the snapshot taken in startLoad and read back
	 * after the load finishes.
	 */
	private int topOffset;
	private int scrolledToIndex;
	private int startCount;
	private ProgressBar mLoadViewProgress;
	private int downY;
	private boolean 		pullEnabled 			= true;

	public interface OnLoadMoreListener {


		public void onLoadMore();

	}
	public void setPullEnabled(boolean pullEnabled) {
		this.pullEnabled = pullEnabled;
	}

	public TopLoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public TopLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TopLoadMoreListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	protected void init(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoadView = (RelativeLayout) mInflater.inflate(R.layout.load_more_loading,
				this, false);
		mLoadViewProgress = (ProgressBar) mLoadView.findViewById(R.id.load_more_progressBar);
		// Goes to the superclass setter because the overridden setOnScrollListener only stores an
		// outside listener.
		super.setOnScrollListener(this);
		this.addHeaderView(mLoadView);
		measureView(mLoadView);
	}
	
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.mOnLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * The outside listener is kept and handed each onScroll and onScrollStateChanged call. The
	 * list's real scroll listener stays this view.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(pullEnabled){
			final int y = (int) ev.getY();
		    switch (ev.getAction()) {
	        case MotionEvent.ACTION_DOWN: // 记录按下时Y轴的位置
	            downY = y;
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // A load starts on a downward move (current Y greater than the Y at ACTION_DOWN)
	            // while position 0 is visible and the header is not scrolled above the top.
	            if (getFirstVisiblePosition() == 0 && !mLoading
	                    && mLoadView.getTop() >= 0 && y - downY > 0) {
	            	startLoad();
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	            if (!isVerticalScrollBarEnabled()) {
	                setVerticalScrollBarEnabled(true);
	            }

	            break;
	        default:
	            break;
	        }	
		}
			    
		return super.onTouchEvent(ev);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Covers a fling that reaches the top without a drag; mCurrentScrollState is kept current
		// by onScrollStateChanged.
		if (pullEnabled && firstVisibleItem == 0 && !mLoading
				&& mLoadView.getTop() >= 0
				&& this.mCurrentScrollState == SCROLL_STATE_FLING) {
			startLoad();
		
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,visibleItemCount, totalItemCount);
		}
	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();			
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		}

		// The width spec comes from the layout width with no parent size. A positive height is
		// measured exactly, while WRAP_CONTENT or MATCH_PARENT (both negative) fall through to
		// UNSPECIFIED, so the header takes its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
	
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
		childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
		childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * 开始加载更多数据，并记录当前的滚动位置
	 */
	public void startLoad() {
		this.scrolledToIndex = this.getFirstVisiblePosition();
		View firstChild = this.getChildAt(0);
		topOffset = (firstChild == null) ? 0 : firstChild.getTop();
		this.startCount = this.getCount();
		mLoadViewProgress.setVisibility(View.VISIBLE);
		mLoading = true;
		onLoad();
	}

	/**
	 * 通知监听器加载更多数据
	 */
	private void onLoad() {
		
		
		Log.d(TAG, "onLoad");
		this.startCount = this.getCount();
		
		if (this.mOnLoadMoreListener != null) {
			this.mOnLoadMoreListener.onLoadMore();
		}
	}
	
	public void onLoadMoreComplete() {
		Log.d(TAG, "onLoadMoreComplete");
		if (mLoading) {
			afterLoadMoreComplete();
		}
	}

	/**
	 * 加载完成后，如果有新加内容，保持原先可见内容的位置不变
	 */
	private void afterLoadMoreComplete() {
		Log.d(TAG, "afterLoadMoreComplete");
		if (mLoading) {
			final int currentCount = this.getCount();
			mLoadViewProgress.setVisibility(View.GONE);
			mLoading = false;
			// Example: startCount 21, currentCount 41, scrolledToIndex 0, topOffset -10 and
			// progress height 40 give additionCount 20, target index 21 and offset 30, so the list
			// moves down past the 20 added rows.
			if (currentCount > startCount) {
				int additionCount = currentCount - startCount;
				final int newTopOffset =  topOffset + mLoadViewProgress.getHeight();
				final int scrolledToIndexDelta = scrolledToIndex + additionCount;
				final int targetVisibleIndex = scrolledToIndexDelta +1;
				// An IllegalStateException from setSelectionFromTop is swallowed, and the loading
				// state cleared above stays cleared.
				try {
					setSelectionFromTop(targetVisibleIndex, newTopOffset);
				} catch (IllegalStateException illegalStateException) {
				}
			}
		}
	}
}
