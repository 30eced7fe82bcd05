/*
 * Compares the installed app's versionCode with the one in the pushed "version" JSON. It shows a
 * notification only when the pushed code is higher, and it never confirms the push.
 */
package com.bravovex.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bravovex.model.Model;
import com.bravovex.model.UpdateInfo;

import org.json.JSONObject;

public class VersionUpdateNotificationConsumer extends NotificationConsumer {

	@Override
	protected void consume(Context context, JSONObject message) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo pinfo = manager.getPackageInfo(context.getPackageName(),
					0);
			// Unboxed again in the comparison below. For example, installed 40 and pushed 41
			// notifies, while pushed 40 does nothing.
			Integer versionCode = pinfo.versionCode;
		
			final String json = message.optString("version");
			if (json != null) {
				UpdateInfo info = Model.gson().fromJson(json, UpdateInfo.class);
				// Gson yields null for an empty "version" value
				if (info != null && info.getVersionCode() > versionCode) {
					String title = message.optString("title");
					String desc = message.optString("description");
					message.optInt("id");

					sendNotification(context, title, desc, 7, null);
				}
			}

		} catch (PackageManager.NameNotFoundException e) {

		}
	}

}
