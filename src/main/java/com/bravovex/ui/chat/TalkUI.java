package com.bravovex.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bravovex.R;
import com.bravovex.event.NewMessage;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Talk;
import com.bravovex.storage.MessageStorage;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.TopLoadMoreListView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one-to-one talk screen. It is opened with "emName" (ChatUI.openDialog, the chat list),
 * with "id", the contact's user id (ContactUI), or with "action" 2 and "dialogId", the talk id
 * (MessageSender's failure notification). The talk's history is the chat conversation with the
 * contact's emName (as MessageHistoryService moves it there) plus the talk's messages still stored
 * locally: those being sent, failed or from the system, and those the push consumer stores. It
 * loads older pages when pulled at the top and sends text and emoji through MessageSender; a
 * message the server has taken moves into the conversation, which hands it to the contact.
 */
public class TalkUI extends CommonUI implements TopLoadMoreListView.OnLoadMoreListener {
	private static final int PAGE_SIZE = 20;
	/** Position of the delete key in the emoji grid (ExpressionAdapter draws it there). */
	private static final int DELETE_KEY = 8;
	/** The attribute that carries a chat message's Message.MessageFormat. */
	private static final String FORMAT = "format";
	private static int activeTalkId = 0;

	private Talk talk;
	private String emName;
	private EMConversation conversation;
	/** The history as loaded, oldest first; the list shows what follows its first older ones. */
	private List<Message> history;
	private int older;
	private List<Message> messages;
	/** The chat message behind each shown message that lives in the conversation. */
	private final Map<Message, EMMessage> chatMessages = new IdentityHashMap<Message, EMMessage>();
	private MessageListView messageListView;
	private MessageListAdapter adapter;
	private MessageSender sender;
	private EditText editText;
	private LinearLayout faceContainer;

	/**
	 * The id of the talk on screen, 0 when none is; its messages raise no unread count or
	 * notification.
	 */
	public static int getActiveTalkId() {
		return activeTalkId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		talk = findTalk(getIntent());
		if (talk == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_talk);
		setTitle(talk.getName());
		Contact contact = talk.getContact();
		emName = contact != null ? contact.getEmName() : talk.getEmName();
		conversation = EMChatManager.getInstance().getConversation(emName);

		messageListView = (MessageListView) findViewById(R.id.message_listview);
		adapter = new MessageListAdapter(this, talk) {
			@Override
			protected void resendMessage(Message message) {
				message.updateStatus(Message.MessageStatus.SENDING);
				sender.send(message.dialogId, message);
				notifyDataSetChanged();
			}

			@Override
			protected void deleteMessage(Message m) {
				super.deleteMessage(m);
				EMMessage chatMessage = chatMessages.remove(m);
				if (chatMessage != null) {
					conversation.removeMessage(chatMessage.getMsgId());
				}
			}
		};
		sender = new MessageSender(this, adapter) {
			@Override
			protected void onSendSuccess(Message message) {
				super.onSendSuccess(message);
				moveToConversation(message);
			}
		};
		history = loadHistory();
		older = Math.max(0, history.size() - PAGE_SIZE);
		messages = new ArrayList<Message>(history.subList(older, history.size()));
		adapter.setMessageList(messages);
		messageListView.setAdapter(adapter);
		messageListView.setPullEnabled(older > 0);
		messageListView.setOnLoadMoreListener(this);
		messageListView.scrollToBottom();

		editText = (EditText) findViewById(R.id.content_edit);
		faceContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faceContainer.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.iv_emoticons_normal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (faceContainer.getVisibility() == View.VISIBLE) {
					faceContainer.setVisibility(View.GONE);
					showKeyboard(editText);
				} else {
					hideKeyboard(editText);
					faceContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});

		List<String> emojis = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
				R.array.emojis_list)));
		emojis.add(DELETE_KEY, "");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this,
				R.layout.row_expression, emojis);
		expressionAdapter.addEmojisList(emojis);
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(expressionAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == DELETE_KEY) {
					// A key event deletes a whole emoji, even one made of several chars.
					editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				} else {
					int start = Math.max(editText.getSelectionStart(), 0);
					editText.getText().insert(start, expressionAdapter.getItem(position));
				}
			}
		});

		EventBus.getDefault().register(this);
	}

	/**
	 * The three ways in give an emName, a contact's user id or a talk id. The cached talk of that
	 * id is preferred, so unread counts and send status reach the talk list too.
	 */
	private Talk findTalk(Intent intent) {
		Talk t = null;
		if (intent.getStringExtra("emName") != null) {
			t = Talk.fetchByEmName(intent.getStringExtra("emName"));
		} else if (intent.hasExtra("id")) {
			t = Talk.fetchByToId(intent.getIntExtra("id", 0));
		} else if (intent.getIntExtra("action", 0) == 2) {
			t = Talk.storage().fetchById(intent.getIntExtra("dialogId", 0));
		}
		if (t != null && Talk.get(t.id) != null) {
			t = Talk.get(t.id);
		}
		return t;
	}

	/**
	 * The conversation's messages and the talk's stored ones, in time order; equal times keep the
	 * conversation's first.
	 */
	private List<Message> loadHistory() {
		List<Message> all = new ArrayList<Message>();
		for (EMMessage chatMessage : new ArrayList<EMMessage>(conversation.getAllMessages())) {
			Message m = new Message();
			boolean self = chatMessage.direct == EMMessage.Direct.SEND;
			m.type = (self ? Message.MessageType.SELF : Message.MessageType.OTHER).ordinal();
			m.status = (self ? Message.MessageStatus.SEND_SUCCESS : Message.MessageStatus.READ).ordinal();
			m.format = chatMessage.getIntAttribute(FORMAT, Message.MessageFormat.TEXT.ordinal());
			m.content = chatMessage.getBody() instanceof TextMessageBody
					? ((TextMessageBody) chatMessage.getBody()).getMessage() : "";
			m.time = (int) (chatMessage.getMsgTime() / 1000);
			m.dialogId = talk.id;
			chatMessages.put(m, chatMessage);
			all.add(m);
		}
		all.addAll(MessageStorage.query(talk.id));
		Collections.sort(all, new Comparator<Message>() {
			@Override
			public int compare(Message m1, Message m2) {
				return m1.time < m2.time ? -1 : (m1.time == m2.time ? 0 : 1);
			}
		});
		return all;
	}

	/**
	 * A message the server has taken leaves local storage for the conversation, which hands it to
	 * the contact, as MessageHistoryService moves the older ones.
	 */
	private void moveToConversation(Message m) {
		if (chatMessages.containsKey(m)) {
			return;
		}
		EMMessage chatMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
		chatMessage.addBody(new TextMessageBody(m.content));
		chatMessage.setTo(emName);
		chatMessage.setAttribute(FORMAT, m.format);
		EMChatManager.getInstance().sendMessage(chatMessage, null);
		chatMessages.put(m, chatMessage);
		Message.storage().deleteById(m.id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeTalkId = talk.id;
		talk.clearUnread();
		conversation.resetUnreadMsgCount();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activeTalkId = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (talk != null) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Stores the typed text as a SENDING message of this talk, shows it and sends it.
	 */
	private void sendText() {
		String content = editText.getText().toString();
		if (content.trim().length() == 0) {
			return;
		}
		Message m = new Message();
		m.type = Message.MessageType.SELF.ordinal();
		m.format = Message.MessageFormat.TEXT.ordinal();
		m.status = Message.MessageStatus.SENDING.ordinal();
		m.dialogId = talk.id;
		m.time = (int) (System.currentTimeMillis() / 1000);
		m.content = content;
		m.insert();
		talk.lastSentId = m.id;
		talk.saveLastInfo(m);
		talk.moveToFirst();

		show(m);
		editText.setText("");
		sender.send(talk.id, m);
	}

	private void show(Message m) {
		adapter.addMessage(m);
		adapter.notifyDataSetChanged();
		messageListView.scrollToBottom();
	}

	/**
	 * Puts the next older page above the shown messages.
	 */
	@Override
	public void onLoadMore() {
		int from = Math.max(0, older - PAGE_SIZE);
		messages.addAll(0, history.subList(from, older));
		older = from;
		if (older == 0) {
			messageListView.setPullEnabled(false);
		}
		adapter.notifyDataSetChanged();
		messageListView.onLoadMoreComplete();
	}

	/**
	 * Received messages come from the push consumer, already stored; those of this talk are
	 * shown.
	 */
	public void onEventMainThread(NewMessage event) {
		for (Message m : event.messages) {
			if (m.dialogId == talk.id) {
				show(m);
			}
		}
	}
}
