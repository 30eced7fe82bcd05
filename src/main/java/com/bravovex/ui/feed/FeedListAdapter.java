package com.bravovex.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedReply;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.widget.LoadMoreListView;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the picture wall (FeedListUI): each picture with its owner, description and likes,
 * its comment button and its comment floors. A row first shows the floors that came with the
 * picture, then FeedListUI.getFloorList loads the first page of floors into it and arms the
 * "查看剩余N条评论" button for the rest. A double tap on the picture, or a sideways slide over it
 * when slide-to-like is on, likes it and floats a heart from the touch point. A tap on a floor's
 * text opens the reply bar for that floor; a tap elsewhere on the floor shows it full screen over
 * the list with its replies (floor mode), until Back.
 */
public class FeedListAdapter extends BaseAdapter {
	private static final String LIKE_FROM = "feed";

	/** Static: FeedListUI asks it without an adapter at hand. A new adapter starts outside it. */
	private static boolean inFloorMode = false;

	private final LoadMoreListView listView;
	private final Context context;
	private final FeedListUI ui;
	private final float screenHeight;
	private final LayoutInflater inflater;
	private final int swipeSlop;
	private final List<Feed> feeds = new ArrayList<Feed>();
	private boolean enableSlideToLike;

	/** The open floor in floor mode, kept after leaving it. */
	FeedListFullFloorView fullFloorView;
	/** The button for a floor's earlier replies, made for each floor mode and moved into its list. */
	TextView loadMoreFloorsButton;
	/** The row whose floor is open in floor mode. */
	private ViewHolder floorModeHolder;

	/** The views of a row, and the picture it shows; the row's tag. */
	public static class ViewHolder {
		View conevertView;
		Feed feed;
		int position;
		CircularImage avatar;
		TextView name;
		TextView date;
		WebImageView image;
		TextView description;
		ImageView likeImage;
		TextView likeCount;
		TextView reply;
		LinearLayout floorLayout;
		/** The last floor view put in floorLayout. */
		FeedListOfView feedListOfView;
		TextView loadMoreFloorsButton;
		View loading;
	}

	public FeedListAdapter(LoadMoreListView listView, Context context, FeedListUI ui, float screenHeight) {
		this.listView = listView;
		this.context = context;
		this.ui = ui;
		this.screenHeight = screenHeight;
		this.inflater = LayoutInflater.from(context);
		this.swipeSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
		inFloorMode = false;
	}

	public void setEnableSlideToLike(boolean enableSlideToLike) {
		this.enableSlideToLike = enableSlideToLike;
	}

	public static boolean getInFloorMode() {
		return inFloorMode;
	}

	public void reset() {
		feeds.clear();
		notifyDataSetChanged();
	}

	public void addTrends(Feed[] trends) {
		Collections.addAll(feeds, trends);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Feed getItem(int position) {
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return feeds.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Feed feed = feeds.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trend_list_item, parent, false);
			holder = new ViewHolder();
			holder.conevertView = convertView;
			holder.avatar = (CircularImage) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.image = (WebImageView) convertView.findViewById(R.id.image);
			holder.description = (TextView) convertView.findViewById(R.id.description_tv);
			holder.likeImage = (ImageView) convertView.findViewById(R.id.like_image);
			holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.floorLayout = (LinearLayout) convertView.findViewById(R.id.floors);
			holder.loadMoreFloorsButton = (TextView) convertView.findViewById(R.id.load_more_reply);
			holder.loading = convertView.findViewById(R.id.loading);
			holder.image.setOnTouchListener(new LikeTouch(holder));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;
		// A row keeps what it has loaded while it shows the same picture; a row given another
		// picture starts again from that picture's first floors.
		if (holder.feed != feed) {
			holder.feed = feed;
			bind(holder, feed);
			holder.loadMoreFloorsButton.setVisibility(View.GONE);
			holder.loadMoreFloorsButton.setOnClickListener(null);
			renderFloors(convertView, holder, feed.floors == null ? new ArrayList<FeedFloor>()
					: FeedListUI.getTop3(feed.floors));
			if (feed.floorCount > 0) {
				holder.loading.setVisibility(View.VISIBLE);
				ui.getFloorList(1, convertView, holder, feed);
			}
		}
		showLikes(holder, feed);
		return convertView;
	}

