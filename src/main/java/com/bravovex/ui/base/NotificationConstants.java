package com.bravovex.ui.base;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Names shared by the notification code and the screens.
 */
public class NotificationConstants {

	/**
	 * Broadcast sent after the user has been logged out; open screens finish on it.
	 */
	public static final String ACTION_USER_LOGOUT = "com.bravovex.action.USER_LOGOUT";

	/**
	 * Removes every notification the app is showing.
	 */
	public static void clearAll(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
