/*
 * Sends analytics events through MobclickAgent, with the current user's id as the event value and
 * a gender suffix on the event name. All three methods build the name the same way, and none of
 * them sends anything when User.current() returns null.
 */
package com.bravovex.base.statistics;

import android.content.Context;

import com.bravovex.model.User;
import com.umeng.analytics.MobclickAgent;

public class CommonStatistics {
	 
	public static void onEventStart(Context context, String event) {
		User user = User.current();
		// A gender of 0 leaves the name unchanged, 2 appends "_girl" and any other nonzero value
		// appends "_boy". For example, "pair_like_byclick" becomes "pair_like_byclick_girl".
		if (user != null && user.gender != 0) {
			if (user.gender != 2) {
				event += "_boy";
			} else {
				event += "_girl";
			}
		}
		if (user != null) {
			String userId = String.valueOf(user.id);
			MobclickAgent.onEventBegin(context, event, userId);
		}
	}
	
	public static void onEventEnd(Context context, String event) {
		User user = User.current();
		if (user != null && user.gender != 0) {
			if (user.gender != 2) {
				event += "_boy";
			} else {
				event += "_girl";
			}
		}
		if (user != null) {
			String userId = String.valueOf(user.id);
			MobclickAgent.onEventEnd(context, event, userId);
		}
	}
	
	public static void onEvent(Context context, String event) {
		User user = User.current();
		if (user != null && user.gender != 0) {
			if (user.gender != 2) {
				event += "_boy";
			} else {
				event += "_girl";
			}
		}
		if (user != null) {
			String userId = String.valueOf(user.id);
			MobclickAgent.onEvent(context, event, userId);
		}
	}
	
	
}
