/*
 * Lists a Feed's floors, which live in feed.floors and are read and extended in place, so setFeed
 * must come before reset, addTrendFloors or onReplySuccess. getView builds each row through the
 * static getViewForFloor and then adds two taps. One sends the floor's id and name to
 * FeedUI.replyFeed; the other opens floor mode by laying a FeedFullFloorView over the list's
 * parent. inFloorMode, fullFloorView and floorModeParent hold that overlay until quitFloorMode
 * removes it.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedReply;
import com.bravovex.model.Model;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The comment floors of one picture in FeedUI. A tap on a floor's text aims the reply bar at that
 * floor; a tap elsewhere on it shows the floor full screen over the list with its replies (floor
 * mode) and aims the bar at it, until Back leaves floor mode.
 */
public class FeedFloorAdapter extends BaseAdapter {
	public static final String TAG = "TrendListAdapter";

	private final Context context;
	private final FeedUI feedUI;
	private final LayoutInflater inflater;
	private Feed feed;
	private boolean inFloorMode = false;
	private FeedFullFloorView fullFloorView;
	private ViewGroup floorModeParent;

	/** The views of one floor; the floor view's tag. */
	public static class TrendFloorViewHolder {
		TextView content;
		TextView time;
		CircularImage avatar;
		TextView floor;
		TextView replyCount;
		TextView loadMoreFloorsButton;
		LinearLayout floorLayout;
		int floorId;
	}

	public FeedFloorAdapter(Context context) {
		this.context = context;
		// The context must be a FeedUI; any other context makes this cast throw.
		this.feedUI = (FeedUI) context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public void reset() {
		// Replaces the list instead of clearing it, so feed ends up holding a new, empty list.
		feed.floors = new ArrayList<FeedFloor>();
		notifyDataSetChanged();
	}

	public void addTrendFloors(FeedFloor[] floors) {
		// Floors arrive page by page, and the first page creates the list when the feed has none.
		if (feed.floors == null) {
			feed.floors = new ArrayList<FeedFloor>();
		}
		Collections.addAll(feed.floors, floors);
		notifyDataSetChanged();
	}

	public boolean getInFloorMode() {
		return inFloorMode;
	}

	@Override
	public int getCount() {
		// Zero rows before setFeed or while the feed has no floor list, so the list can be
		// attached early.
		return feed == null || feed.floors == null ? 0 : feed.floors.size();
	}

	@Override
	public FeedFloor getItem(int position) {
		return feed.floors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return feed.floors.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final FeedFloor floor = feed.floors.get(position);
		final View view = getViewForFloor(floor, convertView, parent, inflater, context);
		final TrendFloorViewHolder holder = (TrendFloorViewHolder) view.getTag();
		// The text area takes its own taps for replying, so only taps elsewhere on the row reach
		// the row's listener below.
		holder.floorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedUI.replyFeed(floor.id, floor.name);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goIntoFloorMode(holder, floor, view, parent);
			}
		});
		return view;
	}

	/** The view of a floor, made anew or from convertView, with a TrendFloorViewHolder as its tag. */
	public static View getViewForFloor(final FeedFloor floor, View convertView, ViewGroup parent,
			LayoutInflater inflater, final Context context) {
		TrendFloorViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trend_listfloor_item, parent, false);
			holder = new TrendFloorViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.description_tv);
			holder.floor = (TextView) convertView.findViewById(R.id.floor);
			holder.time = (TextView) convertView.findViewById(R.id.date);
			holder.replyCount = (TextView) convertView.findViewById(R.id.reply_count);
			holder.avatar = (CircularImage) convertView.findViewById(R.id.head_portrait_reply);
			holder.loadMoreFloorsButton = (TextView) convertView.findViewById(R.id.load_more_reply);
			holder.floorLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
			convertView.setTag(holder);
		} else {
			holder = (TrendFloorViewHolder) convertView.getTag();
		}
		// Set again on reuse, so the holder names the floor it now shows.
		holder.floorId = floor.id;
		if (StringUtil.isNotEmpty(floor.avatar)) {
			// The "!160" suffix is appended to the avatar URL. An empty avatar sets null, so a
			// recycled row drops the previous image.
			holder.avatar.setImageUrl(floor.avatar + "!160");
		} else {
			holder.avatar.setImageUrl(null);
		}
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProfileUI.class);
				intent.putExtra("uid", floor.userId);
				context.startActivity(intent);
			}
		});
		// A time of 0 shows as blank rather than being formatted.
		holder.time.setText(floor.time != 0 ? TimeUtil.formatForumTime(floor.time) : "");
		holder.content.setText(floor.content);
		// Floor 3 shows as "[3楼]".
		holder.floor.setText("[" + floor.floorNum + "楼]");
		// The reply count text is blank when there are no replies.
		holder.replyCount.setText(floor.replyCount > 0 ? floor.replyCount + "回复" : "");
		return convertView;
	}

	private void goIntoFloorMode(TrendFloorViewHolder holder, FeedFloor floor, View row, ViewGroup list) {
		// Only one floor can be open at a time, so further taps are ignored until quitFloorMode.
		if (inFloorMode) {
			return;
		}
		inFloorMode = true;
		// The overlay goes into the list's parent and fills it, so it covers the list; that parent
		// must be a ViewGroup.
		floorModeParent = (ViewGroup) list.getParent();
		fullFloorView = new FeedFullFloorView(holder, context, floor, row);
		// Clickable, so taps on the overlay stop there instead of reaching the rows beneath.
		fullFloorView.setClickable(true);
		floorModeParent.addView(fullFloorView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fullFloorView.loadMoreReplies();
	}

	/** Takes the open floor away and aims the reply bar at the picture again. */
	public void quitFloorMode() {
		// With no floor open, this still clears the flag and resets the reply bar.
		if (fullFloorView != null) {
			fullFloorView.stopLoadMore();
			floorModeParent.removeView(fullFloorView);
			fullFloorView = null;
		}
		inFloorMode = false;
		feedUI.showReplyBar(R.string.comment);
		// A toId of 0 aims the bar at the picture; onReplySuccess treats a toId of 0 or less as a
		// new floor.
		feedUI.setToId(0);
		feedUI.hideKeyboard();
	}

	/** A reply joins the open floor and counts on its floor; a new floor joins the list. */
	public void onReplySuccess(ApiResponse resp, int toId) {
		String model = resp.getResultString("model");
		// A positive toId means the reply went to a floor. The parsed FeedReply joins the open
		// floor, and replyCount grows on every floor whose id matches reply.floorId.
		if (toId > 0) {
			FeedReply reply = Model.gson().fromJson(model, FeedReply.class);
			if (inFloorMode) {
				fullFloorView.addReply(reply);
			}
			for (FeedFloor floor : feed.floors) {
				if (floor.id == reply.floorId) {
					floor.replyCount++;
				}
			}
		} else {
			// Otherwise the model is a new floor appended at the end, and floorCount grows with
			// it.
			FeedFloor floor = Model.gson().fromJson(model, FeedFloor.class);
			if (feed.floors == null) {
				feed.floors = new ArrayList<FeedFloor>();
			}
			feed.floors.add(floor);
			feed.floorCount++;
		}
		// Redraws the rows so the new floor or the changed reply count shows.
		notifyDataSetChanged();
	}
}
