package com.bravovex.event;

import com.bravovex.model.Message;

import java.util.List;

/**
 * Posted when a push brings chat messages; messages holds the ones just stored.
 */
public class NewMessage {
	public List<Message> messages;

	public NewMessage(List<Message> messages) {
		this.messages = messages;
	}
}
