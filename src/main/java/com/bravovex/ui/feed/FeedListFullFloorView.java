/*
 * Shows one floor of a feed list expanded to fill its parent: a reply list headed by the floor
 * row, with replies fetched page by page. The constructor first switches the FeedListUI title area
 * to this floor, then builds the header, which takes over the load-more button held by the parent
 * FeedListAdapter. getLoadingView later moves that button into a footer row placed after the
 * header. loadMoreReplies, guarded by the loading flag, fills the floor's replies and advances
 * currentPage; onComplete or stopLoadMore clears the flag. On creation it also calls replyFloor on
 * the FeedListUI for this floor.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedReply;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class FeedListFullFloorView extends LinearLayout {

	private static final String TAG = FeedListFullFloorView.class
			.getSimpleName();

	private Context context;
	protected FeedListAdapter feedListAdapter;

	protected FeedReplyAdapter listAdapter;
	protected FeedFloor floor;
	public FeedReplyListView listView;
	private View floorView;
	private boolean loading;
	private int currentPage = 1;
	private RequestHandle loadMoreRequest;
	private LayoutInflater layoutInflater;
	private FeedListUI feedListUI;
	private Feed feed;
	
	private RelativeLayout footerLayout;
	private View headerView;
	private TextView loadMoreRepliesButton;
	EditText replyEdit;

	/**
	 * Before any list setup, retitles the host screen with the floor's name, hides toTop,
	 * notificationText and uploadPhoto, disables the right image button and enables the title back
	 * action.
	 */
	public FeedListFullFloorView(FeedListUI feedListUI, Context context,
			FeedListAdapter feedListAdapter, Feed feed, FeedFloor trendFloor,
			View convertView) {
		super(context);

		this.feedListUI = feedListUI;
		this.context = context;
		this.feed = feed;
		// Replies loaded or added later go to this new FeedFloor built from trendFloor, not to the
		// passed object.
		this.floor = new FeedFloor(trendFloor);

		this.feedListAdapter = feedListAdapter;

		if (feedListUI.toTop != null) {
			feedListUI.toTop.setVisibility(View.GONE);
		}

		feedListUI.title.setText(this.floor.name);
		feedListUI.notificationText.setVisibility(View.GONE);
		feedListUI.uploadPhoto.setVisibility(View.GONE);
		feedListUI.enableRightImageButton(false, 0, null);
		feedListUI.enableTitleBack();

		// Has to be set before getListHeaderView, which passes layoutInflater to
		// FeedFloorAdapter.getViewForFloor.
		layoutInflater = getLayoutInflater();

		this.setOrientation(LinearLayout.VERTICAL);

		this.floorView = convertView;
		listView = new FeedReplyListView(getContext(), null);
		listView.setCacheColorHint(0);
		listView.setDivider(null);

		listAdapter = new FeedReplyAdapter(getContext());
		listAdapter.setFloor(floor);
		listView.setAdapter(listAdapter);

		listView.setBackgroundColor(Color.rgb(245, 247, 250));
		listView.setVerticalScrollBarEnabled(false);

		headerView = getListHeaderView();
		listView.addHeaderView(headerView);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		int[] screenLoc = new int[2];
		// convertView must be a row tagged with a FeedListAdapter.ViewHolder. The x position on
		// screen of its floorLayout becomes the adapter's left margin for reply rows.
		FeedListAdapter.ViewHolder holder = (FeedListAdapter.ViewHolder) convertView.getTag();
		holder.floorLayout.getLocationOnScreen(screenLoc);
		listAdapter.setLeftMargin(screenLoc[0]);
		listAdapter.setRightMargin(headerView.getPaddingRight());

		listView.setClipChildren(false);
		layoutParams.weight = 1;
		// LayoutParams margins are in pixels. With weight 1 and MATCH_PARENT, the list fills the
		// space this layout gives it, less the bottom margin.
		layoutParams.bottomMargin=90;
		this.addView(listView, layoutParams);

		headerView.setClickable(true);

		reply(floor.id, floor.name);
		if (activeReplyView != null) {
			activeReplyView.setBackgroundColor(0);
		}
	}

	private View activeReplyView;

	/**
	 * Unlike the FeedUI variant, this always forwards, with no check on the context type; it
	 * passes the feed, the target name and id, true and null.
	 */
	private void reply(int toId, String toName) {
		feedListUI.replyFloor(feed, toName, toId, true, null);

	}

	/**
	 * Adds to this view's floor and redraws the list; replyCount is not changed.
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
	 * Inflates the footer once and caches it. The shared load-more button joins the footer only
	 * for floors with more than one reply. Its left, right and bottom padding is copied, with a
	 * top padding of 0. The footer is added as a further list header, which places it between the
	 * floor row and the replies.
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
					0,loadMoreRepliesButton.getPaddingRight(),
					loadMoreRepliesButton.getPaddingBottom());
			this.listView.addHeaderView(footerLayout);
		}

		return footerLayout.findViewById(R.id.loading);
	}

	/**
	 * Relabels the parent adapter's load-more button, hides it and detaches it from its current
	 * parent, since a view can have only one parent and getLoadingView adds it to the footer
	 * later. The header itself is always a newly inflated floor row. The button gets a click
	 * listener only when the floor has replies.
	 */
	protected View getListHeaderView() {
		feedListAdapter.loadMoreFloorsButton.setText(R.string.find_more_reply);
		loadMoreRepliesButton = feedListAdapter.loadMoreFloorsButton;
		loadMoreRepliesButton.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) loadMoreRepliesButton.getParent();
		if (parent != null) {
			parent.removeView(loadMoreRepliesButton);
		}

		headerView = FeedFloorAdapter.getViewForFloor(floor, null,
				null, layoutInflater, context);

		if (floor.replyCount > 0) {
			feedListAdapter.loadMoreFloorsButton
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
	 * Ignored while a request is running. Otherwise it shows the loading view, hides the button
	 * and asks for page currentPage of the floor's replies.
	 */
	public void loadMoreReplies() {
		if (!loading) {
			loading = true;
			Api api = Api.get();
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
								// Page 1 resets the adapter and appends replies in server order.
								// Later pages go to the front in reverse iteration so each page
								// keeps its order: [c, d] plus page [a, b] becomes [b, c, d] and
								// then [a, b, c, d].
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

								// The button stays hidden once the loaded count reaches
								// replyCount; unlike FeedFullFloorView, the header's visibility is
								// not touched.
								if (floor.replies.size() >= floor.replyCount) {
									loadMoreRepliesButton
											.setVisibility(View.GONE);
								} else {
									loadMoreRepliesButton
											.setVisibility(View.VISIBLE);
								}
								// Advanced only when the body parses to a non-null array, so the
								// same page is requested again after a failure.
								currentPage++;
							}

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
							// When the body is missing, an empty string is logged rather than the
							// error.
							Log.e(TAG, responseBody == null ? "" : new String(responseBody));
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
							// Clearing loading and the request handle lets the next
							// loadMoreReplies call start a new request.
							loading = false;
							loadMoreRequest = null;
							loadingView.setVisibility(View.GONE);
						}

					});
		}
	}

	/**
	 * Cancels any pending request and clears loading; currentPage stays the same, so the next load
	 * asks for the same page.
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
