/*
 * While a user is logged in, saves a forum notice count and posts it on the event bus. It then
 * shows a notification whose title includes the count and confirms the message.
 */
package com.bravovex.notification;

import android.content.Context;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.event.NewForumNotification;
import com.bravovex.model.User;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class ForumNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if(User.current() != null){
            int num = pushMessage.optInt("num", 0);
            // A count of 0 or a missing count drops the message without confirming it.
            if(num > 0){
                int messageId = pushMessage.optInt("id", 0);
                String desc = pushMessage.optString("description", "");
        
                Preference.setForumNotificationNum(num);
                EventBus.getDefault().post(new NewForumNotification(num));
        
                String title = context.getString(R.string.forum_notification_with_num);
                // Action 4 doubles as the notification id, so a newer forum notice replaces the
                // older one.
                sendNotification(context, String.format(title, num), desc,
                        4, null);
        
                confirmNotification(messageId);
            }
        }
    }
}
