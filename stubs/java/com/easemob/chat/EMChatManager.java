/*
 * Stand-in for the EaseMob chat SDK (not served by any registry): the chat session and the
 * conversations of each user, kept in memory for the life of the process as the chat server would
 * keep them. A message sent to another user lands in that user's conversation too, so accounts
 * signed in one after the other see each other's messages; one that reaches the signed-in user
 * shows the SDK's new-message notification.
 */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.easemob.EMCallBack;

public class EMChatManager {

	/** Error code given to login when the user name or password is empty. */
	public static final int ERROR_INVALID_CREDENTIALS = 202;

	/** Id of the SDK's new-message notification. */
	static final int NOTIFY_ID = 341;

	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions chatOptions = new EMChatOptions();
	/** Each user's conversations, keyed by the other party's user name. */
	private final Map<String, Hashtable<String, EMConversation>> tables = new HashMap<String, Hashtable<String, EMConversation>>();
	/** The signed-in user's table; an empty one while nobody is signed in. */
	private volatile Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private String currentUser;

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Succeeds with any non-empty user name and password; calls back on the calling thread. */
	public void login(String userName, String password, EMCallBack callback) {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			callback.onError(ERROR_INVALID_CREDENTIALS, "invalid user name or password");
			return;
		}
		synchronized (this) {
			currentUser = userName;
			conversations = table(userName);
		}
		callback.onSuccess();
	}

	/** Ends the session; the user's conversations stay for the next sign-in. */
	public synchronized void logout() {
		currentUser = null;
		conversations = new Hashtable<String, EMConversation>();
	}

	public void logout(EMCallBack callback) {
		logout();
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/** The live table; callers iterating it hold its monitor. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** The conversation with that user, created empty when there is none yet. */
	public EMConversation getConversation(String username) {
		return conversation(conversations, username);
	}

	private Hashtable<String, EMConversation> table(String user) {
		synchronized (tables) {
			Hashtable<String, EMConversation> table = tables.get(user);
			if (table == null) {
				table = new Hashtable<String, EMConversation>();
				tables.put(user, table);
			}
			return table;
		}
	}

	private static EMConversation conversation(Hashtable<String, EMConversation> table, String username) {
		synchronized (table) {
			EMConversation conversation = table.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				table.put(username, conversation);
			}
			return conversation;
		}
	}

	/**
	 * Sends a message: it joins the sender's conversation with its receiver, and a received,
	 * unread copy joins the receiver's conversation with the sender. When the receiver is the
	 * signed-in user (a message from another device), the new-message notification shows it.
	 */
	public void sendMessage(EMMessage msg, EMCallBack callback) {
		conversation(msg.getFrom() == null ? conversations : table(msg.getFrom()), msg.getTo()).addMessage(msg);
		EMMessage received = msg.receivedCopy();
		conversation(table(msg.getTo()), msg.getFrom()).addMessage(received);
		if (msg.getTo() != null && msg.getTo().equals(getCurrentUser())) {
			notifyNewMessage(received);
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * The SDK's new-message notification: ticker, text, title and icon from the app's
	 * OnMessageNotifyListener (the app's name and icon where it gives none); a tap opens the app.
	 */
	private void notifyNewMessage(EMMessage msg) {
		Context context = EMChat.getInstance().appContext;
		OnMessageNotifyListener texts = chatOptions.getNotifyListener();
		if (context == null || texts == null) {
			return;
		}
		int users = 0;
		int messages = 0;
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				if (conversation.getUnreadMsgCount() > 0) {
					users++;
					messages += conversation.getUnreadMsgCount();
				}
			}
		}
		String title = texts.onSetNotificationTitle(msg);
		int icon = texts.onSetSmallIcon(msg);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setTicker(texts.onNewMessageNotify(msg))
				.setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(texts.onLatestMessageNotify(msg, users, messages))
				.setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, launch, 0))
				.setAutoCancel(true)
				.build();
		if (chatOptions.getNoticedBySound()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (chatOptions.getNoticedByVibrate()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
	}

	/** Conversations live only in memory, so the table is always fully loaded. */
	public void loadAllConversations() {
	}

	public void loadAllConversations(EMCallBack callback) {
		loadAllConversations();
		callback.onSuccess();
	}

	/** Removes the conversation from the table, dropping its messages when deleteMessages is set. */
	public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
		EMConversation conversation = conversations.remove(username);
		if (conversation == null) {
			return false;
		}
		if (deleteMessages) {
			conversation.clear();
		}
		return true;
	}

	/** Drops the messages of a conversation still in the table. */
	public boolean clearConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			return false;
		}
		conversation.clear();
		return true;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				count += conversation.getUnreadMsgCount();
			}
		}
		return count;
	}

	/**
	 * Stores a message in the conversation with the other party: the receiver of a sent message,
	 * the sender of a received one. The store is memory only, so the message always joins it.
	 */
	public void importMessage(EMMessage msg, boolean addToConversation) {
		String other = msg.direct == EMMessage.Direct.SEND ? msg.getTo() : msg.getFrom();
		getConversation(other).addMessage(msg);
	}

	public void markAllConversationsAsRead() {
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				conversation.resetUnreadMsgCount();
			}
		}
	}

	/** A chat screen came to the front: the new-message notification is cleared. */
	public void activityResumed() {
		Context context = EMChat.getInstance().appContext;
		if (context != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
		}
	}
}
