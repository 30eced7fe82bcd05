/*
 * When a user is signed in, converts "addUsers" into Pair objects and "deleteIds" into strings,
 * and posts both together in one UpdatePairQueue event.
 */
package com.bravovex.notification;

import android.content.Context;
import android.util.Log;

import com.bravovex.event.UpdatePairQueue;
import com.bravovex.model.Model;
import com.bravovex.model.Pair;
import com.bravovex.model.User;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePairQueueNotificationConsumer extends NotificationConsumer {
	
	@Override
	protected void consume(Context context, JSONObject message) {
		User current = User.current();
		if (current == null) {
			return;
		}
		
		try {
			// getString throws when "addUsers" is absent, so no event is posted and that message's
			// delete ids are dropped too.
			String add = message.getString("addUsers");
			UpdatePairQueue updatePairQueue = new UpdatePairQueue();
			if (add != null) {
				Pair[] pairs = Model.gson().fromJson(add, Pair[].class);
				if(pairs != null) {
					updatePairQueue.pairs = pairs;
				}
			}
			JSONArray deleteArray = message.optJSONArray("deleteIds");
			if(deleteArray != null) {
				final List<String> deleteIds = new ArrayList<String>();
				for (int i = 0; i < deleteArray.length(); i++) {
					String id = deleteArray.optString(i);
					deleteIds.add(id);
				}
				updatePairQueue.deleteIds = deleteIds;
			}
			
			EventBus.getDefault().post(updatePairQueue);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} 
		
		// Confirmation sits outside the try, so the push is confirmed whether or not the event was
		// posted.
		confirmNotification(message.optInt("id"));
	}

}