	private void bind(final ViewHolder holder, final Feed feed) {
		holder.name.setText(feed.name);
		holder.date.setText(feed.time != 0 ? TimeUtil.formatForumTime(feed.time) : "");
		if (StringUtil.isNotEmpty(feed.avatar)) {
			holder.avatar.setImageUrl(feed.avatar + "!160");
		} else {
			holder.avatar.setImageUrl(null);
		}
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileUI.class);
				intent.putExtra("uid", feed.userId);
				context.startActivity(intent);
			}
		});
		// The picture keeps its proportions at the screen's width, at most a screen high.
		ViewGroup.LayoutParams params = holder.image.getLayoutParams();
		if (feed.width > 0 && feed.height > 0) {
			int width = ScreenUtil.getScreenWidthInPx(context);
			params.height = (int) Math.min(width * feed.height / feed.width, screenHeight);
			holder.image.setLayoutParams(params);
		} else {
			// Without a size the row gets back the layout's 240dp.
			params.height = (int) (240 * context.getResources().getDisplayMetrics().density + 0.5f);
			holder.image.setLayoutParams(params);
		}
		holder.image.setImageUrl(feed.url);
		holder.description.setText(feed.description);
		holder.description.setVisibility(StringUtil.isNotEmpty(feed.description) ? View.VISIBLE : View.GONE);
		holder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ui.replyFeed(feed, 0, null, holder.position, holder);
			}
		});
	}

	private void showLikes(ViewHolder holder, Feed feed) {
		holder.likeCount.setText(String.valueOf(feed.likeCount));
		holder.likeImage.setImageResource(feed.userLiked == 1 ? R.drawable.ic_heart_liked : R.drawable.ic_heart_empty);
	}

	/** Shows these floors in the row in place of the ones it had. */
	public void renderFloors(View convertView, ViewHolder holder, List<FeedFloor> floors) {
		holder.floorLayout.removeAllViews();
		holder.feedListOfView = null;
		renderMoreFloors(convertView, holder, floors);
	}

	/** Adds these floors to the row, after the ones it shows. */
	public void renderMoreFloors(View convertView, final ViewHolder holder, List<FeedFloor> floors) {
		final Feed feed = holder.feed;
		for (final FeedFloor floor : floors) {
			FeedListOfView view = new FeedListOfView(this, context);
			view.setFeedFloor(floor);
			view.loadFloor();
			view.contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ui.replyFloor(feed, floor.name, floor.id, false, holder);
					ui.showKeyboard(FeedListUI.replyEdit);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goIntoFloorMode(feed, floor, holder);
				}
			});
			holder.floorLayout.addView(view);
			holder.feedListOfView = view;
		}
	}

	/** Shows the floor full screen over the list with its replies, and aims the reply bar at it. */
	private void goIntoFloorMode(Feed feed, FeedFloor floor, ViewHolder holder) {
		if (inFloorMode) {
			return;
		}
		inFloorMode = true;
		floorModeHolder = holder;
		loadMoreFloorsButton = new TextView(context);
		loadMoreFloorsButton.setPadding(24, 16, 24, 16);
		loadMoreFloorsButton.setTextColor(Color.rgb(74, 144, 226));
		fullFloorView = new FeedListFullFloorView(ui, context, this, feed, floor, holder.conevertView);
		fullFloorView.setBackgroundColor(Color.rgb(245, 247, 250));
		fullFloorView.setClickable(true);
		ui.listViewLayout.addView(fullFloorView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fullFloorView.loadMoreReplies();
	}

	/** Takes the open floor away; the screen's title is the caller's to restore. */
	public void quitFloorMode() {
		if (fullFloorView != null) {
			fullFloorView.stopLoadMore();
			ui.listViewLayout.removeView(fullFloorView);
		}
		inFloorMode = false;
		floorModeHolder = null;
	}

	/**
	 * A new floor (toId 0) joins its picture and, when the row still shows that picture, the row.
	 * A reply joins the open floor in floor mode, and counts on its floor in the row.
	 */
	public void onReplySuccesses(ApiResponse resp, int toId, ViewHolder holder) {
		String model = resp.getResultString("model");
		if (toId == 0) {
			FeedFloor floor = Model.gson().fromJson(model, FeedFloor.class);
			for (Feed feed : feeds) {
				if (feed.id == floor.pictureId) {
					if (feed.floors == null) {
						feed.floors = new ArrayList<FeedFloor>();
					}
					feed.floors.add(floor);
					feed.floorCount++;
					if (holder != null && holder.feed == feed) {
						renderMoreFloors(holder.conevertView, holder, Collections.singletonList(floor));
					}
				}
			}
		} else {
			FeedReply reply = Model.gson().fromJson(model, FeedReply.class);
			ViewHolder row = holder;
			if (inFloorMode) {
				fullFloorView.addReply(reply);
				row = floorModeHolder;
			}
			if (row != null) {
				for (int i = 0; i < row.floorLayout.getChildCount(); i++) {
					FeedListOfView view = (FeedListOfView) row.floorLayout.getChildAt(i);
					if (view.floor.id == reply.floorId) {
						view.floor.replyCount++;
						view.loadFloor();
					}
				}
			}
		}
	}

	private void like(final Feed feed, final ViewHolder holder) {
		ui.heartLayout.addHeart(FeedListUI.pointX, FeedListUI.pointY);
		Api.get().likePicture(LIKE_FROM, 0, feed.id, 1, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				feed.likeCount = resp.getResultInt("likeCount");
				feed.userLiked = 1;
				if (holder.feed == feed) {
					showLikes(holder, feed);
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(context, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * The picture's touches: a second tap within the double-tap time likes it, and so does a
	 * slide that goes sideways at least twice as far as up or down (when slide-to-like is on).
	 * Vertical drags are taken by the list as usual.
	 */
	private class LikeTouch implements View.OnTouchListener {
		private final ViewHolder holder;
		private float downX;
		private float downY;
		private long lastTap;

		LikeTouch(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				float dx = Math.abs(event.getRawX() - downX);
				float dy = Math.abs(event.getRawY() - downY);
				if (enableSlideToLike && dx > swipeSlop && dx > dy * 2) {
					lastTap = 0;
					like(holder.feed, holder);
				} else if (dx <= swipeSlop && dy <= swipeSlop) {
					if (lastTap != 0 && event.getEventTime() - lastTap <= ViewConfiguration.getDoubleTapTimeout()) {
						lastTap = 0;
						like(holder.feed, holder);
					} else {
						lastTap = event.getEventTime();
					}
				}
				break;
			}
			return true;
		}
	}
}
