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
import com.bravovex.model.Message;
import com.bravovex.model.Talk;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.TopLoadMoreListView;
import com.easemob.chat.EMChatManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The one-to-one talk screen. It is opened with "emName" (ChatUI.openDialog, the chat list),
 * with "id", the contact's user id (ContactUI), or with "action" 2 and "dialogId", the talk id
 * (MessageSender's failure notification). It shows the talk's stored messages, loads older pages
 * when pulled at the top, sends text and emoji through MessageSender and adds the received
 * messages that ChattingNotificationConsumer posts.
 */
public class TalkUI extends CommonUI implements TopLoadMoreListView.OnLoadMoreListener {
	private static final int PAGE_SIZE = 20;
	/** Position of the delete key in the emoji grid (ExpressionAdapter draws it there). */
	private static final int DELETE_KEY = 8;
	private static int activeTalkId = 0;

	private Talk talk;
	private List<Message> messages;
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

		messageListView = (MessageListView) findViewById(R.id.message_listview);
		adapter = new MessageListAdapter(this, talk);
		// Stored pages come newest first; the list shows the oldest at the top.
		messages = Message.fetchByDialog(talk.id, 0, PAGE_SIZE);
		Collections.reverse(messages);
		adapter.setMessageList(messages);
		messageListView.setAdapter(adapter);
		messageListView.setPullEnabled(messages.size() == PAGE_SIZE);
		messageListView.setOnLoadMoreListener(this);
		messageListView.scrollToBottom();
		sender = new MessageSender(this, adapter);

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

	@Override
	protected void onResume() {
		super.onResume();
		activeTalkId = talk.id;
		talk.clearUnread();
		// Opened from the chat list, whose unread counts are the EaseMob conversation's.
		String emName = getIntent().getStringExtra("emName");
		if (emName != null) {
			EMChatManager.getInstance().getConversation(emName).resetUnreadMsgCount();
		}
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

		adapter.addMessage(m);
		adapter.notifyDataSetChanged();
		messageListView.scrollToBottom();
		editText.setText("");
		sender.send(talk.id, m);
	}

	/**
	 * Puts the next older page above the shown messages.
	 */
	@Override
	public void onLoadMore() {
		if (messages.size() > 0) {
			List<Message> older = Message.fetchByDialog(talk.id, messages.get(0).id, PAGE_SIZE);
			if (older.size() < PAGE_SIZE) {
				messageListView.setPullEnabled(false);
			}
			Collections.reverse(older);
			messages.addAll(0, older);
			adapter.notifyDataSetChanged();
		}
		messageListView.onLoadMoreComplete();
	}

	/**
	 * Received messages come from the push consumer, already stored; those of this talk are
	 * shown.
	 */
	public void onEventMainThread(NewMessage event) {
		boolean added = false;
		for (Message m : event.messages) {
			if (m.dialogId == talk.id) {
				adapter.addMessage(m);
				added = true;
			}
		}
		if (added) {
			adapter.notifyDataSetChanged();
			messageListView.scrollToBottom();
		}
	}
}
