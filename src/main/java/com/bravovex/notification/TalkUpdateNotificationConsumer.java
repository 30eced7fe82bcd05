/*
 * For a logged-in user, stores the talks pushed under "dialogs", inserting each talk and, when
 * present, its contact, then confirms the push by its "id".
 */
package com.bravovex.notification;

import android.content.Context;
import android.util.Log;

import com.bravovex.model.Contact;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkUpdateNotificationConsumer extends NotificationConsumer{

	@Override
	protected void consume(Context context, JSONObject message) {
		if (!User.isLoggedIn()) {
			return;
		}
		// A parse error leaves ret true, so the message is still confirmed; only a failed insert
		// or an unexpected error prevents that.
		boolean ret = true;
		try {
			String str = message.getString("dialogs");
			Talk[] dialogs = Talk.gson().fromJson(str, Talk[].class);
			if(dialogs != null && dialogs.length > 0){
				for(Talk dialog : dialogs){
					// The &= keeps ret false once any insert fails, while the later talks are
					// still inserted, because the insert call is evaluated before the combine.
					ret &= dialog.insert ();
					Contact contact = dialog.getContact();
					if(contact != null){
						ret &= contact.insert ();
					}
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "Parse json error",e);
		} catch(JsonSyntaxException e) {
			Log.e(TAG, "gson error", e);
		} catch (Exception e) {
			Log.e(TAG, "Insert error", e);
			ret = false;
		}
		if(ret) {
			confirmNotification(message.optInt("id"));
		}
	}

}
