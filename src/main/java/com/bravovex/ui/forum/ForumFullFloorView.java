/*
 * Shows one forum floor expanded into a full-height panel: a list whose header is the floor
 * itself, followed by its replies, a load-more footer, and a retract bar along the bottom. The
 * constructor builds the header first through getListHeaderView, because that call also takes the
 * load-more button out of the header so later code can pad it and move it into the footer. Tapping
 * the header or a reply passes a target id and name to the hosting ForumThreadUI through
 * replyThread. loadMoreReplies fetches reply pages one at a time, guarded by the loading flag, and
 * appends them to the copied floor that the reply adapter also reads.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.ForumFloor;
import com.bravovex.model.ForumReply;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class ForumFullFloorView extends LinearLayout {
	private static final String TAG = ForumFullFloorView.class.getSimpleName();
	protected ListView listView;
	protected ForumFloor floor;
	protected ForumReplyAdapter listAdapter;
	protected ForumFloorAdapter floorAdapter;
	private Context context;
	private RelativeLayout footerLayout;
	private TextView loadMoreRepliesButton;
	private TextView retractView;
	private LayoutInflater layoutInflater;
	// the floor came with its first page of replies
	private int currentPage = 2;
	private boolean loading;
	private ForumFloorAdapter.FloorViewHolder viewHolder;
	private RequestHandle loadMoreRequest;
	private View activeReplyView;
	private int fromMargin;
	private int fromHeight;
	// header复用
	private static View headerView;

	public ForumFullFloorView(final Context context,
			ForumFloorAdapter floorAdapter, ForumFloor floor, View floorView,
			int height) {
		super(context);

		this.context = context;
		// The panel works on a copy, so replies appended here go into that copy rather than the
		// floor object the caller passed in.
		this.floor = new ForumFloor(floor);
		this.floorAdapter = floorAdapter;

		setOrientation(LinearLayout.VERTICAL);

		// The list takes 12/13 of the height and the retract bar the rest: for 1300 px, h is 1200
		// and the bar gets 100.
		int h = height * 12 / 13;

		// This local shadows the static cache, but getListHeaderView has already stored the same
		// view in it.
		View headerView = getListHeaderView();
		this.listView = new ListView(this.getContext());
		listView.addHeaderView(headerView);
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listAdapter = new ForumReplyAdapter(this.getContext(),
				floorView);
		listAdapter.setFloor(this.floor);
		listView.setAdapter(listAdapter);
		listView.setBackgroundColor(Color.rgb(245, 247, 250));
		listView.setVerticalScrollBarEnabled(false);

		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		int[] pos = new int[2];
		ForumFloorAdapter.FloorViewHolder holder = (ForumFloorAdapter.FloorViewHolder) floorView
				.getTag();
		// Replies are indented to line up with where the floor's content sits on screen in the
		// original row.
		holder.content.getLocationOnScreen(pos);
		listAdapter.setLeftMargin(pos[0]);
		listAdapter.setRightMargin(headerView.getPaddingRight());
		listView.setClipChildren(false);
		// Only valid after getListHeaderView, which assigns loadMoreRepliesButton; getLoadingView
		// later copies this padding onto the footer.
		loadMoreRepliesButton.setPadding(8, 8,
				headerView.getPaddingRight(), 30);

		// Weight 1 lets the list take every pixel the fixed-height retract bar leaves over.
		params.weight = 1;

		addView(listView, params);

		retractView = new TextView(getContext());
		params = new LayoutParams(LayoutParams.FILL_PARENT,
				height - h);
		retractView.setText(R.string.retract_reply);
		retractView.setGravity(Gravity.CENTER);
		retractView.setBackgroundResource(R.drawable.titlebar_bg_un);

		addView(retractView, params);

		headerView.setClickable(true);
		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ForumThreadUI activity = (ForumThreadUI) context;
				// An original-poster floor is addressed under a fixed label instead of the
				// poster's own name.
				if (ForumFullFloorView.this.floor.isLz) {
					ForumFullFloorView.this.floor.name = "楼主";
				}
				activity.replyThread(ForumFullFloorView.this.floor.id, 0,
						ForumFullFloorView.this.floor.name);
				if (activeReplyView != null) {
					activeReplyView.setBackgroundColor(0);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header and 1 through replies.size() map to replies; anything
				// above that is the footer. With 3 replies, position 4 returns here.
				if (position > ForumFullFloorView.this.floor.replies.size()) {
					return;
				}

				if (activeReplyView != null) {
					activeReplyView.setBackgroundColor(0);
				}

				ForumThreadUI activity = (ForumThreadUI) context;
				if (position > 0) {
					ForumReply reply = ForumFullFloorView.this.floor.replies
							.get(position - 1);
					int toId = reply.id;
					String name = reply.name;
					// Only one reply stays highlighted: the previous one is cleared above and this
					// view becomes activeReplyView.
					view.setBackgroundColor(Color.rgb(225, 225, 225));
					activeReplyView = view;
					activity.replyThread(toId, 0, name);
				} else {

					activity.replyThread(ForumFullFloorView.this.floor.id, 0,
							ForumFullFloorView.this.floor.name);
				}

				// For the header this passes -1.
				listAdapter.setActivePosition(position - 1);
				listView.smoothScrollToPosition(position);

			}
		});
	}

	public void addReply(ForumReply reply) {
		// The shared floor's list is the adapter's data, so a notify alone redraws the new reply.
		floor.replies.add(reply);
		listAdapter.notifyDataSetChanged();
	}
	
	public LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(context);
		}

		return layoutInflater;
	}

	/**
	 * One header view is shared by every instance through the static field. It is inflated when
	 * none is cached, and its bottom padding is cleared on each call.
	 */
	public static void setHeaderViewCache(ForumFloorAdapter adapter) {

		if (headerView == null) {
			headerView = adapter.inflateView();
		}

		headerView.setPadding(headerView.getPaddingLeft(),
				headerView.getPaddingTop(), headerView.getPaddingRight(), 0);
	}

	/**
	 * Drops the shared header when a thread screen is destroyed, so the static field keeps no
	 * destroyed activity. The next floor opened inflates a header of its own screen.
	 */
	public static void releaseHeaderViewCache() {
		headerView = null;
	}

	/**
	 * Set retract reply list view listener
	 */
	public void setRetractOnClickListener(View.OnClickListener l) {
		retractView.setOnClickListener(l);
	}

	public View getLoadingView() {
		LayoutInflater inflater = getLayoutInflater();

		// The footer is built and attached once; later calls only look up its loading indicator.
		if (footerLayout == null) {
			footerLayout = (RelativeLayout) inflater.inflate(
					R.layout.view_repliy_list_view_footer, null);
			// With at most one reply there is nothing more to load, so the button is never placed
			// in the footer.
			if (floor.replyCount > 1) {
				footerLayout.addView(loadMoreRepliesButton);
			}

			footerLayout
					.setPadding(
							loadMoreRepliesButton.getPaddingLeft(),
							loadMoreRepliesButton.getPaddingTop(),
							loadMoreRepliesButton
									.getPaddingRight(),
							loadMoreRepliesButton
									.getPaddingBottom());
			listView.addFooterView(footerLayout);
		}

		return footerLayout.findViewById(R.id.loading);
	}

	protected View getListHeaderView() {
		// The cached static header is passed in as the view to reuse, so one inflated header
		// serves every panel.
		headerView = floorAdapter.getViewForFloor(
				floor, headerView, null);

		headerView.setBackgroundResource(0);
		viewHolder = (ForumFloorAdapter.FloorViewHolder) headerView
				.getTag();
		// The header's own reply button is disabled; replying goes through the header click set in
		// the constructor.
		viewHolder.replyButtonImage.setOnClickListener(null);
		viewHolder.replyButtonImage.setClickable(false);
		viewHolder.repliesLayout.setVisibility(View.GONE);
		loadMoreRepliesButton = viewHolder.loadMoreRepliesButton;
		// The button is detached from the header so that getLoadingView can add it to the footer,
		// since a view can have only one parent.
		ViewGroup parent = (ViewGroup) loadMoreRepliesButton
				.getParent();
		if (parent != null) {
			parent.removeView(loadMoreRepliesButton);
		}

		if (floor.replyCount > 1) {
			viewHolder.loadMoreRepliesButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							loadMoreReplies();
						}
					});
		}

		return headerView;
	}

	public void loadMoreReplies() {
		// A tap while a page is in flight does nothing.
		if (!loading) {
			loading = true;
			Api api = Api.get();
			ForumFloor floor = this.floor;

			// Same view as loadMoreRepliesButton, which was taken from this holder.
			viewHolder.loadMoreRepliesButton.setVisibility(View.GONE);
			final View loadingView = getLoadingView();
			loadingView.setVisibility(View.VISIBLE);

			loadMoreRepliesButton.setVisibility(View.GONE);
			ApiHandler handler = new ApiHandler() {
				@Override
				public void onSuccess(ApiResponse resp) {
					String repliesJson = resp
							.getResultString("replies");
					try {
						ForumReply[] replies = Model.gson()
								.fromJson(repliesJson, ForumReply[].class);
						if (replies != null) {
							// append the page in reverse order
							int size = replies.length;
							// Each page is appended last element first; a page of [a, b, c] adds
							// c, b, a.
							for (int i = size - 1; i >= 0; i--) {

								floor.replies.add(replies[i]);
							}

							// The button is shown again only while fewer replies are held than
							// replyCount reports.
							if (floor.replies.size() >= floor.replyCount) {
								loadMoreRepliesButton.setVisibility(View.GONE);
							} else {
								loadMoreRepliesButton
										.setVisibility(View.VISIBLE);
							}

							viewHolder.firstReplyTextView
									.setVisibility(View.GONE);
							currentPage++;
						}

						listAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						loadMoreRepliesButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onError(ApiResponse resp) {
					Log.e(TAG, resp.getErrorMessage());
					viewHolder.loadMoreRepliesButton.setVisibility(View.VISIBLE);
					Toast.makeText(context, resp.getErrorMessage(),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Log.e(TAG, responseBody != null ? new String(responseBody)
							: String.valueOf(error));
					viewHolder.loadMoreRepliesButton.setVisibility(View.VISIBLE);
					Toast.makeText(context, R.string.server_error,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNetworkFailre() {
					viewHolder.loadMoreRepliesButton.setVisibility(View.VISIBLE);
					Toast.makeText(context, R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete() {
					// Clearing the flag here lets the next tap request the page that currentPage
					// now names.
					loading = false;
					loadMoreRequest = null;
					loadingView.setVisibility(View.GONE);
				}
			};

			loadMoreRequest = api.getFloorReplies(floor.id, currentPage, handler);
		}
	}

	public void stopLoadMore() {
		if (loading) {
			if (loadMoreRequest != null)
				loadMoreRequest.cancel(true);
			loading = false;
		}
	}

	/**
	 * Stored for the caller only; this class never reads fromHeight or fromMargin itself.
	 */
	public void setFromHeight(int height) {
		this.fromHeight = height;
	}

	public void setFromMargin(int margin) {
		this.fromMargin = margin;
	}

	public int getFromMargin() {
		return fromMargin;
	}

	public int getFromHeight() {
		return this.fromHeight;
	}

}
