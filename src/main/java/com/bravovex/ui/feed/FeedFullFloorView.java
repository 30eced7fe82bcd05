/*
 * Shows one feed floor expanded: a vertical layout holding a reply list whose first header is the
 * floor itself, with replies fetched page by page from the API. The constructor builds that header
 * through getListHeaderView, which also detaches the floor's load-more button. getLoadingView
 * later re-parents the button into a footer row that is added as a second list header after the
 * floor. loadMoreReplies is guarded by the loading flag, fills floor.replies and advances
 * currentPage; onComplete or stopLoadMore clears the flag. At creation it calls replyFloor on a
 * hosting FeedUI with the floor's id and name.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedReply;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class FeedFullFloorView extends LinearLayout {

	private static final String TAG = FeedFullFloorView.class.getSimpleName();

	private Context context;
	protected FeedFloorAdapter floorAdapter;

	protected FeedReplyAdapter listAdapter;
	private TextView loadMoreRepliesButton;
	private RelativeLayout footerLayout;
	protected FeedFloor floor;
	protected FeedReplyListView listView;
	private View floorView;
	private FeedFloorAdapter.TrendFloorViewHolder viewHolder;
	private View headerView;
	/**
	 * True from the start of loadMoreReplies until onComplete or stopLoadMore; while it is set,
	 * further load requests are ignored.
	 */
	private boolean loading;
	/**
	 * Next page to request, starting at 1. It advances only after a response that parses to a
	 * non-null array, so a failed page is requested again on the next call.
	 */
	private int currentPage = 1;
	/**
	 * Handle of the request in flight, kept so stopLoadMore can cancel it; onComplete clears it.
	 */
	private RequestHandle loadMoreRequest;
	private LayoutInflater layoutInflater;

	/**
	 * Inside this constructor the parameter floorView is the floor's view holder and shadows the
	 * field of the same name; the field is set from convertView instead.
	 */
	public FeedFullFloorView(FeedFloorAdapter.TrendFloorViewHolder floorView,
			Context context, FeedFloor trendFloor, View convertView) {
		super(context);

		this.context = context;
		// Replies fetched or added later go into this new FeedFloor built from trendFloor, not
		// into the object passed in.
		this.floor = new FeedFloor(trendFloor);

		this.setOrientation(LinearLayout.VERTICAL);

		setBackgroundColor(Color.rgb(245, 247, 250));

		this.floorView = convertView;
		listView = new FeedReplyListView(getContext(), null);
		// Must run before getListHeaderView, which hands layoutInflater straight to
		// FeedFloorAdapter.getViewForFloor.
		layoutInflater = getLayoutInflater();

		// Also sets loadMoreRepliesButton, which the padding call further down depends on.
		final View headerView = getListHeaderView(convertView);

		listView.addHeaderView(headerView);
		listView.setCacheColorHint(0);
		listView.setDivider(null);

		listAdapter = new FeedReplyAdapter(getContext());
		listAdapter.setFloor(floor);
		listView.setAdapter(listAdapter);
		listView.setBackgroundColor(Color.rgb(245, 247, 250));
		listView.setVerticalScrollBarEnabled(false);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int[] screenLoc = new int[2];
		// The x position on screen of the holder's content view is handed to the adapter as the
		// left margin for reply rows.
		floorView.content.getLocationOnScreen(screenLoc);
		ScreenUtil.getScreenHeightInPx(context);
		// keep the list clear of the reply bar at the bottom
		int actionBarHeight = FeedUI.replyBar.getHeight();
		layoutParams.setMargins(0, 0, 0, actionBarHeight);
		listAdapter.setLeftMargin(screenLoc[0]);
		listAdapter.setRightMargin(headerView.getPaddingRight());

		listView.setClipChildren(false);

		loadMoreRepliesButton.setPadding(8, 0, headerView.getPaddingRight(), 8);
		// With WRAP_CONTENT height and weight 1 in this vertical layout, the list takes whatever
		// height is left over after the other children.
		layoutParams.weight = 1;
		this.addView(listView, layoutParams);

		headerView.setClickable(true);
		// Setting a listener, even an empty one, makes the header consume taps, so they do
		// nothing.
		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Has an effect only when the context is a FeedUI; see reply.
		reply(floor.id, floor.name);
		if (activeReplyView != null) {
			activeReplyView.setBackgroundColor(0);
		}
	}

	/**
	 * Forwards to FeedUI.replyFloor only when the hosting context is a FeedUI; in any other
	 * context nothing happens.
	 */
	private void reply(int toId, String toName) {
		if(context instanceof FeedUI){
			FeedUI feedUI = (FeedUI) context;
			feedUI.replyFloor(toId, toName);
		}
	}

	private View activeReplyView;

	/**
	 * Appends to this view's own floor and redraws the list; replyCount is left unchanged.
	 */
	public void addReply(FeedReply reply) {
		floor.replies.add(reply);
		listAdapter.notifyDataSetChanged();
	}

	public LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(context);
		}

		return layoutInflater;
	}

	public void setRetractOnClickListener(OnClickListener l) {
		this.floorView.setOnClickListener(l);
	}

	/**
	 * Inflates the footer once and caches it in footerLayout; later calls only look up the loading
	 * view. The load-more button is added to the footer only when the floor has more than one
	 * reply, and the footer borrows the button's padding. The footer is registered as another list
	 * header, so it sits after the floor header and above the replies.
	 */
	public View getLoadingView() {
		LayoutInflater inflater = getLayoutInflater();
		if (footerLayout == null) {
			footerLayout = (RelativeLayout) inflater.inflate(
					R.layout.view_feed_repliy_list_view_footer, null);
			if (floor.replyCount > 1) {
				footerLayout.addView(loadMoreRepliesButton);
			}
			footerLayout.setPadding(loadMoreRepliesButton.getPaddingLeft(),
					loadMoreRepliesButton.getPaddingTop(),
					loadMoreRepliesButton.getPaddingRight(),
					loadMoreRepliesButton.getPaddingBottom());
			this.listView.addHeaderView(footerLayout);
		}

		return footerLayout.findViewById(R.id.loading);
	}

	/**
	 * Builds the floor header through FeedFloorAdapter.getViewForFloor and reads its view holder
	 * from the view tag. The load-more button is hidden and removed from its parent because a view
	 * can have only one parent, and getLoadingView adds it to the footer later. The button's click
	 * listener is set only for floors with at least one reply.
	 */
	protected View getListHeaderView(View convertView) {
		headerView = FeedFloorAdapter.getViewForFloor(floor, headerView,
				null, layoutInflater, context);
		headerView.setBackgroundResource(0);
		viewHolder = (FeedFloorAdapter.TrendFloorViewHolder) headerView.getTag();

		loadMoreRepliesButton = viewHolder.loadMoreFloorsButton;
		loadMoreRepliesButton.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) loadMoreRepliesButton.getParent();
		if (parent != null) {
			parent.removeView(loadMoreRepliesButton);
		}

		if (floor.replyCount > 0) {
			viewHolder.loadMoreFloorsButton
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							loadMoreReplies();
						}
					});
		}

		return headerView;
	}

	/**
	 * Does nothing while a request is in flight. Otherwise it shows the loading view, hides the
	 * load-more button and requests page currentPage of this floor's replies.
	 */
	public void loadMoreReplies() {
		if (!loading) {
			loading = true;
			Api api = Api.get();
			viewHolder.loadMoreFloorsButton.setVisibility(View.GONE);
			final View loadingView = getLoadingView();
			loadingView.setVisibility(View.VISIBLE);
			loadMoreRepliesButton.setVisibility(View.GONE);
			loadMoreRequest = api.getFloorReplyList(floor.id, currentPage,
					new ApiHandler() {

						@Override
						public void onSuccess(ApiResponse resp) {
							String json = resp.getResultString("replies");

							FeedReply[] replies = Model.gson().fromJson(json,
									FeedReply[].class);
							if (replies != null) {
								// The first page resets the adapter and appends replies in server
								// order; later pages are inserted at the front. Iterating
								// backwards keeps a page's order: with [c, d] listed and page [a,
								// b], b goes in first to give [b, c, d], then a gives [a, b, c,
								// d].
								if (currentPage == 1) {
									listAdapter.reset();
									listView.scrollToBottom();
									listView.setPullEnabled(false);
									for (int i = 0; i <= replies.length - 1; i++) {
										floor.replies.add(replies[i]);
									}
								} else {
									for (int i = replies.length - 1; i >= 0; i--) {
										floor.replies.add(0, replies[i]);
									}
								}

								// Once the loaded count reaches replyCount, for example 20 of 20,
								// the button hides and the floor header shows. With 10 of 20 the
								// header hides and the button shows.
								if (floor.replies.size() >= floor.replyCount) {
									loadMoreRepliesButton
											.setVisibility(View.GONE);
									headerView.setVisibility(View.VISIBLE);
								} else {
									headerView.setVisibility(View.GONE);
									loadMoreRepliesButton
											.setVisibility(View.VISIBLE);
								}
								currentPage++;
							}

							// Runs even when the array is null, so the list redraws on every
							// successful response.
							listAdapter.notifyDataSetChanged();
						}

						@Override
						public void onError(ApiResponse resp) {
							Log.e(TAG, resp.getErrorMessage());
							Toast.makeText(context, resp.getErrorMessage(),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Log.e(TAG, responseBody != null ? new String(responseBody)
									: String.valueOf(error));
							Toast.makeText(context, R.string.server_error,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onNetworkFailre() {
							Toast.makeText(context, R.string.network_error,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onComplete() {
							// Clearing the guard and the request handle lets the next
							// loadMoreReplies call start a new request.
							loading = false;
							loadMoreRequest = null;
							loadingView.setVisibility(View.GONE);
						}

					});
		}
	}

	/**
	 * Cancels the pending request if there is one and clears loading so a new load can start;
	 * currentPage is left as it is.
	 */
	public void stopLoadMore() {
		if (loading) {
			if (loadMoreRequest != null) {
				loadMoreRequest.cancel(true);
			}
			loading = false;
		}
	}

	/**
	 * Set by callers through setFromHeight and read back through getFromHeight.
	 */
	private int fromHeight;

	public void setFromHeight(int fromHeight) {
		this.fromHeight = fromHeight;

	}

	private int fromMargin;

	public void setFromMargin(int fromMargin) {
		this.fromMargin = fromMargin;
	}

	public int getFromMargin() {
		return this.fromMargin;
	}

	public int getFromHeight() {
		return this.fromHeight;
	}

}
