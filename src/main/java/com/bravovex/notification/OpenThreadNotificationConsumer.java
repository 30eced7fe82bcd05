/*
 * Turns a push carrying a positive "threadId" into a local notification whose bundle holds that id
 * under "id". A push without one shows nothing, and this consumer never confirms it.
 */
package com.bravovex.notification;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public class OpenThreadNotificationConsumer extends NotificationConsumer {
	
	@Override
	protected void consume(Context context, final JSONObject message) {
		int id = message.optInt("threadId");
		if(id > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			
			String title = message.optString("title");
			String desc = message.optString("description");
			message.optInt("id");
			
			sendNotification(context, title, desc, 6, bundle);
		}
	}

}
