/* Stand-in for the EaseMob chat SDK (not served by any registry): the in-memory messages exchanged with one user. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String username) {
		this.username = username;
	}

	public String getUserName() {
		return username;
	}

	/** Group chats are not kept by this stand-in; every conversation is with one user. */
	public boolean isGroup() {
		return false;
	}

	/** The messages in time order, oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return messages;
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public synchronized void resetUnreadMsgCount() {
		for (EMMessage m : messages) {
			m.unread = false;
		}
		unreadMsgCount = 0;
	}

	/** Inserts after every message that is not newer, so equal times keep their arrival order. */
	public synchronized void addMessage(EMMessage msg) {
		int i = messages.size();
		while (i > 0 && messages.get(i - 1).getMsgTime() > msg.getMsgTime()) {
			i--;
		}
		messages.add(i, msg);
		if (msg.direct == EMMessage.Direct.RECEIVE && msg.unread) {
			unreadMsgCount++;
		}
	}

	/** Drops the message with that id; an unread one no longer counts. */
	public synchronized void removeMessage(String msgId) {
		for (int i = 0; i < messages.size(); i++) {
			EMMessage m = messages.get(i);
			if (m.getMsgId().equals(msgId)) {
				messages.remove(i);
				if (m.direct == EMMessage.Direct.RECEIVE && m.unread) {
					unreadMsgCount--;
				}
				return;
			}
		}
	}

	synchronized void clear() {
		messages.clear();
		unreadMsgCount = 0;
	}

	@Override
	public String toString() {
		return "conversation " + username + " messages:" + messages.size() + " unread:" + unreadMsgCount;
	}
}
