/* Stand-in for the EaseMob chat SDK (not served by any registry): chat session and the in-memory conversations of the process. */
package com.easemob.chat;

import java.util.Hashtable;

import android.text.TextUtils;

import com.easemob.EMCallBack;

public class EMChatManager {

	/** Error code given to login when the user name or password is empty. */
	public static final int ERROR_INVALID_CREDENTIALS = 202;

	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions chatOptions = new EMChatOptions();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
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
			if (!userName.equals(currentUser)) {
				conversations.clear();
			}
			currentUser = userName;
		}
		callback.onSuccess();
	}

	/** Ends the session and forgets its conversations. */
	public synchronized void logout() {
		currentUser = null;
		conversations.clear();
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
		synchronized (conversations) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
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
