/* Stand-in for the EaseMob chat SDK (not served by any registry): one chat message, kept in memory and parcelable. */
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

public class EMMessage implements Parcelable {

	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
	}

	public enum Direct {
		SEND, RECEIVE
	}

	Type type;
	public Direct direct;
	MessageBody body;
	String from;
	String to;
	long msgTime;
	String msgId;
	boolean unread;
	final Map<String, Object> attributes = new HashMap<String, Object>();

	EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
		this.msgId = UUID.randomUUID().toString();
		this.msgTime = System.currentTimeMillis();
	}

	/** A message sent by the logged-in user; from is that user. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage msg = new EMMessage(type, Direct.SEND);
		msg.from = EMChatManager.getInstance().getCurrentUser();
		return msg;
	}

	/** A received message, unread until its conversation is read; to is the logged-in user. */
	public static EMMessage createReceiveMessage(Type type) {
		EMMessage msg = new EMMessage(type, Direct.RECEIVE);
		msg.to = EMChatManager.getInstance().getCurrentUser();
		msg.unread = true;
		return msg;
	}

	public Type getType() {
		return type;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, Integer.valueOf(value));
	}

	public int getIntAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (!(value instanceof Integer)) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return ((Integer) value).intValue();
	}

	/** The attribute's value, or defaultValue when the message has no such int attribute. */
	public int getIntAttribute(String name, int defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
	}

	/** The copy of a sent message that its receiver gets: same id, body, time and attributes, unread. */
	EMMessage receivedCopy() {
		EMMessage msg = new EMMessage(type, Direct.RECEIVE);
		msg.body = body;
		msg.from = from;
		msg.to = to;
		msg.msgTime = msgTime;
		msg.msgId = msgId;
		msg.unread = true;
		msg.attributes.putAll(attributes);
		return msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(direct.name());
		out.writeString(from);
		out.writeString(to);
		out.writeLong(msgTime);
		out.writeString(msgId);
		out.writeInt(unread ? 1 : 0);
		// Only a text body survives the parcel here: any other body is written as null and comes
		// back as no body, while the SDK's own message bodies are parcelled whole.
		out.writeString(body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage() : null);
		out.writeMap(attributes);
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {

		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage msg = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
			msg.from = in.readString();
			msg.to = in.readString();
			msg.msgTime = in.readLong();
			msg.msgId = in.readString();
			msg.unread = in.readInt() == 1;
			String text = in.readString();
			if (text != null) {
				msg.body = new TextMessageBody(text);
			}
			in.readMap(msg.attributes, EMMessage.class.getClassLoader());
			return msg;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + " body:" + body + "}";
	}
}
