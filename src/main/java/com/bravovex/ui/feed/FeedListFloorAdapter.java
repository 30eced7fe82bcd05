/*
 * Lists the floors of one feed, binding each floor to a row inflated from a floor item layout. The
 * feed, the floor-mode flag, the expanded floor view and the parent list adapter are static
 * fields, so every instance shares them. setFeed must run before getCount or getView touch
 * feed.floors. Floors arrive through addTrendFloors, addNewFloor and onReplySuccess, each of which
 * appends to feed.floors and refreshes the list. getTop3 and getEnd7 return copied slices of a
 * floor list.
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
import java.util.List;

public class FeedListFloorAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	private static Feed feed;
	private FeedFloor floor;
	public static final String TAG = "TrendListAdapter";

	protected View view;
	private View convertView;
	public LinearLayout floorLayout;

	private static boolean inFloorMode = false;
    private static FeedListFullFloorView fullFloorView;
	private static FeedListAdapter feedListAdapter;

	public boolean getInFloorMode() {
		return inFloorMode;
	}

	public void addTrendFloors(FeedFloor[] floors) {
		for (FeedFloor tfloor : floors) {
			feed.floors.add(tfloor);
		}
		notifyDataSetChanged();
	}

	public void addTrendFloors(List<FeedFloor> floors) {
		for (FeedFloor tfloor : floors) {
			feed.floors.add(tfloor);
		}
		notifyDataSetChanged();
	}

	/**
	 * Swaps in an empty list without notifying; the notifyDataSetChanged in the next add call
	 * redraws the list.
	 */
	public void reset() {
		feed.floors = new ArrayList<FeedFloor>();
	}

    /**
     * Assigns the static field, so the feed set here is the one every instance of this adapter
     * reads.
     */
    public void setFeed(Feed trend){
        this.feed = trend;
    }

	private Context context;

	private FeedListUI feedListUI;

	/**
	 * Also writes the static feedListAdapter, so the parent adapter passed to the most recently
	 * built instance is the one all instances share.
	 */
	public FeedListFloorAdapter(View view, Context context,
			FeedListAdapter trendListAdapter, FeedListUI trendListUI,
			FeedListAdapter.ViewHolder vholder) {
		this.inflator = LayoutInflater.from(context);
		this.convertView = view;
		this.context = context;
		this.feedListAdapter = trendListAdapter;
		this.feedListUI = trendListUI;

	}

	@Override
	public int getCount() {
		return this.feed.floors.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Records this position's floor in the floor field, then delegates binding to
		// getViewForFloor.
		floor = feed.floors.get(position);
        System.out.println(floor);
		convertView = getViewForFloor(floor, convertView, parent, inflator,
				context);

		return convertView;
	}

	/**
	 * Plain holder for a row's views, filled by inflateView; floorId and floorNum record which
	 * floor the row was last bound to.
	 */
	public static class TrendFloorViewHolder {
		FeedListAdapter feedListAdapter;
		LinearLayout replyBar;
		TextView content;
		TextView time;
		CircularImage avatar;
		TextView floor;
		TextView replyCount;
		TextView loadMoreFloorsButton;
		int floorNum;
		int floorId;
		public View buttonsLayout;
		LinearLayout floorLayout; // 包含所有的房间内容
	}

	public static View inflateView(LayoutInflater inflator,
			TrendFloorViewHolder holder) {
		// Inflated with no parent, so the returned row is not attached to any layout.
		View convertView = inflator.inflate(R.layout.trend_listfloor_item, null);
		holder.content = (TextView) convertView
				.findViewById(R.id.description_tv);
		holder.floor = (TextView) convertView.findViewById(R.id.floor);
		holder.time = (TextView) convertView.findViewById(R.id.date);
		holder.replyCount = (TextView) convertView
				.findViewById(R.id.reply_count);
		holder.avatar = (CircularImage) convertView
				.findViewById(R.id.head_portrait_reply);
		holder.loadMoreFloorsButton = (TextView) convertView
				.findViewById(R.id.load_more_reply);
		holder.floorLayout = (LinearLayout) convertView
				.findViewById(R.id.content_layout);
		return convertView;
	}

	public static View getViewForFloor(final FeedFloor floor,
			View convertView, ViewGroup parent, final LayoutInflater inflator,
			final Context context) {
		// Starts from a fresh holder and inflates a new row only when convertView is null. A fresh
		// holder has floorId and floorNum of 0, so the row is filled only when both the floor's id
		// and its floorNum are non-zero.
		TrendFloorViewHolder holder = new TrendFloorViewHolder();
		if (convertView == null) {
			if (inflator == null) {
				System.out.println("" + inflator);
			}
			convertView = inflateView(inflator, holder);
		}

		if (holder != null && holder.floorId != floor.id
				&& holder.floorNum != floor.floorNum) {
			holder.floorNum = floor.floorNum;
			holder.floorId = floor.id;

			if (StringUtil.isNotEmpty(floor.avatar)) {
				// A fixed suffix is appended to the avatar URL. Tapping the avatar opens ProfileUI
				// with the floor's userId as the "uid" extra.
				holder.avatar.setImageUrl(floor.avatar + "!160");
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,ProfileUI.class);
						intent.putExtra("uid", floor.userId);
						context.startActivity(intent);
						
					}
				});
			}

			// Each label is set only when its value is present, except the reply count, which is
			// cleared to an empty string for zero or fewer replies. For example, floorNum 5 gives
			// "[5楼]" and replyCount 3 gives "3回复".
			if (floor.time != 0) {
				holder.time.setText(TimeUtil.formatForumTime(floor.time));
			}
			if (floor.content != null) {
				holder.content.setText(floor.content);
			}
			if (floor.floorNum != 0) {
				holder.floor.setText("[" + floor.floorNum + "楼]");
			}
			if (floor.replyCount > 0) {
				holder.replyCount.setText(floor.replyCount + "回复");
			} else {
				holder.replyCount.setText("");
			}

			holder.floorLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
		return convertView;
	}

	/**
	 * Ignored when no feed is set. Otherwise it creates the list if it is missing, appends the
	 * floor and increments floorCount before refreshing.
	 */
	public void addNewFloor(FeedFloor floor) {
		if (feed != null) {
			if (feed.floors == null) {
				feed.floors = new ArrayList<FeedFloor>();
			}
			feed.floors.add(floor);
			feed.floorCount++;
			notifyDataSetChanged();
		}
	}


	/**
	 * Copies the first min(size, 3) floors into a new list, so changing the result leaves the
	 * source untouched. Five floors give indices 0 to 2; an empty list gives an empty result.
	 */
	public List<FeedFloor> getTop3(List<FeedFloor> floors) {
		List<FeedFloor> top3;

		if (floors.size() > 0) {
			int end = Math.min(floors.size(), 3);
			top3 = new ArrayList<FeedFloor>(
					floors.subList(0, end));
		} else {
			top3 = new ArrayList<FeedFloor>();
		}

		return top3;
	}

	public List<FeedFloor> getEnd7(List<FeedFloor> floors) {
		List<FeedFloor> end7;

		// floors after the first three, at most seven of them
		if (floors.size() > 3) {
			// With 12 floors, end is min(9, 7) = 7, giving indices 3 to 9; with 5 floors, end is
			// 2, giving indices 3 and 4.
			int end = Math.min(floors.size() - 3, 7);
			end7 = new ArrayList<FeedFloor>(
					floors.subList(3, 3 + end));
		} else {
			end7 = new ArrayList<FeedFloor>();
		}

		return end7;
	}

	/**
	 * Parses the response's "model" string according to replyTo. A positive replyTo in floor mode
	 * becomes a FeedReply added to the expanded floor view. A replyTo of 0 becomes a new FeedFloor
	 * appended to the feed, with floorCount increased. A negative value, or a positive one outside
	 * floor mode, changes nothing.
	 */
	public void onReplySuccess(ApiResponse resp, int replyTo) {

		String model = resp.getResultString("model");

		if (replyTo > 0 && inFloorMode) {
			FeedReply reply = Model.gson().fromJson(model, FeedReply.class);
			this.fullFloorView.addReply(reply);
		}

		if (replyTo == 0) {
			FeedFloor floor = Model.gson().fromJson(model, FeedFloor.class);

            feed.floors.add(floor);
            feed.floorCount++;
            notifyDataSetChanged();
		}
	}

}
