/*
 * For a logged-in user and a positive "num", stores the new photo count in preferences and posts a
 * NewPhotoWallNotification event. It shows a notification only when a description is present, then
 * confirms the push. A zero or missing num leaves the push unconfirmed.
 */
package com.bravovex.notification;

import android.content.Context;

import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.NewPhotoWallNotification;
import com.bravovex.model.User;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class PictureFeedNotificationConsumer extends NotificationConsumer {

	@Override
	protected void consume(Context context, final JSONObject message) {
		if (!User.isLoggedIn()) {
			return;
		}
		int num = message.optInt("num", 0);
		if (num > 0) {
			String title = message.optString("title");
			String desc = message.optString("description");
			int id = message.optInt("id");

			Preference.setPhotoNotificationNum(num);
			EventBus.getDefault().post(new NewPhotoWallNotification(num));

			if (StringUtil.isNotEmpty(desc)) {
				sendNotification(context, title, desc, 8, null);
			}
			confirmNotification(id);
		}
	}

}
