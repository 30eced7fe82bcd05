/*
 * Drives the chat tab, the talk screen, the contacts screen and the contact card under Robolectric
 * for a signed-in account. It checks what those screens show against the chat SDK's conversations,
 * the local storage and the backend's record of messages and reports. Most tests begin with
 * chatTab, which signs in, deletes every conversation so earlier tests leave nothing behind, and
 * keeps the main screen's controller in main so that resume() can pause and resume it. Screens
 * that a tap starts are taken from Host.nextStarted and launched by the test itself. Messages
 * arrive either through receive, into the chat SDK, or through store, straight into the local
 * message table.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.ChatServices;
import com.bravovex.backend.ProfileServices;
import com.bravovex.base.Preference;
import com.bravovex.event.NewMessage;
import com.bravovex.event.PairSuccess;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Talk;
import com.bravovex.net.Api;
import com.bravovex.storage.ContactStorage;
import com.bravovex.storage.MessageStorage;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.chat.ContactUI;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.bravovex.ui.chat.LetterListView;
import com.bravovex.ui.chat.MessageHistoryService;
import com.bravovex.ui.chat.TalkUI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonObject;
import com.loopj.android.http.PersistentCookieStore;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Set by chatTab, and again in sentMessageReachesTheOtherAccount; resume() and the card test
	 * pause and resume it.
	 */
	private ActivityController<MainTabUI> main;

	/** Signs in as 林晓 (contacts 陈默 102, 王雨 103, 小助手 1) and shows the chat tab. */
	private MainTabUI chatTab() {
		// The default account is uid 900002, chat user bv101, and the contact whose talk must
		// exist is 102.
		return chatTab("900002", "bv101", 102);
	}

	/**
	 * Signs in (with no chat conversations) and shows the chat tab of a main screen the test can
	 * pause and resume. A test that deletes a contact on the backend signs in as 周南 (900201).
	 */
	private MainTabUI chatTab(String uid, String emName, int contact) {
		Host.signIn(uid);
		// Waiting for both the chat user and the talk means that later Talk.fetchByToId calls for
		// the contact do not return null.
		Host.waitFor(() -> emName.equals(EMChatManager.getInstance().getCurrentUser())
				&& Talk.fetchByToId(contact) != null);
		// The key set is copied first, so deletions do not change the map while it is being
		// walked.
		for (String user : new ArrayList<String>(EMChatManager.getInstance().getAllConversations().keySet())) {
			EMChatManager.getInstance().deleteConversation(user, false, true);
		}
		// setup() takes the screen through create, start and resume, so the tab views exist before
		// the click.
		main = Robolectric.buildActivity(MainTabUI.class).setup();
		main.get().findViewById(R.id.tab_icon_chat).performClick();
		Host.idle(100);
		return main.get();
	}

	/** The main screen goes to the background and comes back. */
	private void resume() {
		// The tests call this after receive so that the chat list and the unread badge pick up the
		// new message.
		main.pause().resume();
		Host.idle(100);
	}

	/** A message from another account, as the chat server hands it over. */
	private static void receive(String from, String text) {
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody(text));
		m.setFrom(from);
		EMChatManager.getInstance().importMessage(m, true);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The chat list's row of a contact's name, or null. */
	private static View chatRow(Activity main, String name) {
		// Only attached child views are searched, and rows without an avatar view are skipped, so
		// a row scrolled out of view counts as missing.
		ListView list = (ListView) main.findViewById(R.id.dialog_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.avatar) != null && name.equals(text(row, R.id.dialog_list_item_name))) {
				return row;
			}
		}
		return null;
	}

	private static ListView messageList(TalkUI talk) {
		return (ListView) talk.findViewById(R.id.message_listview);
	}

	private static Message lastMessage(TalkUI talk) {
		ListView list = messageList(talk);
		// The adapter's last position holds the newest message.
		return (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	/** Types the text, taps send and waits for the server's answer. */
	private static Message send(TalkUI talk, String text) {
		((EditText) talk.findViewById(R.id.content_edit)).append(text);
		talk.findViewById(R.id.btn_send).performClick();
		Message m = lastMessage(talk);
		// endsWith rather than equals, because an emoji picked before typing goes in front of the
		// text; in the talk test the content is emoji plus the third message.
		assertTrue(m.content.endsWith(text));
		// Returns once the status leaves SENDING, whether the send succeeded or failed; callers
		// then assert which.
		Host.waitFor(() -> m.status != Message.MessageStatus.SENDING.ordinal());
		return m;
	}

	private static boolean reachedBackend(int to, String content) {
		// Scans the backend's stored messages for that user id and matches the content exactly.
		for (JsonObject m : ChatServices.messagesFor(to)) {
			if (content.equals(m.get("content").getAsString())) {
				return true;
			}
		}
		return false;
	}

	private static void assertSent(TalkUI talk, Message m) {
		assertEquals(Message.MessageStatus.SEND_SUCCESS.ordinal(), m.status);
		ListView list = messageList(talk);
		// A fresh row view is built for the last position, so the check does not depend on the
		// list having laid out its children.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.send_failure_image).getVisibility());
		// The backend check always uses contact 102, so this helper fits only talks with that
		// contact.
		assertTrue(reachedBackend(102, m.content));
	}

	@Test
	public void chatListShowsConversationsNewestFirstAndDeletesOne() {
		MainTabUI tab = chatTab();
		receive("bv102", "在吗");
		resume();
		// One unread message from one contact makes the badge read 1.
		assertEquals("1", text(tab, R.id.main_tab_chat_unread_tv));
		receive("bv103", "你好");
		// The pairing event makes the second contact's talk show, and as the newer conversation it
		// takes row 0.
		EventBus.getDefault().post(new PairSuccess(Arrays.asList(Talk.fetchByToId(103))));
		Host.idle(100);

		ListView list = (ListView) tab.findViewById(R.id.dialog_listview);
		assertEquals("王雨", text(list.getChildAt(0), R.id.dialog_list_item_name));
		View row = chatRow(tab, "陈默");
		assertEquals("在吗", text(row, R.id.dialog_list_item_msg));
		assertEquals("1", text(row, R.id.unread_num));

		chatRow(tab, "王雨").performLongClick();
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("王雨", text(actions.getWindow().getDecorView(), R.id.talk_id));
		actions.findViewById(R.id.delete_message).performClick();
		Host.idle(100);
		assertNull(chatRow(tab, "王雨"));
		assertTrue(EMChatManager.getInstance().getConversation("bv103").getAllMessages().isEmpty());
		// After the newer conversation is deleted, the badge still counts the unread message from
		// contact 102.
		assertEquals("1", text(tab, R.id.main_tab_chat_unread_tv));
	}

	@Test
	public void chatListShowsAgainWhenTheScreenIsRecreated() {
		MainTabUI tab = chatTab();
		receive("bv102", "在吗");
		resume();
		assertEquals("在吗", text(chatRow(tab, "陈默"), R.id.dialog_list_item_msg));

		// The screen turns; the system recreates it with its saved state.
		main.recreate();
		Host.idle(100);
		tab = main.get();
		tab.findViewById(R.id.tab_icon_chat).performClick();
		Host.idle(100);
		View row = chatRow(tab, "陈默");
		assertEquals("在吗", text(row, R.id.dialog_list_item_msg));
		assertEquals("1", text(row, R.id.unread_num));
	}

	@Test
	public void talkOpenedEachWaySendsToTheBackend() {
		MainTabUI tab = chatTab();
		receive("bv102", "在吗");
		resume();

		// From the chat list, by emName: the received message shows, and a reply is sent.
		chatRow(tab, "陈默").performClick();
		// A tap on a chat row starts the talk with the chat user name, not an id.
		Intent byEmName = Host.nextStarted();
		assertEquals("bv102", byEmName.getStringExtra("emName"));
		TalkUI talk = (TalkUI) Host.launch(byEmName);
		int talkId = TalkUI.getActiveTalkId();
		// Resolving the chat user name must land on the same talk as the stored talk for contact
		// 102.
		assertEquals(Talk.fetchByToId(102).id, talkId);
		assertEquals(Message.MessageType.OTHER.ordinal(), lastMessage(talk).type);
		assertEquals("在吗", lastMessage(talk).content);
		assertSent(talk, send(talk, "你好"));

		// From the contact card, by the contact's user id.
		Host.launch(new Intent(tab, ContactUI.class).putExtra("contact", (Parcelable) Contact.fetch(102)))
				.findViewById(R.id.send_msg).performClick();
		Intent byId = Host.nextStarted();
		assertEquals(102, byId.getIntExtra("id", 0));
		talk = (TalkUI) Host.launch(byId);
		// Opening by user id reaches the same talk as opening by chat user name.
		assertEquals(talkId, TalkUI.getActiveTalkId());
		assertSent(talk, send(talk, "第二条"));

		// From the failure notification, by action 2 and the talk id; an emoji goes with the text.
		talk = (TalkUI) Host.launch(new Intent(tab, TalkUI.class).putExtra("action", 2).putExtra("dialogId", talkId));
		assertEquals(talkId, TalkUI.getActiveTalkId());
		assertEquals("第二条", lastMessage(talk).content);
		talk.findViewById(R.id.iv_emoticons_normal).performClick();
		GridView grid = (GridView) talk.findViewById(R.id.gridview);
		// The emoji in grid position 0 goes into the edit box before the text, so the sent content
		// is the emoji followed by the text.
		String emoji = (String) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		assertSent(talk, send(talk, "第三条"));
		assertEquals(emoji + "第三条", lastMessage(talk).content);

		// All three went into the one conversation with 陈默, which the chat list shows.
		assertEquals(4, EMChatManager.getInstance().getConversation("bv102").getAllMessages().size());
		resume();
		assertEquals(emoji + "第三条", text(chatRow(tab, "陈默"), R.id.dialog_list_item_msg));
	}

	@Test
	public void failedSendOffersResend() {
		MainTabUI tab = chatTab();
		TalkUI talk = (TalkUI) Host.launch(new Intent(tab, TalkUI.class).putExtra("id", 103));
		// The session cookie is lost, so the server asks for a sign-in.
		PersistentCookieStore cookies = Api.getCookieStore(tab);
		// A copy of the session cookies is kept before clearing, so they can be added back for the
		// resend.
		List<Cookie> session = new ArrayList<Cookie>(cookies.getCookies());
		cookies.clear();
		Message m = send(talk, "还在吗");
		assertEquals(Message.MessageStatus.SEND_FAILED.ordinal(), m.status);
		// The server's sign-in notice is added as the last row, which is why the failed message is
		// read at getCount() minus 2.
		assertEquals("请先登录", lastMessage(talk).content);
		// The failed send also starts a sign-in screen flagged justlogin.
		assertTrue(Host.nextStarted().getBooleanExtra("justlogin", false));
		assertFalse(reachedBackend(103, "还在吗"));
		ListView list = messageList(talk);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.send_failure_image).getVisibility());

		// With the session back, the long-press offers resend, and the resend goes through.
		for (Cookie c : session) {
			cookies.addCookie(c);
		}
		// The long press goes to the text view of the failed row, with the session cookies already
		// back.
		row.findViewById(R.id.textView2).performLongClick();
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(actions.findViewById(R.id.resend).isShown());
		actions.findViewById(R.id.failed_message_actions).performClick();
		Host.waitFor(() -> m.status == Message.MessageStatus.SEND_SUCCESS.ordinal());
		assertTrue(reachedBackend(103, "还在吗"));
	}

	@Test
	public void anAnswerWaitingForTheMainThreadOutlivesAGarbageCollection() throws InterruptedException {
		MainTabUI tab = chatTab();
		TalkUI talk = (TalkUI) Host.launch(new Intent(tab, TalkUI.class).putExtra("id", 102));
		((EditText) talk.findViewById(R.id.content_edit)).append("收到吗");
		talk.findViewById(R.id.btn_send).performClick();
		Message m = lastMessage(talk);
		// Waits up to 100 rounds of 20 ms, 2 seconds in all, for the backend to store the message.
		for (int i = 0; i < 100 && !reachedBackend(102, "收到吗"); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		// The answer must still reach the message after a forced collection, or the status would
		// never become SEND_SUCCESS.
		System.gc();
		Host.waitFor(() -> m.status == Message.MessageStatus.SEND_SUCCESS.ordinal());
	}

	@Test
	public void sentMessageReachesTheOtherAccount() {
		MainTabUI tab = chatTab();
		TalkUI talk = (TalkUI) Host.launch(new Intent(tab, TalkUI.class).putExtra("id", 102));
		send(talk, "晚上见");

		// 陈默 signs in with QQ on the same phone.
		BravoVexApplication.instance().logoutWithUserAction();
		// The property is set only around this sign-in and cleared in finally, so later tests
		// never see it.
		System.setProperty("bravovex.qq.openid", "qq-seed-102");
		try {
			Robolectric.buildActivity(LauncherUI.class).setup().get().findViewById(R.id.btn_qq_login).performClick();
			Host.until(MainTabUI.class);
		} finally {
			System.clearProperty("bravovex.qq.openid");
		}
		// After switching accounts the chat user is bv102, and the talk and contact for user 101
		// must exist before the list is built.
		Host.waitFor(() -> "bv102".equals(EMChatManager.getInstance().getCurrentUser())
				&& Talk.fetchByToId(101) != null && Contact.fetch(101) != null);
		main = Robolectric.buildActivity(MainTabUI.class).setup();
		tab = main.get();
		tab.findViewById(R.id.tab_icon_chat).performClick();
		Host.idle(100);
		View row = chatRow(tab, "林晓");
		assertEquals("晚上见", text(row, R.id.dialog_list_item_msg));
		// The badge shows because the receiving account has not opened the talk yet.
		assertTrue(row.findViewById(R.id.unread_num).isShown());

		row.performClick();
		talk = (TalkUI) Host.launch(Host.nextStarted());
		Message m = lastMessage(talk);
		assertEquals(Message.MessageType.OTHER.ordinal(), m.type);
		assertEquals("晚上见", m.content);
		// Opening the talk marks the conversation with bv101 as read.
		assertEquals(0, EMChatManager.getInstance().getConversation("bv101").getUnreadMsgCount());
		// The sender's avatar opens the profile of the contact.
		ListView list = messageList(talk);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.avatar).performClick();
		Intent profile = Host.nextStarted();
		assertEquals("林晓", ((Contact) profile.getParcelableExtra("contact")).name);
		// The profile gets the active talk id as contactId, alongside the contact itself.
		assertEquals(TalkUI.getActiveTalkId(), profile.getIntExtra("contactId", 0));

		// A message that the push consumer stores shows in the open talk.
		Message pushed = store(TalkUI.getActiveTalkId(), Message.MessageType.OTHER, "推送来的",
				(int) (System.currentTimeMillis() / 1000));
		EventBus.getDefault().post(new NewMessage(Collections.singletonList(pushed)));
		// Posting the NewMessage event is enough for the open talk to append the stored message.
		assertEquals("推送来的", lastMessage(talk).content);
	}

	@Test
	public void historyImportMovesLocalMessagesIntoTheConversation() {
		chatTab();
		int talkId = Talk.fetchByToId(103).id;
		int now = (int) (System.currentTimeMillis() / 1000);
		// 7200 and 3600 seconds ago place the received message first and the own reply last, which
		// the later asserts expect.
		store(talkId, Message.MessageType.OTHER, "很久以前", now - 7200);
		store(talkId, Message.MessageType.SELF, "那时候", now - 3600);

		// The app starts again; the chat sign-in finds the stored messages and starts the import.
		MainTabUI tab = restart();
		tab.findViewById(R.id.tab_icon_chat).performClick();
		Host.idle(100);
		// chatTab deleted all conversations, so before the import the contact has no row.
		assertNull(chatRow(tab, "王雨"));
		importHistory();

		EMConversation conversation = EMChatManager.getInstance().getConversation("bv103");
		Host.waitFor(() -> conversation.getAllMessages().size() == 2);
		// The oldest message was stored as OTHER, so it arrives with the receive direction; the
		// newest is the own reply.
		assertEquals(EMMessage.Direct.RECEIVE, conversation.getAllMessages().get(0).direct);
		assertEquals("那时候", ((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());
		assertEquals(0, conversation.getUnreadMsgCount());
		// The local table is emptied, so the import moves the messages rather than copying them.
		assertTrue(MessageStorage.query(talkId).isEmpty());
		Host.idle(100);
		assertEquals("那时候", text(chatRow(tab, "王雨"), R.id.dialog_list_item_msg));
	}

	@Test
	public void aFailedMessageStaysFailedAndResendableAfterARestart() {
		chatTab();
		int talkId = Talk.fetchByToId(103).id;
		int now = (int) (System.currentTimeMillis() / 1000);
		store(talkId, Message.MessageType.OTHER, "在吗", now - 60);
		store(talkId, Message.MessageType.SELF, "没发出去", now).updateStatus(Message.MessageStatus.SEND_FAILED);
		MainTabUI tab = restart();
		importHistory();
		EMConversation conversation = EMChatManager.getInstance().getConversation("bv103");
		Host.waitFor(() -> conversation.getAllMessages().size() > 0);
		// Only the received message joins the conversation; the failed one is not imported, yet
		// the talk below still shows it with its failure mark.
		assertEquals(1, conversation.getAllMessages().size());
		TalkUI talk = (TalkUI) Host.launch(new Intent(tab, TalkUI.class).putExtra("id", 103));
		ListView list = messageList(talk);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.send_failure_image).getVisibility());
	}

	/** The app starts again for the signed-in user. */
	private static MainTabUI restart() {
		Preference.setLastActive();
		Robolectric.buildActivity(LauncherUI.class).setup();
		return Host.until(MainTabUI.class);
	}

	/** Runs the history import that the chat sign-in of a start asked for. */
	private static void importHistory() {
		// Waits until a service start has been recorded, then builds that service from the
		// recorded intent and runs onStartCommand with flags 0 and start id 1.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Robolectric.buildService(MessageHistoryService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
	}

	private static Message store(int talkId, Message.MessageType type, String content, int time) {
		Message m = new Message();
		m.type = type.ordinal();
		m.format = Message.MessageFormat.TEXT.ordinal();
		// Stored messages are plain text and marked READ, so they add no unread count of their
		// own.
		m.status = Message.MessageStatus.READ.ordinal();
		m.dialogId = talkId;
		m.time = time;
		m.content = content;
		// insert() writes the message to the local table, and the returned object can still change
		// its status afterwards.
		m.insert();
		return m;
	}

	/** Opens the contacts screen from the chat list's contacts button and waits for its list. */
	private static ActivityController<ExpandableListTestActivity> contactsScreen(MainTabUI tab) {
		fragment(tab, R.id.chat_fragment).getView().findViewById(R.id.button_two).performClick();
		ActivityController<ExpandableListTestActivity> screen = Robolectric.buildActivity(
				ExpandableListTestActivity.class, Host.nextStarted()).setup();
		// The screen either shows the list of stored contacts or the error button that fetches
		// them, so either view ends the wait.
		Host.waitFor(() -> screen.get().findViewById(R.id.list).isShown()
				|| screen.get().findViewById(R.id.error).isShown());
		return screen;
	}

	private static Fragment fragment(MainTabUI tab, int id) {
		return tab.getSupportFragmentManager().findFragmentById(id);
	}

	/** The names and header letters the contacts screen shows, as "C 陈默, W 王雨". */
	private static String contactRows(Activity screen) {
		StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.list);
		StickyListHeadersAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View header = adapter.getHeaderView(i, null, list);
			View row = adapter.getView(i, null, list);
			// Each entry is the header letter, a space and the name, and entries are joined by a
			// comma and a space.
			rows.append(i > 0 ? ", " : "").append(text(header, R.id.alpha)).append(' ').append(text(row, R.id.name));
		}
		return rows.toString();
	}

	/** The search box put into a container (of the same id on the contacts screen). */
	private static EditText searchBox(View container) {
		// The box sits inside the container's first child; the same path reads it from the
		// contacts tab's header row.
		return (EditText) ((ViewGroup) ((ViewGroup) container).getChildAt(0)).findViewById(R.id.search);
	}

	@Test
	public void contactsScreenGroupsByInitialAndSearches() {
		MainTabUI tab = chatTab();
		ExpandableListTestActivity screen = contactsScreen(tab).get();
		assertEquals("C 陈默, W 王雨, X 小助手", contactRows(screen));

		// A header tap collapses its group and a second tap opens it again.
		ExpandableStickyListHeadersListView list = (ExpandableStickyListHeadersListView) screen.findViewById(R.id.list);
		Host.idle(100);
		WrapperView first = (WrapperView) list.getListChildAt(0);
		first.getHeader().performClick();
		assertTrue(list.isHeaderCollapsed('C'));
		first.getHeader().performClick();
		assertFalse(list.isHeaderCollapsed('C'));

		// The letter bar shows the touched letter over the list.
		LetterListView letters = (LetterListView) screen.findViewById(R.id.MyLetterListView01);
		// Touches the middle of the 24th of 27 equal bands on the letter bar, which the test
		// expects to be W.
		float y = letters.getHeight() * (23 + 0.5f) / 27;
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		// The overlay is taken as the last TextView added to the window manager.
		TextView overlay = (TextView) ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager()))
				.getViews().stream().filter(v -> v instanceof TextView).reduce((earlier, later) -> later).get();
		assertEquals("W", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());

		EditText search = searchBox(screen.findViewById(R.id.search));
		search.setText("王");
		assertEquals("W 王雨", contactRows(screen));
		// Clearing the search brings back all three contacts in their groups.
		search.setText("");
		assertEquals("C 陈默, W 王雨, X 小助手", contactRows(screen));
	}

	@Test
	public void contactsScreenFetchesTheContactsWhenNoneAreStored() {
		MainTabUI tab = chatTab();
		// With every stored contact deleted, the contacts screen has nothing to list and offers
		// the fetch button.
		for (Contact c : ContactStorage.query()) {
			ContactStorage.delete(c.id);
		}
		ExpandableListTestActivity screen = contactsScreen(tab).get();
		Button fetch = (Button) screen.findViewById(R.id.error);
		assertTrue(fetch.isShown());
		fetch.performClick();
		// The fetch must store all three contacts before the list is checked.
		Host.waitFor(() -> ContactStorage.query().size() == 3);
		Host.idle(100);
		assertFalse(fetch.isShown());
		assertEquals("C 陈默, W 王雨, X 小助手", contactRows(screen));
	}

	/** Opens a contact's card from the contacts screen. */
	private static ContactUI card(ExpandableListTestActivity screen, int position) {
		StickyListHeadersListView list = (StickyListHeadersListView) screen.findViewById(R.id.list);
		// The tap goes to the row's root view, which starts the card screen.
		list.getAdapter().getView(position, null, list).findViewById(R.id.root).performClick();
		return (ContactUI) Host.launch(Host.nextStarted());
	}

	/** Taps the card's menu and one of its options. */
	private static void option(ContactUI card, int id) {
		shadowOf(card).clickMenuItem(R.id.action_more);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
		// Each option asks for confirmation, which the positive button gives.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
	}

	@Test
	public void contactCardShowsReportsAndDeletesTheContact() {
		MainTabUI tab = chatTab("900201", "bv301", 302);
		receive("bv302", "在吗");
		resume();
		ActivityController<ExpandableListTestActivity> screen = contactsScreen(tab);
		assertEquals("W 吴桐, Z 郑好", contactRows(screen.get()));
		ContactUI card = card(screen.get(), 0);
		assertEquals("吴桐", text(card, R.id.name));
		assertEquals("复旦大学", text(card, R.id.school_tv));
		assertEquals("21岁", text(card, R.id.age));
		assertEquals("爱看电影", text(card, R.id.about_tv));
		assertEquals("电影", text(card, R.id.hobby_tv));
		assertEquals(card.getString(R.string.cancer), text(card, R.id.constellation));
		card.findViewById(R.id.picture_wall).performClick();
		assertEquals(302, Host.nextStarted().getIntExtra("uid", 0));

		option(card, R.id.report);
		RadioButton reason = (RadioButton) ((RadioGroup) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.radioGroup1)).getChildAt(1);
		reason.setChecked(true);
		Host.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		List<String> reports = ProfileServices.reports();
		// The newest report must end with the reported user 302 and the first character of the
		// chosen reason's text.
		assertTrue(reports.get(reports.size() - 1).endsWith(" user 302 " + reason.getText().charAt(0)));

		option(card, R.id.delete);
		// The card closes itself once the deletion has gone through.
		Host.waitFor(card::isFinishing);
		assertEquals(card.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertNull(Contact.fetch(302));
		assertNull(Talk.fetchByToId(302));
		// Deletion also removes the contact, the talk and the chat conversation with bv302.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("bv302"));
		Host.idle(100);
		assertNull(chatRow(tab, "吴桐"));
		// The unread badge hides because the only unread message came from the deleted contact.
		assertFalse(tab.findViewById(R.id.main_tab_chat_unread_tv).isShown());

		// The contacts screen and the contacts tab show the change when they come back.
		screen.pause().resume();
		// The contacts screen lists only the remaining contact once it resumes.
		Host.waitFor(() -> contactRows(screen.get()).equals("Z 郑好"));
		main.pause().resume();
		ListView contacts = (ListView) fragment(tab, R.id.contact_fragment).getView().findViewById(R.id.list_view);
		// The wrapped adapter is counted because the outer one also holds the header rows.
		Host.waitFor(() -> contacts.getAdapter() != null && ((HeaderViewListAdapter) contacts.getAdapter())
				.getWrappedAdapter().getCount() == 1);
	}

	@Test
	public void chatTabSwitchesBetweenChatAndThePagedContacts() {
		MainTabUI tab = chatTab();
		Fragment chat = fragment(tab, R.id.chat_fragment);
		Fragment contacts = fragment(tab, R.id.contact_fragment);
		assertTrue(chat.isVisible());
		assertFalse(contacts.isVisible());

		((RadioGroup) tab.findViewById(R.id.segment_group)).check(R.id.button_two);
		Host.idle(600);
		assertFalse(chat.isVisible());
		assertTrue(contacts.isVisible());
		ListView list = (ListView) contacts.getView().findViewById(R.id.list_view);
		// Contact 102 has three contacts, all listed by the paged contacts view.
		assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		searchBox(list.getChildAt(0)).setText("陈");
		// Position 0 is the header that holds the search box, so the first contact found is item
		// 1.
		Contact found = (Contact) list.getAdapter().getItem(1);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("陈默", found.name);

		// Back on chat, the network bar follows the connection, also after the list was hidden.
		((RadioGroup) tab.findViewById(R.id.segment_group)).check(R.id.button_one);
		Host.idle(100);
		assertTrue(chat.isVisible());
		ConnectivityManager cm = (ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are set to disconnected before the broadcast, so no connection is
		// left.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		tab.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(100);
		// The network bar must show after the connectivity broadcast, even though the chat list
		// was hidden earlier.
		assertTrue(tab.findViewById(R.id.net_status_bar).isShown());
	}
}
