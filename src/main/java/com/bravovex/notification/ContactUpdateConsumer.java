/*
 * Applies contact field updates pushed from the server. The message carries a contact id and an
 * update string holding a JSON array of key/value pairs. Updates for another contact are written
 * to contact storage one by one and flag the contact list for refresh. Updates for the current
 * user only apply a permission change to the stored user, and the message is confirmed afterwards.
 */
package com.bravovex.notification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bravovex.event.ContactUpdate;
import com.bravovex.model.Contact;
import com.bravovex.model.Model;
import com.bravovex.model.Permission.Permission;
import com.bravovex.model.User;
import com.bravovex.ui.chat.ExpandableListTestActivity;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ContactUpdateConsumer extends NotificationConsumer {
    private static ConcurrentHashMap<String, User> userMap;

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if(pushMessage != null) {
            String updateStr = pushMessage.optString("update");
            if (!TextUtils.isEmpty(updateStr)) {
                
                int contactId = pushMessage.optInt("contactId");
                User user = User.current();
                try {
                    if (contactId != user.id) {
                        ContactUpdate[] updates = Model.gson().fromJson(updateStr, ContactUpdate[].class);
                        for (ContactUpdate update : updates) {
                            Contact.storage().update(contactId, update.key, update.value);
                            ExpandableListTestActivity.refresh=true;
                        }
                    } else {
                        ContactUpdate[] updates = Model.gson().fromJson(updateStr, ContactUpdate[].class);
                        if (updates != null) {
                            for (ContactUpdate update : updates) {
                                String value = update.value;
                                // Only the permission key is used here. Its value is itself JSON
                                // and is parsed into a Permission before the user is saved.
                                if ("permission".equals(update.key)) {
                                    Permission p = Model.gson().fromJson(value, Permission.class);
                                    user.permission = p;
                                    user.insert();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("",e.toString());
                }

                // Confirmation comes after the catch, so it runs even when parsing or storage
                // failed. An absent id reads as 0 and is skipped.
                confirmNotification(pushMessage.optInt("id"));
            }
        }
    }
}
