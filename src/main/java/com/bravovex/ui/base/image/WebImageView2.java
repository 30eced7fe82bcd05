package com.bravovex.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A web image view for large pictures, which are kept in the memory cache only when asked with
 * setUsingMemoryCache(true). The disk cache is always used.
 */
public class WebImageView2 extends SmartImageView {

	public WebImageView2(Context context) {
		super(context);
		usingMemoryCache = false;
	}

	public WebImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		usingMemoryCache = false;
	}

	/** Applies to the loads started after this call. */
	public void setUsingMemoryCache(boolean usingMemoryCache) {
		this.usingMemoryCache = usingMemoryCache;
	}
}
