package com.bravovex.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size helpers, read from the display metrics of the context's resources.
 */
public class ScreenUtil {

	public static int getScreenWidthInPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPx(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The screen width in dp, rounded down. */
	public static int getScreenWidthInDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density);
	}

	/** Converts a length in px to dp, rounded to the nearest. */
	public static int convertPixtoDip(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}
}
