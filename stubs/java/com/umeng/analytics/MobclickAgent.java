/* Stand-in for the Umeng analytics SDK (not served by any registry): the analytics service is not rebuilt, so nothing is recorded. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String event, String label) {
	}

	public static void onEventBegin(Context context, String event, String label) {
	}

	public static void onEventEnd(Context context, String event, String label) {
	}
}
