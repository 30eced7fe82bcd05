/*
 * While a user is logged in, saves the new-fans count pushed by the server and posts it on the
 * event bus. Only non-silent messages also show a notification and get confirmed.
 */
package com.bravovex.notification;

import android.content.Context;

import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.AddFansWallNotification;
import com.bravovex.model.User;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class FanNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if(User.isLoggedIn()){
            String title = pushMessage.optString("title");
            String desc = pushMessage.optString("description");
            int notificationId = pushMessage.optInt("id");
            int newFanCount = pushMessage.optInt("newFanCount");
            int silence = pushMessage.optInt("silence");
            
            Preference.setFansNotificationNum(newFanCount);
            EventBus.getDefault().post(new AddFansWallNotification(newFanCount));
            
            // A missing silence field reads as 0 and counts as not silent. Silent messages still
            // update the count but are never confirmed.
            if (silence == 0) {
                if (StringUtil.isNotEmpty(desc)) {
                    // Action 14 is also the notification id, so each new fan notice replaces the
                    // previous one.
                    sendNotification(context, title, desc, 14, null);
                }
      
                confirmNotification(notificationId);
            }
        }
    }
}
