/*
 * Stands in for a forum image until the user taps it, then downloads the image and puts it in its
 * own place in the parent. A tap calls loadImage, which shows the progress bar and starts a
 * WebImageView2 on a sized URL. When a bitmap arrives, layoutImage inserts that image view at the
 * placeholder's index and removes the placeholder. If no bitmap arrives, the tap icon comes back
 * and the click listener stays set, so another tap retries.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.ForumImage;
import com.bravovex.ui.base.image.SmartImageTask;
import com.bravovex.ui.base.image.WebImageView2;

public class ForumImagePlaceholder extends RelativeLayout implements
		View.OnClickListener {
	private TextView statusTextView;
	private ImageView imageClick;
	private ProgressBar progressBar;
	private ForumImage image;
	/**
	 * Set while a download is running so repeated taps start no second request.
	 */
	private boolean loading = false;

	public ForumImagePlaceholder(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_forum_image_placeholder, this, true);
		setClickable(true);
		setOnClickListener(this);
		statusTextView = (TextView) this.findViewById(R.id.status_text);
		imageClick = (ImageView) this.findViewById(R.id.image_click);
		progressBar = (ProgressBar) this.findViewById(R.id.loading_progress);
	}
	
	public void setForumImage(ForumImage image) {
		this.image = image;
	}
	
	public void loadImage() {
		// setForumImage must have been called first, since image.url and image.width are read
		// here.
		if (!loading) {
			loading = true;
			final WebImageView2 imageView = new WebImageView2(getContext());
			
			progressBar.setVisibility(View.VISIBLE);
			imageClick.setVisibility(View.INVISIBLE);
			statusTextView.setVisibility(View.GONE);
			imageView.setImageUrl(ImageUtil.dimension(image.url, image.width), new SmartImageTask.OnCompleteListener() {
				
				@Override
				public void onComplete(Bitmap bitmap) {
					if (bitmap != null) {
						setOnClickListener(null);
						statusTextView.setVisibility(View.VISIBLE);
						imageClick.setVisibility(View.GONE);
						statusTextView.setText(R.string.load_failure);
						layoutImage(imageView);
						image.loaded = true;
					} else {
						imageClick.setVisibility(View.VISIBLE);
					}
				
					loading = false;
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void layoutImage(ImageView imageView) {
		ViewGroup parent = (ViewGroup)this.getParent();
		// The cast needs a LinearLayout parent, otherwise it throws ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.getLayoutParams();

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// The width is capped at the parent's width and the height is scaled to keep the aspect
		// ratio: a 1000x500 image in a 720 px parent becomes 720x360.
		int width = Math.min(((ViewGroup)this.getParent()).getWidth(), image.width);
		int height =  image.height * width / image.width;
		params.height = height;
		params.width = width;
		params.bottomMargin = 16;
		params.leftMargin = 0;
		params.rightMargin = 0;
		// The image goes in at the placeholder's index, so it takes the same slot among its
		// siblings.
		parent.addView(imageView, parent.indexOfChild(this), params);
		parent.removeView(this);
	}

	@Override
	public void onClick(View arg0) {
		if (!loading) {
			loadImage();
		}
	}
}
