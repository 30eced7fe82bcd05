package com.bravovex.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bravovex.common.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * An ImageView that loads its picture from a URL through the app's image loader, cached in
 * memory and on disk. A new URL replaces the pending load of the previous one.
 */
public class SmartImageView extends ImageView {

	protected boolean usingMemoryCache = true;

	private String cachePrefix;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Kept with the view; the cache itself is keyed by URL. */
	public void setCachePreifx(String cachePrefix) {
		this.cachePrefix = cachePrefix;
	}

	public void setImageUrl(String url) {
		setImageUrl(url, 0, null);
	}

	/** Shows fallbackResource when the URL is empty or the load fails. */
	public void setImageUrl(String url, int fallbackResource) {
		setImageUrl(url, fallbackResource, null);
	}

	/** completeListener gets the bitmap, or null when the load fails. */
	public void setImageUrl(String url,
			SmartImageTask.OnCompleteListener completeListener) {
		setImageUrl(url, 0, completeListener);
	}

	protected void setImageUrl(String url, int fallbackResource,
			SmartImageTask.OnCompleteListener completeListener) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(usingMemoryCache).cacheOnDisk(true)
				.considerExifParams(true);
		if (fallbackResource != 0) {
			builder.showImageForEmptyUri(fallbackResource).showImageOnFail(
					fallbackResource);
		}
		ImageUtil.loader(getContext()).displayImage(url, this, builder.build(),
				new SmartImageTask(completeListener));
	}
}
