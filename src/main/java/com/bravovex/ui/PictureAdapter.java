/*
 * Feeds a profile's picture list. addPictures appends pictures and reset empties the list, and
 * each calls notifyDataSetChanged so the list rebinds its rows through getView. getView reuses
 * rows through a ViewHolder and sizes each image to the row width and the picture's aspect ratio.
 * When slide-to-like is on, getView also attaches one shared touch listener to the row. That
 * listener reads the bound picture from the row's tag and calls like, which floats a heart and
 * sends the request; a successful reply raises the count and rebinds the rows.
 */
package com.bravovex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.ContactBase;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.WebImageView;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a profile, one row each: the picture at the list's width, its description and
 * its like count. With slide-to-like on, a horizontal swipe over a row likes that picture and
 * floats a heart from the touch point on ProfileUI's heart layer.
 */
public class PictureAdapter extends BaseAdapter {

	private static final String LIKE_FROM = "profile";

	private final Context context;
	private final LayoutInflater inflater;
	private final int swipeSlop;
	private ContactBase contact;
	private String showId;
	private boolean enableSlideToLike;
	private List<ContactBase.Picture> pictures = new ArrayList<ContactBase.Picture>();

	public PictureAdapter(PicturesListView listView, Context context,
			ContactBase contact) {
		this.context = context;
		this.contact = contact;
		this.inflater = LayoutInflater.from(context);
		// Twice the platform touch slop, in pixels; a swipe must move further than this sideways.
		// For example, a slop of 16 px gives 32.
		this.swipeSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
	}

	/** The showId of the profile's owner. */
	public void setShowId(String showId) {
		this.showId = showId;
	}

	/** The profile's owner. */
	public void setContact(ContactBase contact) {
		this.contact = contact;
	}

	public void setEnableSlideToLike(boolean enableSlideToLike) {
		this.enableSlideToLike = enableSlideToLike;
	}

	public void reset() {
		// A fresh empty list that later addPictures calls append to.
		pictures = new ArrayList<ContactBase.Picture>();
		notifyDataSetChanged();
	}

	public void addPictures(ContactBase.Picture[] pics) {
		// Appends in array order; duplicates are kept as separate rows.
		for (ContactBase.Picture p : pics) {
			pictures.add(p);
		}
		notifyDataSetChanged();
	}

	public void addPictures(List<ContactBase.Picture> pics) {
		pictures.addAll(pics);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change meaning after reset or when rows are appended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.profile_picture_item, parent,
					false);
			holder = new ViewHolder();
			holder.image = (WebImageView) convertView
					.findViewById(R.id.single_image);
			holder.description = (TextView) convertView
					.findViewById(R.id.description_tv);
			holder.likeCount = (TextView) convertView
					.findViewById(R.id.praise_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactBase.Picture pic = pictures.get(position);
		// The touch listener is shared by every row and finds the row's picture only through this
		// tag field, so it must be set on every bind.
		holder.picture = pic;

		// The picture fills the row's width and keeps its aspect ratio; without a known size it
		// is square.
		int width = parent.getWidth() > 0 ? parent.getWidth() : ScreenUtil
				.getScreenWidthInPx(context);
		// Integer math truncates. A 1080 px row showing an 800x600 picture gets 1080*600/800 = 810
		// px; a picture with no width or height gets 1080.
		int height = pic.width > 0 && pic.height > 0 ? width * pic.height
				/ pic.width : width;
		holder.image.getLayoutParams().height = height;
		holder.image.setImageUrl(ImageUtil.dimension(pic.url, width));

		if (StringUtil.isNotEmpty(pic.description)) {
			holder.description.setText(pic.description);
			holder.description.setVisibility(View.VISIBLE);
		} else {
			holder.description.setVisibility(View.GONE);
		}
		holder.likeCount.setText(String.valueOf(pic.likeCount));

		// Set on every bind because recycled rows keep their old listener; changing
		// setEnableSlideToLike reaches a row only when it is next bound.
		convertView.setOnTouchListener(enableSlideToLike ? slideToLike : null);
		return convertView;
	}

	/**
	 * A row's touch: a swipe that goes sideways at least twice as far as up or down likes the
	 * row's picture. Vertical drags are taken by the list as usual.
	 */
	private final View.OnTouchListener slideToLike = new View.OnTouchListener() {
		// One pair for all rows; each ACTION_DOWN overwrites it, and the matching ACTION_UP reads
		// it.
		private float downX;
		private float downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				// With swipeSlop 32: dx 100 and dy 40 likes (100 > 32, 100 > 80); dx 100 and dy 60
				// does not (100 < 120).
				float dx = Math.abs(event.getRawX() - downX);
				float dy = Math.abs(event.getRawY() - downY);
				if (dx > swipeSlop && dx > dy * 2) {
					like(((ViewHolder) v.getTag()).picture);
				}
				break;
			}
			// Consuming every event, ACTION_DOWN included, keeps the later events of the gesture
			// coming to this row, and the row's own onTouchEvent never runs.
			return true;
		}
	};

	private void like(final ContactBase.Picture pic) {
		// The heart floats before the request answers, so it shows even when the like fails.
		ProfileUI.heartLayout.addHeart(ProfileUI.pointX, ProfileUI.pointY);
		Api.get().likePicture(LIKE_FROM, 0, pic.id, 1, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse response) {
				// pic is the same object held in pictures, so this raises the shown count; each
				// successful swipe adds one.
				pic.likeCount++;
				notifyDataSetChanged();
			}

			@Override
			public void onError(ApiResponse response) {
				// Failures only show a toast, and the count stays as it was.
				Toast.makeText(context, response.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(context, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * The row's views, found once per inflated row, plus the picture last bound to it.
	 */
	private static class ViewHolder {
		WebImageView image;
		TextView description;
		TextView likeCount;
		ContactBase.Picture picture;
	}
}
