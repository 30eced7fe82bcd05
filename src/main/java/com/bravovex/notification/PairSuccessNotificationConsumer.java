/*
 * For a logged-in user, parses the "dialogs" JSON into talks and stores each one not already
 * present, together with its contact and a system message. It then posts a PairSuccess event
 * listing the new talks and may show one notification pointing at the first of them. The push is
 * confirmed by its "id" unless parsing failed or a talk or contact insert reported failure.
 */
package com.bravovex.notification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bravovex.R;
import com.bravovex.event.PairSuccess;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PairSuccessNotificationConsumer extends NotificationConsumer {
	/**
	 * Holds the first new talk's id as text only while the notification is built, and is reset to
	 * null right after.
	 */
	private String tag;

	@Override
	protected void consume(Context context, JSONObject message) {
		if (!User.isLoggedIn()) {
			return;
		}
		boolean ret = true;
		try {
			String dialogsJSON = message.getString("dialogs");
			Talk[] talks = Model.gson().fromJson(dialogsJSON, Talk[].class);
			List<Talk> list = new ArrayList<Talk>();
			if (talks != null && talks.length > 0) {
				for (int i = 0; i < talks.length; i++) {
					Talk t = talks[i];
					Contact contact = t.getContact();
					if (contact != null) {
						t.toId = contact.getId();
						if(User.isFemale()){
							t.lastContent = context.getString(R.string.pair_success_and_talk_female);
						}else{
							t.lastContent = context.getString(R.string.pair_success_and_talk);
						}
						// Each talk gets one unread item; times are seconds since the epoch cast
						// to int, and lastActive copies lastTime.
						t.unreadCount = 1;
						t.lastTime = (int) (System.currentTimeMillis() / 1000);
						t.lastActive = t.lastTime;
						t.countIn = true;
						// Only talks not already stored are inserted and reported. An existing
						// talk is skipped, and the fields set above are not saved for it.
						if (!t.exist()) {
							ret &= t.insert();
							Contact tContact = t.getContact();
							if (tContact != null) {
								ret &= tContact.insert();
							}
							Message m = new Message();
							m.svrId = 0;
							if(User.isFemale()){
								m.content = context.getString(R.string.pair_success_and_talk_female);
							}else{
								m.content = context.getString(R.string.pair_success_and_talk);
							}
							m.time = t.lastTime;
							m.type = Message.MessageType.SYSTEM.ordinal();
							m.dialogId = t.id;
							m.insert();
							
							list.add(t);
						}
					}
				}
				
				if (list.size() > 0) {
					EventBus.getDefault().post(new PairSuccess(list));
					
					if (shouldBuildNotification()) {
						sendNotication(context, list);
						tag = null;
					}
				
					
				}
			}

		} catch (JSONException e) {
			// A parse failure leaves ret false, so the push is not confirmed.
			ret = false;
			Log.e(TAG, e.toString());
		} catch (JsonSyntaxException e) {
			ret = false;
			Log.e(TAG, e.toString());
		}
		if (ret) {
			int id = message.optInt("id");
			confirmNotification(id);
		}
	}

	private void sendNotication(Context context, List<Talk> list) {
		String title = context.getString(R.string.pair_success);
		Bundle bundle = new Bundle();
		bundle.putInt("action", 2);
		// The list is never empty here, because the caller checks its size, so only the first new
		// talk is named in the bundle.
		int talkId = list.get(0).id;
		bundle.putInt("dialogId", talkId);
		
		tag = String.valueOf(talkId);

		new Random();
		super.sendNotification(context, title, "匹配成功", 11, bundle);

	}

}
