/*
 * Robolectric tests for the app's push handling. Each test signs a new or given account in and
 * waits until the device's push client id is bound to that account. It then has the backend send a
 * push, a follow or a chat message, and checks four things: the events the EventBus delivered, the
 * models and preferences stored, the system notification shown, and the screen that tapping it
 * opens. The helpers event, shown, confirmed and tap poll through Host.waitFor, so the
 * asynchronous work of the app is awaited rather than timed. Some tests also act as a second
 * device over HTTP, against the server named by the bravovex.server system property.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Account;
import com.bravovex.backend.Backend;
import com.bravovex.backend.PairServices;
import com.bravovex.backend.PushServices;
import com.bravovex.backend.SettingServices;
import com.bravovex.base.Preference;
import com.bravovex.event.AddFansWallNotification;
import com.bravovex.event.NewFeed;
import com.bravovex.event.NewForumNotification;
import com.bravovex.event.NewMessage;
import com.bravovex.event.NewPhotoWallNotification;
import com.bravovex.event.PairSuccess;
import com.bravovex.event.UpdatePairQueue;
import com.bravovex.model.Contact;
import com.bravovex.model.Forum;
import com.bravovex.model.Message;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.notification.NotificationConsumer;
import com.bravovex.notification.NotificationPushManager;
import com.bravovex.storage.MessageStorage;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.bravovex.ui.chat.TalkUI;
import com.bravovex.ui.forum.ForumNotificationUI;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumTopicUI;
import com.bravovex.ui.feed.FeedNotificationUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.WebUI;
import com.bravovex.ui.pair.CardStackView;
import com.bravovex.ui.setting.FansUI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.PersistentCookieStore;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Static, so JUnit's new instance for each test does not reset it and each uid-less signIn
	 * gets a uid no earlier test of this class used.
	 */
	private static int nextUid = 940001;
	private Backend backend;
	/**
	 * The backend account of the latest signIn, which push, the notification helpers and the
	 * assertions address.
	 */
	private Account me;
	/**
	 * The main screen of the latest signIn, whose cookie store the retry tests empty and refill.
	 */
	private MainTabUI main;
	/** The events the bus handed to a main-thread subscriber. */
	private final List<Object> events = new ArrayList<Object>();

	@Before
	public void setUp() {
		backend = Backend.start();
		// Registered before any sign-in, so that events posted while signing in are already
		// recorded.
		EventBus.getDefault().register(this);
		// A bind request of an earlier test whose answer the looper's reset dropped.
		ReflectionHelpers.setField(NotificationPushManager.instance(), "apiHandle", null);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
		// openForumAndThreadNotifications sets this to false; left that way, taps in later tests
		// would first pass through LauncherUI.
		LauncherUI.launched = true;
	}

	/**
	 * The Object parameter makes the bus deliver every event type here, and the looper check
	 * records only deliveries made on the main thread.
	 */
	public void onEventMainThread(Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			events.add(event);
		}
	}

	private static String clientId() {
		return PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication());
	}

	/** Signs in as uid (a new account unless given) and waits until the device's client id is bound to it. */
	private MainTabUI signIn(String uid) {
		// The account is looked up by its "renren:"-prefixed identity, so a uid given here must
		// match what Host.signIn used.
		main = Host.signIn(uid);
		me = backend.store.byIdentity("renren:" + uid);
		// Without this wait, a push sent right after sign-in could reach the server before the
		// client id points at this account.
		Host.waitFor(() -> PushServices.boundAccount(clientId()) == me.id);
		return main;
	}

	private MainTabUI signIn() {
		// Post-increment: the first call in a run uses 940001, the next 940002, and so on.
		return signIn(String.valueOf(nextUid++));
	}

	/** A new account with a chat name, as another person. */
	private Account person(String uid) {
		Account a = backend.store.create("renren:" + uid, "人人用户" + uid);
		// The chat name is "bv" followed by the account id, for example "bv102" for id 102.
		a.emName = "bv" + a.id;
		return a;
	}

	private int push(String json) {
		// Gson's JsonParser parses leniently, which is why the tests can write single-quoted,
		// unquoted-key JSON. The returned push id is what confirmed waits on.
		return PushServices.push(me.id, JsonParser.parseString(json).getAsJsonObject());
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The system notification shown under the action (its id), once it is there. */
	private static Notification shown(int action) {
		Host.waitFor(() -> shadowOf(notifications()).getNotification(action) != null);
		Notification n = shadowOf(notifications()).getNotification(action);
		// The notification id and the tap intent's "action" extra must agree, so each number
		// passed in names both.
		assertEquals(action, tapIntent(n).getIntExtra("action", 0));
		return n;
	}

	private static Intent tapIntent(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Taps the notification: the screen it opens (through MainTabUI) is started next. */
	private static Intent tap(Notification n, Class<? extends Activity> screen) {
		// Launches the tap intent and then each activity it starts in turn, so that intermediate
		// screens such as MainTabUI or LauncherUI run and forward the extras. It stops at the
		// first intent for the requested class; if the chain ends first, next is null and the
		// assertion fails.
		Host.launch(tapIntent(n));
		Intent next = Host.nextStarted();
		while (next != null && !next.getComponent().getClassName().equals(screen.getName())) {
			Host.launch(next);
			next = Host.nextStarted();
		}
		assertNotNull(screen.getSimpleName() + " opened", next);
		return next;
	}

	private <T> T event(Class<T> type) {
		// Returns the first recorded event of the type. A second event of the same type in one
		// test is therefore never returned.
		Host.waitFor(() -> events.stream().anyMatch(type::isInstance));
		return type.cast(events.stream().filter(type::isInstance).findFirst().get());
	}

	private static void confirmed(int pushId) {
		Host.waitFor(() -> PushServices.isRead(pushId));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Another device: signs in as the Renren account uid; returns its session cookie. */
	private String otherDevice(String uid) throws IOException {
		HttpURLConnection c = post(null, "/service/oauthlogin", "type=renren&token="
				+ URLEncoder.encode("{\"user\":{\"id\":\"" + uid + "\"}}", "UTF-8"));
		// Keeps only "name=value", the part of the Set-Cookie header before the first ";", in the
		// form a Cookie request header expects.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	private HttpURLConnection post(String session, String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bravovex.server") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (session != null) {
			c.setRequestProperty("Cookie", session);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response is what sends the request. Any answer without "code":1 fails the
		// calling test here.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":1"));
		return c;
	}

	@Test
	public void clientIdIsBoundToEachAccountThatSignsIn() {
		signIn();
		int first = me.id;
		signIn();
		// A second sign-in on the same device must rebind the client id from the first account to
		// the new one.
		assertTrue(me.id != first);
		assertEquals(me.id, PushServices.boundAccount(clientId()));
	}

	@Test
	public void failedBindIsRetriedSecondsLater() {
		signIn();
		PersistentCookieStore cookies = Api.getCookieStore(main);
		List<Cookie> session = new ArrayList<Cookie>(cookies.getCookies());
		// With the session cookies removed, the next bind request is rejected; the copy taken just
		// above lets them be restored afterwards.
		cookies.clear();
		// Expected count: exactly one bind request more than so far.
		int hits = backend.hits("/service/user/bindGeTui") + 1;
		NotificationPushManager.instance().onGetClientId(clientId());
		// The null apiHandle shows the failed request has finished, so the retry has not yet been
		// sent when the cookies return.
		Host.waitFor(() -> backend.hits("/service/user/bindGeTui") == hits
				&& ReflectionHelpers.getField(NotificationPushManager.instance(), "apiHandle") == null);
		long failed = SystemClock.uptimeMillis();
		for (Cookie c : session) {
			cookies.addCookie(c);
		}
		// Host.idle(100) runs between checks so that a retry scheduled on the looper can come due.
		Host.waitFor(() -> {
			Host.idle(100);
			return backend.hits("/service/user/bindGeTui") > hits;
		});
		// The retry must come at least one second after the failure, as measured on the
		// Robolectric uptime clock.
		assertTrue(SystemClock.uptimeMillis() - failed >= 1000);
		// After the successful retry the counter must be back at zero.
		Host.waitFor(() -> (int) ReflectionHelpers.getField(NotificationPushManager.instance(), "retryTimes") == 0);
		assertEquals(me.id, PushServices.boundAccount(clientId()));
	}

	@Test
	public void failedConfirmIsSentOnceMore() {
		signIn();
		PersistentCookieStore cookies = Api.getCookieStore(main);
		List<Cookie> session = new ArrayList<Cookie>(cookies.getCookies());
		cookies.clear();
		String url = "{type:6,url:'http://127.0.0.1/a',title:'活动',description:'看看'}";
		// This push's read confirmation fails without a session, so its id lands in
		// NotificationConsumer's failed list.
		int failed = push(url);
		Host.waitFor(() -> NotificationConsumer.getFailedReadIds().contains(failed));
		for (Cookie c : session) {
			cookies.addCookie(c);
		}
		int second = push(url);
		confirmed(second);
		// The failed id is confirmed as well, once a later confirmation succeeds with the session
		// back.
		confirmed(failed);
		int third = push(url);
		confirmed(third);
		List<String> sent = PushServices.readRequests();
		// The last read request names only the third push, so the earlier failed id was sent once
		// more and then dropped from the list.
		assertEquals(String.valueOf(third), sent.get(sent.size() - 1));
	}

	@Test
	public void newFeedMarksTheDiscoveryTab() {
		signIn();
		push("{type:1,forum:2,silence:0,title:'新帖',description:'论坛有新帖子'}");
		assertEquals(2, event(NewFeed.class).forum);
		assertTrue(Preference.getForumFeedUnread());
		// The badges are set after the event, so the looper is idled before the views are checked.
		Host.idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.forum_new_tv).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_forum_new_tv).getVisibility());
		tap(shown(10), ForumUI.class);
	}

	@Test
	public void chatMessageIsStoredShownAndOpensItsTalk() {
		// Uses the fixed uid 900002, whose account the test expects to have talks with users 102
		// and 103, as the waits below require.
		signIn("900002");
		Host.waitFor(() -> Talk.fetchByToId(102) != null);
		int talkId = Talk.fetchByToId(102).id;
		ReflectionHelpers.setStaticField(TalkUI.class, "activeTalkId", 0); // no talk is on screen
		// Example: me.id 101 at a time ending in 7 ms gives 800000 + 1010 + 7 = 801017. The second
		// message then uses 801018.
		int svrId = 800000 + me.id * 10 + (int) (System.currentTimeMillis() % 10);
		int id = push("{type:3,messages:[{id:" + svrId + ",dialogId:" + talkId + ",content:'周末见',format:1}]}");
		assertEquals("周末见", event(NewMessage.class).messages.get(0).content);
		Host.waitFor(() -> MessageStorage.query(talkId).stream().anyMatch(m -> m.svrId == svrId));
		confirmed(id);
		assertEquals(talkId, tapIntent(shown(2)).getIntExtra("dialogId", 0));
		// A message in a second talk: the notification counts both and opens the newer one.
		int other = Talk.fetchByToId(103).id;
		push("{type:3,messages:[{id:" + (svrId + 1) + ",dialogId:" + other + ",content:'好',format:1}]}");
		// With messages in two talks, the notification text must count both contacts and both
		// messages.
		Host.waitFor(() -> "2个联系人发来2消息".equals(String.valueOf(shadowOf(notifications())
				.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT))));
		Intent open = tap(shown(2), TalkUI.class);
		assertEquals(other, open.getIntExtra("dialogId", 0));
		TalkUI talk = (TalkUI) Host.launch(open);
		// Launching the talk makes it the active talk.
		assertEquals(other, TalkUI.getActiveTalkId());
		assertTrue(talk.findViewById(R.id.message_listview).isShown());
	}

	@Test
	public void mutualLikeStoresTheTalkAndUpdatesThePairQueue() {
		signIn();
		Account other = person(String.valueOf(nextUid++));
		// The app is in the background.
		ReflectionHelpers.setStaticField(MainTabUI.class, "active", false);
		// Both accounts like each other; the other account judges first, and me's like completes
		// the match.
		PairServices.get().judge(other, me, true);
		PairServices.get().judge(me, other, true);
		Talk talk = event(PairSuccess.class).talkList.get(0);
		assertEquals(other.id, talk.toId);
		assertEquals(other.name, Contact.fetch(other.id).name);
		// The first message stored in the new talk is of the system type.
		assertEquals(Message.MessageType.SYSTEM.ordinal(), MessageStorage.query(talk.id).get(0).type);
		assertEquals(String.valueOf(other.id), event(UpdatePairQueue.class).deleteIds.get(0));
		Intent open = tap(shown(11), TalkUI.class);
		assertEquals(talk.id, open.getIntExtra("dialogId", 0));
	}

	@Test
	public void pairQueueUpdateReachesTheCards() {
		String uid = String.valueOf(nextUid++);
		// The account is created with a school before sign-in, so the pair tab has cards to load.
		Account a = backend.store.create("renren:" + uid, "人人用户" + uid);
		a.school = "北京大学";
		a.schoolId = 1;
		signIn(uid);
		CardStackView stack = (CardStackView) main.findViewById(R.id.pair_card_stack);
		// Waits until more than one card is queued and the top card has its model.
		Host.waitFor(() -> {
			Host.idle(50);
			return stack.cardQueue.size() > 1 && stack.cardQueue.peek().getModel() != null;
		});
		Account other = person(String.valueOf(nextUid++));
		// A type 10 push adding one user, with ids sent as strings. The new user must then appear
		// among the stack's pairs.
		int id = push("{type:10,addUsers:[{id:'" + other.id + "',name:'" + other.name + "'}],deleteIds:[]}");
		confirmed(id);
		Host.waitFor(() -> stack.getPairs().stream().anyMatch(p -> String.valueOf(other.id).equals(p.id)));
	}

	@Test
	public void talkUpdateStoresTalkAndContact() {
		signIn();
		Account other = person(String.valueOf(nextUid++));
		// Example: other.id 5 gives a talk id of 70005, which must be stored under toId 5.
		int id = push("{type:5,dialogs:[{id:" + (70000 + other.id) + ",toId:" + other.id
				+ ",contact:{id:" + other.id + ",name:'" + other.name + "'}}]}");
		confirmed(id);
		assertEquals(70000 + other.id, Talk.fetchByToId(other.id).id);
		assertEquals(other.name, Contact.fetch(other.id).name);
	}

	@Test
	public void urlNotificationOpensTheWebPage() {
		signIn();
		int id = push("{type:6,url:'http://127.0.0.1/event',title:'活动',description:'周五晚会'}");
		confirmed(id);
		assertEquals("http://127.0.0.1/event", tap(shown(3), WebUI.class).getStringExtra("url"));
	}

	@Test
	public void forumReplyCountsAndOpensTheNotifications() {
		signIn();
		PushServices.forumNotification(me.id, "有人回复了你的帖子");
		assertEquals(1, event(NewForumNotification.class).num);
		assertEquals(1, Preference.getForumNotificationNum());
		Host.idle(100);
		// Reads the tab's unread badge, which must show the single forum reply.
		assertEquals("1", text(main, R.id.main_tab_forum_unread_tv));
		tap(shown(4), ForumNotificationUI.class);
	}

	@Test
	public void signInElsewhereSignsThisDeviceOut() throws Exception {
		String uid = String.valueOf(nextUid++);
		signIn(uid);
		// Sleeps until 100 ms past the next whole second. At x.300 s it sleeps 800 ms, to x+1.100
		// s, so the second login falls in a later second than the first.
		Thread.sleep(1100 - System.currentTimeMillis() % 1000);
		otherDevice(uid);
		// The other device's login signs this device out: the launcher shows, with a warning
		// dialog and no current user.
		LauncherUI launcher = Host.until(LauncherUI.class);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你的账号已在另一台设备上登录，请重新登录", shadowOf(warning).getMessage());
		assertEquals(null, User.current());
		assertTrue(launcher.findViewById(R.id.btn_renren_login).isShown());
	}

	@Test
	public void openForumAndThreadNotifications() {
		signIn();
		push("{type:11,forum:{id:3,name:'校园生活'},title:'推荐',description:'去看看'}");
		Intent forum = tap(shown(5), ForumTopicUI.class);
		assertEquals("校园生活", ((Forum) forum.getParcelableExtra("forum")).name);
		// Before the launcher has run, the tap goes through LauncherUI, which forwards the extras.
		LauncherUI.launched = false;
		push("{type:12,threadId:42,title:'热帖',description:'快来围观'}");
		Notification thread = shown(6);
		// While LauncherUI.launched is false, the thread notification's tap intent targets
		// LauncherUI rather than going straight to the thread.
		assertEquals(LauncherUI.class.getName(), tapIntent(thread).getComponent().getClassName());
		assertEquals(42, tap(thread, ForumThreadUI.class).getIntExtra("id", 0));
	}

	@Test
	public void newerVersionOffersTheUpdate() {
		signIn();
		try {
			// Releasing version 2 makes the server announce an update as notification 7. The
			// finally block restores version 1 so later tests see no update.
			SettingServices.release(2, "1.1", "修复了一些问题");
			int hits = backend.hits("/service/version");
			Host.launch(tapIntent(shown(7)));
			// Tapping the update notification makes the app query /service/version.
			Host.waitFor(() -> backend.hits("/service/version") > hits);
		} finally {
			SettingServices.release(1, "1.0", "第一个版本");
		}
	}

	@Test
	public void pictureCommentCountsOnTheDiscoveryTab() {
		signIn();
		PushServices.photoNotification(me.id, "照片", "有人评论了你的照片");
		assertEquals(1, event(NewPhotoWallNotification.class).num);
		assertEquals(1, Preference.getPhotoNotificationNum());
		Host.idle(100);
		assertEquals("1", text(main, R.id.notification_picture_unread_text));
		tap(shown(8), FeedNotificationUI.class);
	}

	@Test
	public void contactNameChangeReachesTheContacts() throws Exception {
		signIn();
		String uid = String.valueOf(nextUid++);
		Account other = person(uid);
		PairServices.get().judge(other, me, true);
		PairServices.get().judge(me, other, true);
		Host.waitFor(() -> Contact.fetch(other.id) != null);
		// Cleared first, so the assertion below proves the rename set the flag again.
		ExpandableListTestActivity.refresh = false;
		// The other account renames itself from its own session; the change must reach this
		// device's stored contact.
		post(otherDevice(uid), "/service/setting", "username=" + URLEncoder.encode("新名字", "UTF-8"));
		Host.waitFor(() -> "新名字".equals(Contact.fetch(other.id).name));
		assertTrue(ExpandableListTestActivity.refresh);
	}

	@Test
	public void newFanCountsOnTheSettingsTabAndOpensTheFans() throws Exception {
		signIn();
		String uid = String.valueOf(nextUid++);
		person(uid);
		// The other account follows me by showId, which produces the new-fan push.
		post(otherDevice(uid), "/service/user/addFollowUser", "userShowId=" + me.showId);
		assertEquals(1, event(AddFansWallNotification.class).num);
		assertEquals(1, Preference.getFansNotificationNum());
		Host.idle(100);
		assertEquals("+1", text(main, R.id.fans_count_add));
		tap(shown(14), FansUI.class);
	}

	@Test
	public void chatServerNotificationUsesTheAppsText() {
		signIn("900002");
		// Waits until the chat client is logged in as bv101 and contact 102 is stored, since the
		// notification text uses the contact's name.
		Host.waitFor(() -> "bv101".equals(EMChatManager.getInstance().getCurrentUser()) && Contact.fetch(102) != null);
		// Iterates over a copy of the keys, because deleteConversation changes the map. Emptying
		// all conversations makes the counts below start at one.
		for (String user : new ArrayList<String>(EMChatManager.getInstance().getAllConversations().keySet())) {
			EMChatManager.getInstance().deleteConversation(user, false, true);
		}
		// 陈默's phone sends a message to 林晓.
		EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
		m.setFrom("bv102");
		m.setTo("bv101");
		m.addBody(new TextMessageBody("在吗"));
		EMChatManager.getInstance().sendMessage(m, null);
		// sendMessage is expected to raise the notification at once, so it is read without
		// waiting.
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("你的好基友陈默发来了一条消息哦", n.tickerText.toString());
		assertEquals("1个基友，发来了1条消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
