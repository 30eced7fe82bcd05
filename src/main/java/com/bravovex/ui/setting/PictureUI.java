/*
 * Shows one profile picture at full screen width, with its time, like count and description, all
 * read from the "picture" and "position" intent extras. The delete action asks for confirmation in
 * a CustomDialog. On confirm, the same picture and position go back to the launching activity as a
 * RESULT_OK result and the screen closes, so the caller does the actual removal. The large image
 * is loaded through ImageUtil's loader, using display options that are built once and then reused.
 */
package com.bravovex.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.ContactBase;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class PictureUI extends CommonUI {
	private SmartImageView image;
	private ContactBase.Picture pic;
	private int screenWidth;
	private String imageUrl;
	private TextView delView;
	private int position;
	private TextView timeTv;
	private DisplayImageOptions displayImageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_ui);
		setTitle(R.string.photo);
		image = (SmartImageView) findViewById(R.id.image);
		timeTv = (TextView) findViewById(R.id.time);
		TextView likeCount = (TextView) findViewById(R.id.profile_like_count);
		TextView description = (TextView) findViewById(R.id.description_tv);

		Bundle bundle = getIntent().getExtras();
		pic = (ContactBase.Picture) bundle.getParcelable("picture");
		position = bundle.getInt("position");
		
		setActionBarMenu(R.drawable.btn_del);

		// Measures the screen width in pixels only while the field is still unset; the image view
		// is then made exactly that wide.
		if (screenWidth == 0) {
			screenWidth = ScreenUtil.getScreenWidthInPx(PictureUI.this);
		}
		int imageWidth = screenWidth;
		// Keeps the picture's aspect ratio. The multiplication runs before the integer division,
		// so rounding happens only once. For example, a 1080 px screen and a 600x800 picture give
		// a view 1080 * 800 / 600 = 1440 px tall.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth * pic.height / pic.width);
		image.setLayoutParams(layoutParams);
		// The raw pic.url is stored, not the resized URL, so a later pass with the same picture
		// skips a second download.
		if (imageUrl == null || !imageUrl.equals(pic.url)) {
			ImageUtil.loader(this).displayImage(ImageUtil.dimension(pic.url, 750), image, getImageDisplayOptionsForLargeImage());
			imageUrl = pic.url;
			image.setImageUrl(pic.url);
		}

		// A zero time or like count, or a null description, leaves that view with its layout text.
		if (pic.time != 0)
			timeTv.setText(TimeUtil.formatForumTime(pic.time));
		if (pic.likeCount != 0)
			likeCount.setText(pic.likeCount + "");
		if (pic.description != null)
			description.setText(pic.description);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The action_more item starts deletion with the position this screen was opened with.
		case R.id.action_more:
			delPicture(position);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void delPicture(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.delete_this_picture);

		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// delete picture
				Intent intent = new Intent();
				// The cast needs Picture to be Parcelable; it is read back the same way with
				// getParcelable above.
				intent.putExtra("picture", (Parcelable) pic);
				intent.putExtra("position", position);
				PictureUI.this.setResult(RESULT_OK, intent);
				PictureUI.this.finish();
			}
		});

		builder.setNegativeButton(R.string.give_up, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Created on first call and kept in the field. It caches in memory and on disk, downsamples by
	 * powers of two and fades the bitmap in over 1500 ms.
	 */
	public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new FadeInBitmapDisplayer(1500)).build();
		}
		return displayImageOptions;
	}
}
