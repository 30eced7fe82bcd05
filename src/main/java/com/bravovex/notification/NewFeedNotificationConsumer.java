/*
 * While a user is logged in, records counts of new feed items by kind. Each positive count is
 * stored in preferences and copied into one NewFeed event, which is posted even when every count
 * is 0. A notification is shown only for non-silent messages with at least one positive count.
 */
package com.bravovex.notification;

import android.content.Context;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.NewFeed;
import com.bravovex.model.User;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class NewFeedNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if(User.isLoggedIn()){
            int newFeed = pushMessage.optInt("newFeed", 0);
            int forum = pushMessage.optInt("forum", 0);
            int biaobai = pushMessage.optInt("biaobai", 0);
            int pictureFeed = pushMessage.optInt("pictureFeed", 0);
    
            // Later checks overwrite the action, so the last positive kind wins: picture gives 9,
            // then forum or confession give 10, then new feed gives 13. Example: newFeed 3 and
            // forum 1 give action 10.
            int notificationAtion = 0;
    
            NewFeed newFeedEvent = new NewFeed();
            if (newFeed > 0) {
                Preference.setNewFeedNum(newFeed);
                newFeedEvent.newFeed = newFeed;
                notificationAtion = 13;
            }
            if (forum > 0) {
                Preference.setForumFeedUnread(true);
                newFeedEvent.forum = forum;
                notificationAtion = 10;
            }
    
            if (biaobai > 0) {
                Preference.setConfessionFeedUnread(true);
                newFeedEvent.biaobai = biaobai;
                notificationAtion = 10;
            }
    
            if (pictureFeed > 0) {
                Preference.setPhotoFeedUnread(true);
                newFeedEvent.pictureFeed = pictureFeed;
                notificationAtion = 9;
            }
    
            EventBus.getDefault().post(newFeedEvent);
    
            // Unlike the counts, silence defaults to 1, so a message without the field is silent.
            int silence = pushMessage.optInt("silence", 1);
    
            if (silence == 0 && notificationAtion > 0) {
                String title = pushMessage.optString("title");
                String desc = pushMessage.optString("description");
                if (StringUtil.isEmpty(title)) {
                    title = context.getString(R.string.app_name);
                }
                sendNotification(context, title, desc, notificationAtion, null);
            }
        }
    }
}
