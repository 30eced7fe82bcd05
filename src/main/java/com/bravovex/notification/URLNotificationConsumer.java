/*
 * Shows a notification that opens the pushed "url", then confirms the push. A missing url makes
 * getString throw, and the empty catch then skips both steps silently.
 */
package com.bravovex.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class URLNotificationConsumer extends NotificationConsumer {

	@Override
	protected void consume(Context context, final JSONObject message) {
		try {
			String url = message.getString("url");
			String title = message.optString("title");
			String desc = message.optString("description");
			int id = message.optInt("id");

			sendNotification(context, url, title, desc);
			confirmNotification(id);

		} catch (Exception e) {
		}		
	}
	
	/**
	 * An empty url shows nothing, yet consume still confirms the push afterwards.
	 */
	private void sendNotification(Context context, String url,String title, String desc) {
		if (!TextUtils.isEmpty(url)) {

			Bundle bundle = new Bundle();
			bundle.putInt("action", 3);
			bundle.putString("url", url);
			super.sendNotification(context, title, desc, 3, bundle);

		}
	}

}
