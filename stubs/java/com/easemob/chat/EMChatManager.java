/*
 * Stand-in for the EaseMob chat SDK (not served by any registry): the chat session and the
 * conversations of each user, kept in memory for the life of the process as the chat server would
 * keep them. A message sent to another user lands in that user's conversation too, so accounts
 * signed in one after the other see each other's messages.
 */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import android.text.TextUtils;

import com.easemob.EMCallBack;

public class EMChatManager {

	/** Error code given to login when the user name or password is empty. */
	public static final int ERROR_INVALID_CREDENTIALS = 202;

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
	 * Sends a message of the signed-in user: it joins the conversation with its receiver, and a
	 * received, unread copy joins the receiver's conversation with the sender.
	 */
	public void sendMessage(EMMessage msg, EMCallBack callback) {
		getConversation(msg.getTo()).addMessage(msg);
		conversation(table(msg.getTo()), msg.getFrom()).addMessage(msg.receivedCopy());
		if (callback != null) {
			callback.onSuccess();
		}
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

	/** The stand-in posts no chat notifications, so a resumed chat screen has none to clear. */
	public void activityResumed() {
	}
}
