/*
 * Sends one chat message through the Api and records its request handle by message id in a static
 * SparseArray that all instances share, so isSending and cancel work without a sender instance. On
 * success the message becomes SEND_SUCCESS, and the dialog's failure notification is cleared when
 * storage counts no failures in the last 24 hours. An API error marks the message failed and
 * appends a stored system message that holds the error text. An HTTP or network failure marks it
 * failed and posts a notification. onComplete removes the handle in each of these cases.
 */
package com.bravovex.ui.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.bravovex.R;
import com.bravovex.model.Message;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.notification.NotificationConsumer;
import com.bravovex.ui.LauncherUI;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class MessageSender {
    /**
     * The log tag reuses NotificationConsumer's simple name.
     */
    public static final String TAG = NotificationConsumer.class.getSimpleName();
    /**
     * Created by the first constructor call and keyed by message id; before any sender exists,
     * isSending returns false.
     */
    private static SparseArray<RequestHandle> handles;
    private Context context;
    private NotificationManager notificationManager;
    private MessageListAdapter messageListAdapter;
    private Notification n;

    public MessageSender(Context context, MessageListAdapter messageListAdapter) {
        this.context = context;
        if (handles == null) {
            handles = new SparseArray<RequestHandle>();
        }
        this.messageListAdapter = messageListAdapter;
    }

    public void send(int dialogId, final Message message) {
        Api api = Api.get();
        RequestHandle handle = api.sendMessage(dialogId, message, new ApiHandler() {
            @Override
            public void onSuccess(ApiResponse resp) {
                MessageSender.this.onSendSuccess(message);
            }

            @Override
            public void onError(ApiResponse resp) {
                MessageSender.this.onSendFailure(resp.getErrorMessage(), message);
                // A login redirect needs both a login-required error and a current user;
                // LauncherUI is started with justlogin, using the adapter's context.
                if (resp.needLogin() && User.current() != null) {
                    if (resp.needLogin()) {
                        Context context = messageListAdapter.getContext();
                        Intent intent = new Intent(context, LauncherUI.class);
                        intent.putExtra("justlogin", true);
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport failures use the Context overload, which posts a notification, while
                // API errors above use the overload that adds a system message.
                MessageSender.this.onSendFailure(context, message);
            }

            @Override
            public void onNetworkFailre() {
                MessageSender.this.onSendFailure(context, message);
            }

            @Override
            public void onComplete() {
                // Removing the handle here makes isSending false once the request finishes,
                // whatever the outcome.
                handles.remove(message.id);
            }
        });
        // The handle is recorded under the message id, so deleteMessage can cancel the request
        // through cancel.
        handles.put(message.id, handle);
    }

    protected void onSendSuccess(Message message) {
        message.updateStatus(Message.MessageStatus.SEND_SUCCESS);
        if (messageListAdapter != null) {
            messageListAdapter.notifyDataSetChanged();
        }

        // Tag dialogId and id 12 match what sendFailureNotification posts, so only this dialog's
        // failure notification is cleared.
        if (Message.storage().getFailedCountInLast24Hour(message.dialogId) == 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(String.valueOf(message.dialogId), 12);
        }
    }

    /**
     * The error becomes a SYSTEM message marked READ, timed in seconds and stored through insert
     * before being appended. addMessage doesn't notify the list, and unlike onSendSuccess this
     * path needs a non-null adapter.
     */
    protected void onSendFailure(String errorMsg, Message message) {
        message.updateStatus(Message.MessageStatus.SEND_FAILED);

        Message m = new Message();
        m.type = Message.MessageType.SYSTEM.ordinal();
        m.time = (int) (System.currentTimeMillis() / 1000);
        m.content = errorMsg;
        m.dialogId = message.dialogId;
        m.status = Message.MessageStatus.READ.ordinal();
        m.insert();

        messageListAdapter.addMessage(m);
    }

    /**
     * Builds a failure notification with the legacy constructor and a custom RemoteViews layout,
     * with sound, vibration, lights and auto-cancel.
     */
    private void sendFailureNotification(Context context, Message message) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = context.getString(R.string.message_send_failure);
        long when = System.currentTimeMillis();
        n = new Notification(icon, tickerText, when);

        notificationManager.cancel(12);

        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_LIGHTS;

        n.ledARGB = 0xFF00FF00;
        n.ledOffMS = 1000;
        n.ledOnMS = 300;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.view_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.text, tickerText);
        n.contentView = contentView;

        Intent intent;
        // A tap opens TalkUI when LauncherUI has already launched, and LauncherUI otherwise,
        // passing action 2 and the dialog id.
        if (LauncherUI.launched) {
            intent = new Intent(context, TalkUI.class);
        } else {
            intent = new Intent(context, LauncherUI.class);
        }
        intent.putExtra("action", 2);
        intent.putExtra("dialogId", message.dialogId);
        // Using the dialog id as the request code gives each dialog its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, message.dialogId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        n.contentIntent = contentIntent;
        // Posting with tag dialogId and id 12 keeps one failure notification per dialog and
        // replaces it on a repeated failure.
        notificationManager.notify(String.valueOf(message.dialogId), 12, n);
    }

    private void onSendFailure(Context context, Message message) {
        message.updateStatus(Message.MessageStatus.SEND_FAILED);
        sendFailureNotification(context, message);
        messageListAdapter.notifyDataSetChanged();
    }


    public static boolean isSending(int messageId) {
        // True only while a handle is recorded, that is from send until onComplete.
        return handles != null && handles.get(messageId) != null;
    }

    public static void cancel(Message message) {
        if (isSending(message.id)) {
            RequestHandle handle = handles.get(message.id);
            if (handle != null) {
                // Passing true also interrupts a request that is already running; messages that
                // aren't sending are left alone.
                handle.cancel(true);
            }
        }
    }
}
