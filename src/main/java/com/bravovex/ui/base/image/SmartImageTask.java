package com.bravovex.ui.base.image;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listens to one image load and hands its outcome to an OnCompleteListener: the bitmap, or null
 * when the load failed or the URL was empty. A load cancelled because the view was given another
 * URL reports nothing.
 */
public class SmartImageTask extends SimpleImageLoadingListener {

	public interface OnCompleteListener {
		void onComplete(Bitmap bitmap);
	}

	private final OnCompleteListener onCompleteListener;

	public SmartImageTask(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		complete(loadedImage);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		complete(null);
	}

	private void complete(Bitmap bitmap) {
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(bitmap);
		}
	}
}
