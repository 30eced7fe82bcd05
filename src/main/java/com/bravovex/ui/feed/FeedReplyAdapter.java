/*
 * Adapter for the replies of one FeedFloor, which setFloor supplies. Replies by the current user
 * use one row layout (view type 0) and all others use a second (type 1). getItemViewType and
 * getView make the same user-id comparison, so a recycled view always has the layout its row
 * needs. addNewReply appends a reply, bumps replyCount and refreshes the list, and
 * setActivePosition picks one row to highlight.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedReply;
import com.bravovex.model.User;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;

import java.util.ArrayList;

public class FeedReplyAdapter extends BaseAdapter {
	public static final String TAG = "TrendListAdapter";

	private FeedFloor trendFloor;
	private LayoutInflater inflator; // 填充器

	private int leftMargin = 0;
	// for displaying active position
	private int activePosition = -1;
	private int rightMargin = 0;
	private Context context;

	public FeedReplyAdapter(Context context) {
		inflator = LayoutInflater.from(context);
		this.context = context;
	}

	public void setFloor(FeedFloor floor) {
		trendFloor = floor;
	}

	/**
	 * Needs setFloor to have run first, because it writes to trendFloor directly.
	 */
	public void reset() {
		trendFloor.replies = new ArrayList<FeedReply>();
	}

	// set active postion
	public void setActivePosition(int position) {
		this.activePosition = position;
	}

	@Override
	public int getCount() {
		// Returns 0 when there is no floor or no replies.
		if (trendFloor != null && trendFloor.replies != null
				&& trendFloor.replies.size() > 0) {
			return trendFloor.replies.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (trendFloor != null && trendFloor.replies != null
				&& trendFloor.replies.size() > 0) {
			return trendFloor.replies.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		Log.d(TAG, "getItemId: " + position);
		FeedReply f = (FeedReply) getItem(position);
		// Falls back to the position when no reply is found.
		return f != null ? f.id : position;
	}

	@Override
	public int getItemViewType(int position) {
		// This must match the layout choice in getView, or ListView would hand back a recycled row
		// with the wrong layout.
		FeedReply reply = trendFloor.replies.get(position);
		User user = User.current();
		return reply.userId == user.id ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final FeedReply trendReply = trendFloor.replies.get(position);
		User user = User.current();

		ViewHolder holder;
		if (convertView == null) {
			if (trendReply.userId == user.id) {
				convertView = inflator.inflate(R.layout.feed_reply_item_from,
						null);
			} else {
				convertView = inflator
						.inflate(R.layout.feed_reply_item_to, null);
			}
			holder = new ViewHolder();
			holder.content = (TextView) convertView
					.findViewById(R.id.description_tv);
			holder.time = (TextView) convertView.findViewById(R.id.date);
			holder.avatar = (CircularImage) convertView
					.findViewById(R.id.head_portrait_reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A non-empty avatar URL gets the suffix added and a tap that opens ProfileUI with the
		// reply's userId. Without one, the listener is removed and the image is made INVISIBLE, so
		// it still takes up its space.
		if (StringUtil.isNotEmpty(trendReply.avatar)) {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setImageUrl(trendReply.avatar
					+ "!160");
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", trendReply.userId);
					context.startActivity(intent);
				}
			});
		} else {
			holder.avatar.setOnClickListener(null);
			holder.avatar.setVisibility(View.INVISIBLE);
		}
		// A time of 0 or null content leaves that field unchanged.
		if (trendReply.time != 0) {
			holder.time.setText(TimeUtil.formatForumTime(trendReply.time));
		}
		if (trendReply.content != null) {
			holder.content.setText(trendReply.content);
		}

		// Only activePosition gets the light grey (225, 225, 225) background. Every other row is
		// reset to transparent, which also clears the highlight on recycled views.
		if (activePosition != position) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(Color.rgb(225, 225, 225));
		}

		return convertView;
	}

	public void addNewReply(FeedReply trendReply) {
		// Does nothing until a floor is set. A null reply list is created first.
		if (trendFloor != null) {
			if (trendFloor.replies == null) {
				trendFloor.replies = new ArrayList<FeedReply>();
			}
			trendFloor.replies.add(trendReply);
			trendFloor.replyCount++;
			notifyDataSetChanged();
		}
	}

	public void setLeftMargin(int margin) {
		this.leftMargin = margin;
	}

	public void setRightMargin(int margin) {
		this.rightMargin = margin;
	}

	class ViewHolder {
		CircularImage avatar;
		TextView content;
		TextView time;
	}

}
