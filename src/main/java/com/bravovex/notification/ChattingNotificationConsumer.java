package com.bravovex.notification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bravovex.base.Preference;
import com.bravovex.event.NewMessage;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.ui.chat.TalkUI;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push type 3. Stores incoming chat messages, updates their talks, posts NewMessage and
 * may show a notification.
 */
public class ChattingNotificationConsumer extends NotificationConsumer {
    private String tag;

    @Override
    protected void consume(Context context, JSONObject pushMessage) {
        if (User.isLoggedIn()) {
            // Becomes false if any insert or talk save fails, or if parsing fails. The push is
            // confirmed to the server only while this stays true.
            boolean ret = true;
            try {
                String jsonString = pushMessage.getString("messages");
                if (jsonString != null) {
                    Message[] messages = Model.gson().fromJson(jsonString,
                            Message[].class);
                    List<Message> insertedMessages = new ArrayList<Message>();
                    if (messages != null && messages.length > 0) {

                        int activeDialogId = TalkUI.getActiveTalkId();
                        boolean shouldBuildNotification = false;
                        for (int i = 0; i < messages.length; i++) {
                            Message m = messages[i];
                            // The server id is kept in svrId before the local id is cleared.
                            m.svrId = m.id;
                            m.id = 0; // must set id to 0 for inserting.
                            // Messages that fail isValid() or for which exist() is true are
                            // skipped and do not affect ret.
                            if (m.isValid() && !m.exist()) {
                                m.type = Message.MessageType.OTHER.ordinal();
                                // Local receive time in seconds since the epoch.
                                m.time = (int) (System.currentTimeMillis() / 1000);
                                ret &= m.insert();
                                // Added even if insert() returned false.
                                insertedMessages.add(m);
                                Talk talk = Talk.get(m.dialogId);

                                if (talk != null) {
                                    // Messages for the talk currently open on screen add no unread
                                    // count and trigger no notification.
                                    if (m.dialogId > 0
                                            && m.dialogId != activeDialogId
                                            && talk != null) {
                                        // dialog have unread message
                                        talk.incrementUnread();
                                        shouldBuildNotification = true;
                                    }

                                    ret &= talk.saveLastInfo(m);
                                    // Messages whose talk is not stored locally are still inserted
                                    // and posted, but no talk is updated.
                                    talk.moveToFirst();
                                }

                            }
                        }

                        if (insertedMessages.size() > 0) {
                            // Posted whenever something was inserted, even when no notification is
                            // shown.
                            EventBus.getDefault().post(
                                    new NewMessage(insertedMessages));
                            if (shouldBuildNotification
                                    && Preference.getShouldSendNotification()) {
                                sendNotication(context, insertedMessages);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                ret = false;
            } catch (JsonSyntaxException e) {
                Log.e(TAG, e.toString());
                ret = false;
            }

            if (ret) {
                // When the user is not logged in, nothing is stored and nothing is confirmed.
                confirmNotification(pushMessage.optInt("id"));
            }
        }
    }

    private void sendNotication(Context context,
            List<Message> insertedMessages) {

        long time = System.currentTimeMillis();

        Bundle bundle = new Bundle();

        int unreadDialogCount = Talk.storage().getUnreadDialogCount();
        int unreadMessageCount = Talk.storage().getUnreadMessageCount();
        Message lastMessage = null;

        // The first inserted message stands in for the whole batch.
        lastMessage = insertedMessages.get(0);

        Talk dialog = Talk.storage().fetchById(lastMessage.dialogId);

        String contentText = "";
        String contentTitle = "";
        // With several unread dialogs, the text summarizes the counts and the title stays empty.
        // For example, 3 dialogs and 7 messages give "3个联系人发来7消息".
        if (unreadDialogCount > 1) {
            contentText = unreadDialogCount + "个联系人发来" + unreadMessageCount
                    + "消息";
            bundle.putInt("dialogId", dialog.id);
            super.sendNotification(context, contentTitle, contentText, 2, bundle);
        } else if (dialog != null) {
            Contact sender = Contact.storage().fetchById(dialog.toId);
            if (sender == null) {
                // No notification is shown when the sender is not a stored contact.
                return;
            }
            contentTitle = sender.name;
            // With more than one unread message, the text shows the count. Otherwise it describes
            // the format, falling back to the message content.
            if (unreadMessageCount > 1) {
                contentText = "发来" + unreadMessageCount + "条消息";
            } else {
                if (lastMessage.format == Message.MessageFormat.STICKER.ordinal()) {
                    contentText = "发来一个表情";
                } else if (lastMessage.format == Message.MessageFormat.IMAGE.ordinal()) {
                    contentText = "发来一张照片";
                } else if (lastMessage.format == Message.MessageFormat.VOICE.ordinal()) {
                    contentText = "发来一段语音";
                } else if (lastMessage.format == Message.MessageFormat.VIDEO.ordinal()) {
                    contentText = "发来一段视频";
                } else {
                    contentText = lastMessage.content;
                }
            }
            // Action 2 is also the notification id, so each chat notification replaces the
            // previous one.
            bundle.putInt("action", 2);
            bundle.putInt("dialogId", dialog.id);
            super.sendNotification(context, contentTitle, contentText,
                    2, bundle);
        }
    }

}
