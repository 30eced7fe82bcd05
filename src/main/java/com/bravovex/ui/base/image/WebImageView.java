package com.bravovex.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view for web pictures: avatars, picture walls and cards.
 */
public class WebImageView extends SmartImageView {

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
