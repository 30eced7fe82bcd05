/*
 * Feeds a grid of picture thumbnails followed by one add-picture cell, so the count is the list
 * size plus one and the cell whose index equals the size is the add cell. Callers append with
 * addPictures, put a new picture first with addPicture and drop one with remove, and each of these
 * refreshes the grid. reset swaps in an empty list without refreshing. Each thumbnail cell has a
 * RelativeLayout in which renderImages places one ImageView, sized from the screen width and
 * loaded at that size.
 */
package com.bravovex.ui.setting;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.model.ContactBase;
import com.bravovex.ui.base.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class PicturesGridViewAdapter extends BaseAdapter {
	private LayoutInflater inflator;
	private Context context;
	public ContactBase.Picture[] picture;
	public List<ContactBase.Picture> pictures;

	ImageLoader imageLoader;
	public static final String TAG = "PicturesGridViewAdapter";

	public PicturesGridViewAdapter(Context context) {
		inflator = LayoutInflater.from(context);
		pictures = new ArrayList<ContactBase.Picture>();
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list still yields one cell, the add-picture cell.
		return pictures != null ? pictures.size() + 1 : 1;
	}

	/**
	 * Does not call notifyDataSetChanged, so the grid keeps showing old cells until a later change
	 * notifies it.
	 */
	public void reset() {
		pictures = new ArrayList<ContactBase.Picture>();
	}

	/**
	 * Grid positions below the list size equal list indexes, because the add cell comes last.
	 */
	public void remove(int i) {
		pictures.remove(i);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return pictures != null ? pictures.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 marks the add cell and type 1 a picture cell, so the grid never hands a picture
		// layout to the add cell for recycling, or the reverse.
		return position == pictures.size() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void addPictures(ContactBase.Picture[] pics) {
		for (ContactBase.Picture p : pics) {
			this.pictures.add(p);
		}
		this.notifyDataSetChanged();
	}

	public void addPictures(List<ContactBase.Picture> pics) {
		for (ContactBase.Picture p : pics) {
			this.pictures.add(p);
		}
		this.notifyDataSetChanged();
	}

	public void addPicture(ContactBase.Picture pic) {
		// Both branches put the picture at index 0, so a new picture always shows first.
		if (pictures.size() > 0) {
			this.pictures.add(0, pic);
		} else {
			this.pictures.add(pic);
		}
		this.notifyDataSetChanged();
	}

	class ViewHolder {
		SmartImageView imageView;
		RelativeLayout imageLayout;
		TextView like;
		String imageUrl;
		int pictureId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The add cell is one cached view, returned every time without using convertView.
		if (position == pictures.size()) {
			return getHeaderView();
		}
		
		int p = position;

		if (position > pictures.size()) {
			p = position - pictures.size();
		}
		ContactBase.Picture pic = pictures.get(p);

		ViewHolder holder;
		// Inflates and tags a new cell only when there is no recycled view; otherwise the holder
		// saved in the tag is reused.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.pictures_gridview_item, null);
			holder = new ViewHolder();
			holder.imageView = (SmartImageView) convertView.findViewById(R.id.image);
			holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.image_layout);
			holder.like = (TextView) convertView.findViewById(R.id.like);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (pic != null && pic.url != null)
			renderImages(holder.imageLayout, pic);

		// Recycled cells keep their old visibility, so the like label is explicitly hidden when
		// there are no likes.
		if (pic != null && pic.likeCount > 0) {
			holder.like.setVisibility(View.VISIBLE);
			holder.like.setText(pic.likeCount + context.getResources().getString(R.string.like_count));
		} else {
			holder.like.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void renderImages(RelativeLayout imageLayout, ContactBase.Picture pic) {
		int screenWidth = ScreenUtil.getScreenWidthInDp(context);
		int screenPadding = 90;
		int imageMargin = 15;
		int imageCount = 3;
		// Works in dp. On a 360 dp screen it gives (360 - 90) / 3 - 15 = 75, and the view is then
		// 75 wide by 75 * 4 / 3 = 100 tall.
		int width = (screenWidth - screenPadding) / imageCount - imageMargin;

		Log.d(TAG, ",Images count: " + pic + ", layout child count:" + imageLayout.getChildCount());
		// Runs exactly once, so each cell holds a single ImageView.
		for (int i = 0; i < 1; i++) {
			ImageView imageView;
			// A recycled layout already holds its ImageView. Reusing it and clearing its drawable
			// stops views from piling up and stops the previous picture from showing while the new
			// one loads.
			if (imageLayout.getChildCount() > i) {
				imageView = (ImageView) imageLayout.getChildAt(i);
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView = new ImageView(context);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width * 4 / 3);
				layoutParams.rightMargin = imageMargin;
				imageLayout.addView(imageView, layoutParams);
			}
			imageView.setImageResource(android.R.color.transparent);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUtil.loader(context).displayImage(ImageUtil.dimension(pic.url, width), imageView, getImageDisplayOptions());
			Log.d(TAG, "display  a large image with url" + pic.url);

		}
	}

	private DisplayImageOptions displayImageOptions;

	/**
	 * Built once. It caches on disk but not in memory and has no fade, which suits many small grid
	 * thumbnails.
	 */
	public DisplayImageOptions getImageDisplayOptions() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		}
		return displayImageOptions;
	}

	private View headerView;

	private View getHeaderView() {
		if (headerView == null) {
			headerView = inflator.inflate(R.layout.view_add_picture, null);
		}
		return headerView;
	}
}
