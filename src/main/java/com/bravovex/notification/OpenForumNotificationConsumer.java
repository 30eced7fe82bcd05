/*
 * Shows a notification that carries a forum parsed from the message's forum field, so the opened
 * screen can receive it in a bundle.
 */
package com.bravovex.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravovex.model.Forum;
import com.bravovex.model.Model;

import org.json.JSONObject;

public class OpenForumNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if (pushMessage != null) {
            String forumJson = pushMessage.optString("forum");
            // A missing forum field reads as an empty string and drops the message.
            if (!TextUtils.isEmpty(forumJson)) {
                try {
                    Forum forum = Model.gson().fromJson(forumJson, Forum.class);
                    Bundle bundle = new Bundle();
                    // If the JSON parses to null, the notification is still shown, just without a
                    // forum in the bundle.
                    if (forum != null) {
                        bundle.putParcelable("forum", forum);
                    }

                    // Title and description go into the notification unchanged, and missing ones
                    // become empty strings.
                    String title = pushMessage.optString("title");
                    String desc = pushMessage.optString("description");
                    pushMessage.optInt("id");

                    // Action 5 is also the notification id. A parse error skips the notification
                    // and is logged.
                    sendNotification(context, title, desc,
                            5, bundle);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to show forum notification", e);
                }
            }
        }
    }

}
