/*
 * Handles a routed message by doing nothing, so the message is neither shown nor confirmed.
 */
package com.bravovex.notification;

import android.content.Context;

import org.json.JSONObject;

public class CommonNotificationConsumer extends NotificationConsumer {

    @Override
    protected void consume(Context context, JSONObject message) {
        
    }
}
