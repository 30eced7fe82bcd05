/*
 * Logs the current user out when the server pushes a forced logout, after confirming the message.
 */
package com.bravovex.notification;

import android.content.Context;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.model.User;

import org.json.JSONObject;

public class ForceLogoutNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        User u = User.current();
        if (u != null) {
            // A missing time reads as 0. Unless its time is later than the login time, the message
            // is dropped and stays unconfirmed.
            int pushTime = pushMessage.optInt("time", 0);
            // only messages sent after the current login apply
            if (pushTime > u.loginTime) {
                int notificationId = pushMessage.optInt("id");
                String desc = pushMessage.optString("description");
                
                confirmNotification(notificationId);
                BravoVexApplication.instance().forceLogout(desc);
            }
        }
    }
}
