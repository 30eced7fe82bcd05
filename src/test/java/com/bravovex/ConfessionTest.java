/*
 * Drives the confession wall, its compose screen, the forum publish screen and phone binding under
 * Robolectric against the in-process Backend, signing in through Host before each test and
 * clearing published confessions after it. Each test reaches its screens the way a user would,
 * from the main tab's buttons, and then checks both the views and what ConfessionServices or the
 * backend store recorded. The app's uploads do not run by themselves: uploadNotification takes the
 * started PublishService intent and runs it, so a compose screen must have sent before upload() is
 * called. Helpers at the end make photos, feed them in as album results and read texts.
 */
package com.bravovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.backend.Backend;
import com.bravovex.backend.ConfessionServices;
import com.bravovex.base.Preference;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumThread;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumTopicUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.confession.BindPhoneNumUI;
import com.bravovex.ui.forum.confession.ConfessionListUI;
import com.bravovex.ui.forum.confession.ConfessionUI;
import com.bravovex.ui.forum.confession.RenrenFriendsUI;
import com.bravovex.ui.forum.publish.AbstractUploadServiceReceiver;
import com.bravovex.ui.forum.publish.PublishService;
import com.bravovex.ui.forum.publish.PublishUI;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The confession wall, publishing and phone binding, signed in as 林晓 (Renren 900002). */
@RunWith(RobolectricTestRunner.class)
public class ConfessionTest {
	/**
	 * Started after sign-in; tests use it to count requests by service path and to read accounts
	 * from its store.
	 */
	private Backend backend;
	/**
	 * Main tab of the signed-in account; every navigation helper starts from it, so a test that
	 * signs in another account must reassign it first.
	 */
	private MainTabUI main;

	/**
	 * Photos written by photo() live here and are deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void signIn() {
		main = Host.signIn("900002");
		backend = Backend.start();
	}

	@After
	public void takeOffWhatWasPublished() {
		// Confessions published by one test would otherwise stay in ConfessionServices, and a
		// later refreshed() could meet them at the top of the wall.
		ConfessionServices.clearPublished();
	}

	@Test
	public void wallListsPagesRefreshesAndOpensRows() {
		// Fifteen seeded confessions, the last newest, so the wall's first item is number 14.
		for (int i = 0; i < 15; i++) {
			ConfessionServices.confess(102, "同学" + i, "第" + i + "条表白");
		}
		ConfessionListUI wall = wall();
		ListView list = wall.threadListView;
		assertEquals("第14条表白", thread(wall, 0).content);
		// The page notice appears after a delay and is gone within six more seconds of the looper
		// clock.
		Host.idle(2000);
		assertTrue("the page notice shows", Host.screen(wall).contains("表白墙：勇敢一点"));
		Host.idle(4000);
		assertFalse("then fades", Host.screen(wall).contains("表白墙：勇敢一点"));

		// Reaching the end asks for the next page; 18 items means it has arrived, and the footer
		// then stays visible.
		scrollToEnd(list);
		Host.waitFor(() -> wall.threadListAdapter.getCount() == 18);
		Host.idle(1000);
		assertEquals(View.VISIBLE, wall.listFooterView.getVisibility());

		// far down the wall, a double tap on the title goes back to the top
		scrollToEnd(list);
		// Two taps with no idle in between carry the same uptime, which the title takes as a
		// double tap.
		assertTrue(wall.findViewById(R.id.click_to_top).isShown());
		tap(wall.findViewById(R.id.click_to_top));
		tap(wall.findViewById(R.id.click_to_top));
		Host.idle(100);
		assertEquals(0, list.getFirstVisiblePosition());
		assertTrue(wall.findViewById(R.id.title).isShown());

		// a row opens its thread
		int position = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getChildAt(position), position, 0);
		Intent open = Host.nextStarted();
		assertEquals(ForumThreadUI.class.getName(), open.getComponent().getClassName());
		assertEquals(thread(wall, 1).id, open.getIntExtra("id", 0));
		// one with a button runs it instead: this one's writes a confession
		assertEquals(1024, thread(wall, 17).id);
		// A null view shows that the button row is handled by position alone.
		list.performItemClick(null, list.getHeaderViewsCount() + 17, 0);
		assertEquals(ConfessionUI.class.getName(), Host.nextStarted().getComponent().getClassName());

		// a new confession flagged unread refreshes the wall when it shows again
		ConfessionServices.confess(103, "新同学", "刚刚写的表白");
		// onResume is called directly; with the unread flag set the wall reloads and clears the
		// flag once it has the new confession on top.
		Preference.setConfessionFeedUnread(true);
		wall.onResume();
		Host.waitFor(() -> "刚刚写的表白".equals(thread(wall, 0).content));
		assertFalse(Preference.getConfessionFeedUnread());
	}

	@Test
	public void wallSearchesByNameLikesAndReplies() {
		ConfessionListUI wall = wall();
		EditText search = (EditText) wall.findViewById(R.id.search);
		ListView results = (ListView) wall.findViewById(R.id.search_list);
		search.setText("男生");
		Host.waitFor(() -> results.isShown() && results.getChildCount() > 0);
		View row = results.getChildAt(0);
		assertEquals("致三教302靠窗的男生：你看书的样子真好看。", text(row, R.id.content));
		// The count is read before the like and must be one higher only after the backend has seen
		// a likeThread request.
		int likes = Integer.parseInt(text(row, R.id.like_count));
		row.findViewById(R.id.like_layout).performClick();
		Host.waitFor(() -> backend.hits("/service/likeThread") > 0);
		assertEquals(String.valueOf(likes + 1), text(row, R.id.like_count));
		row.findViewById(R.id.reply).performClick();
		Intent reply = Host.nextStarted();
		assertEquals(ForumThreadUI.class.getName(), reply.getComponent().getClassName());
		assertEquals(1008, reply.getIntExtra("id", 0));
		// The reply button opens the thread with a reply extra of 1, unlike a plain row tap.
		assertEquals(1, reply.getIntExtra("reply", 0));

		search.setText("没有这个人");
		// The status view is checked for null first, since before an empty search it may not exist
		// yet.
		Host.waitFor(() -> wall.searchStatusView != null && wall.searchStatusView.isShown());
		assertEquals(wall.getString(R.string.biaobai_search_no_results), text(wall.searchStatusView, R.id.no_more));
	}

	@Test
	public void confessionToARenrenFriendReachesTheWallWithItsPhotos() throws Exception {
		ConfessionListUI wall = wall();
		ConfessionUI compose = compose(wall, "小芳", "从第一次见到你就喜欢你了");
		File[] photos = { photo("a", 0xcc3333), photo("b", 0x3333cc) };
		pickPhoto(compose, photos[0]);
		pickPhoto(compose, photos[1]);
		// Sending first asks whether to tell the recipient; the positive button says yes, and the
		// next dialog offers where to pick them from.
		shadowOf(compose).clickMenuItem(R.id.action_more);
		assertEquals(compose.getString(R.string.confession_whether_inform), dialogText(R.id.title));
		click(R.id.positive_button); // tell them
		ShadowDialog.getLatestDialog().findViewById(R.id.select_confession_from_renren).performClick();

		// the friends picker: the Renren friends of the account, page by page, and its search
		IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		RenrenFriendsUI friends = Robolectric.buildActivity(RenrenFriendsUI.class, pick.intent).setup().get();
		ListView list = friends.getFriendsListView();
		// The adapter holds one item beyond the friends, so 20 + 1 is the first page of 20 and 24
		// + 1 the count after the second page.
		Host.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		scrollToEnd(list);
		Host.waitFor(() -> list.getAdapter().getCount() == 24 + 1);
		Host.idle(1000);
		((EditText) friends.findViewById(R.id.search)).setText("王");
		Host.waitFor(() -> list.getAdapter().getCount() == 1 + 1 && list.getChildCount() > 0);
		assertEquals("清华大学", text(list.getChildAt(0), R.id.renn_education));
		Host.idle(1000);
		// The empty-search toast must not show after a search that found a friend.
		assertNotEquals(friends.getString(R.string.search_renren_empty_friends), ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
		shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(friends).getResultIntent());

		// The confirmation names the picked friend; accepting it finishes compose and starts the
		// upload service.
		assertEquals("通过人人告诉TA：王芳", dialogText(R.id.message));
		click(R.id.positive_button);
		assertTrue(compose.isFinishing());
		assertEquals("发送成功", upload());

		ForumThread mine = refreshed(wall, "从第一次见到你就喜欢你了");
		assertEquals("王芳", mine.title);
		assertEquals(1, mine.isAnonymity);
		assertServed(mine, photos);
		// The backend keeps whom the confession was sent to: the friend's id, type 2 and the share
		// flag.
		ConfessionServices.Confession to = ConfessionServices.confession(mine.id);
		assertEquals("900102", to.toId);
		assertEquals(2, to.toType);
		assertEquals(1, to.share);

		// and the wall's search finds it by the name, with its photos
		((EditText) wall.findViewById(R.id.search)).setText("王芳");
		ListView results = (ListView) wall.findViewById(R.id.search_list);
		Host.waitFor(() -> results.getChildCount() > 0);
		// The search result row shows both photos as two child views.
		assertEquals(2, ((ViewGroup) results.getChildAt(0).findViewById(R.id.thread_images)).getChildCount());
	}

	@Test
	public void confessionByQQNumberTakesTenPhotosAtMost() throws Exception {
		ConfessionListUI wall = wall();
		ConfessionUI compose = compose(wall, "小明", "周五晚上图书馆见");
		// Each photo gets its own colour: i = 0 gives 0x101010, i = 9 gives 0xa0a0a0.
		File[] photos = new File[10];
		for (int i = 0; i < 10; i++) {
			photos[i] = photo("p" + i, 0x101010 * (i + 1));
			pickPhoto(compose, photos[i]);
		}
		View add = compose.findViewById(R.id.publish_add_photo);
		// After the tenth photo the add button hides, so no more can be picked.
		assertFalse("no eleventh photo", add.isShown());
		// the thumbnails wrap into rows; deleting one of a later row removes its own photo
		ViewGroup rows = (ViewGroup) compose.findViewById(R.id.photo_holder);
		// thumbnail() counts across all rows, so index 4 is the fifth photo wherever the wrap puts
		// it; deleting it brings the add button back and drops photos[4] from what is served.
		assertTrue(rows.getChildCount() > 2);
		thumbnail(rows, 4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertTrue(add.isShown());

		shadowOf(compose).clickMenuItem(R.id.action_more);
		click(R.id.positive_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.select_confession_from_qq).performClick();
		EditText qq = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input);
		// A number with a letter in it is refused with a toast and the dialog stays, so the next
		// text can be typed into the same field.
		qq.setText("12a45");
		click(R.id.positive_button);
		assertEquals(compose.getString(R.string.input_qq_error), ShadowToast.getTextOfLatestToast());
		qq.setText("123456789");
		click(R.id.positive_button);
		assertEquals("通过QQ告诉TA：小明", dialogText(R.id.message));
		click(R.id.positive_button);
		assertEquals("发送成功", upload());

		ForumThread mine = refreshed(wall, "周五晚上图书馆见");
		// Served in the order picked, with the deleted fifth photo missing.
		assertServed(mine, photos[0], photos[1], photos[2], photos[3], photos[5], photos[6], photos[7], photos[8],
				photos[9]);
		ConfessionServices.Confession to = ConfessionServices.confession(mine.id);
		assertEquals("123456789", to.toId);
		assertEquals(3, to.toType);
	}

	@Test
	public void forumPostWithTwoPhotosShowsInItsTopic() throws Exception {
		ForumTopicUI topic = topic("兴趣爱好");
		topic.findViewById(R.id.publish_btn).performClick();
		PublishUI compose = (PublishUI) Host.launch(Host.nextStarted());
		EditText content = (EditText) compose.findViewById(R.id.publish_content);
		// The content hint carries the topic's name from the topic screen that opened it.
		assertEquals(" #兴趣爱好#", content.getHint().toString());
		((EditText) compose.findViewById(R.id.publish_title)).setText("周末读书会");
		content.setText("一起读书");
		// Content this short is refused with a toast and the form stays open.
		shadowOf(compose).clickMenuItem(R.id.action_more);
		assertEquals(compose.getString(R.string.publish_content_length_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(compose.isFinishing());

		content.setText("这周六下午三点在图书馆二楼一起读书");
		File[] photos = { photo("c", 0xaa6600), photo("d", 0x0066aa) };
		pickPhoto(compose, photos[0]);
		pickPhoto(compose, photos[1]);
		shadowOf(compose).clickMenuItem(R.id.action_more);
		assertTrue(compose.isFinishing());
		// The receiver must be registered before upload() runs the service, or its broadcasts are
		// missed.
		List<String> heard = listen();
		assertEquals("发布成功", upload());
		Host.waitFor(() -> heard.contains("completed 200"));
		assertTrue(heard.contains("progress 100"));

		// Opening the topic again loads it fresh, so the new post is first and belongs to forum
		// "3".
		ForumTopicUI again = topic("兴趣爱好");
		ForumThread mine = again.threadListAdapter.getList().get(0);
		assertEquals("周末读书会", mine.title);
		assertEquals("3", mine.forum.id);
		assertServed(mine, photos);
	}

	@Test
	public void failedUploadReopensTheFormFilledInToSendAgain() throws Exception {
		ConfessionListUI wall = wall();
		ConfessionUI compose = compose(wall, "小红", "我想和你一起看电影");
		File photo = photo("e", 0x33aa33);
		pickPhoto(compose, photo);
		shadowOf(compose).clickMenuItem(R.id.action_more);
		click(R.id.positive_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.select_confession_from_qq).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("54321");
		// The first positive button accepts the number, the second confirms the send.
		click(R.id.positive_button);
		click(R.id.positive_button);

		// the session has lapsed when the upload runs
		PersistentCookieStore cookies = Api.getCookieStore(compose);
		// The cookies are copied before clearCookie empties the store, then put back after the
		// failure so the retry runs signed in.
		List<Cookie> session = new ArrayList<Cookie>(cookies.getCookies());
		Api.get().clearCookie();
		List<String> heard = listen();
		Notification failed = uploadNotification();
		assertEquals("表白发送失败,点击重试", text(failed));
		Host.waitFor(() -> heard.contains("error 请先登录"));
		for (Cookie c : session) {
			cookies.addCookie(c);
		}

		// The failure notification's PendingIntent reopens ConfessionUI with title and content
		// filled in; one send then starts the upload without the dialogs of the first try, keeping
		// the number and share flag.
		ConfessionUI again = (ConfessionUI) Host.launch(shadowOf(failed.contentIntent).getSavedIntent());
		assertEquals("小红", ((EditText) again.findViewById(R.id.publish_title)).getText().toString());
		assertEquals("我想和你一起看电影", ((EditText) again.findViewById(R.id.publish_content)).getText().toString());
		shadowOf(again).clickMenuItem(R.id.action_more);
		assertEquals("发送成功", upload());
		ForumThread mine = refreshed(wall, "我想和你一起看电影");
		assertServed(mine, photo);
		ConfessionServices.Confession to = ConfessionServices.confession(mine.id);
		assertEquals("54321", to.toId);
		assertEquals(1, to.share);
	}

	@Test
	public void phoneBindingTakesOnlyTheCodeSent() {
		// Another account, so main is replaced and the wall opened from the new main tab.
		main = Host.signIn("900031");
		ConfessionListUI wall = wall();
		ListView list = wall.threadListView;
		// Tapping the first child of the list starts binding for result with REQ_BIND_PHONE.
		list.getChildAt(0).performClick();
		IntentForResult start = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals(ConfessionListUI.REQ_BIND_PHONE, start.requestCode);
		BindPhoneNumUI bind = Robolectric.buildActivity(BindPhoneNumUI.class, start.intent).setup().get();
		// The title is looked up from the decor view so the window's own title bar is searched.
		assertEquals("its own title bar", "绑定手机号", text(bind.getWindow().getDecorView(), R.id.title));

		((EditText) bind.findViewById(R.id.yourself_ph_num)).setText("13800001234");
		bind.findViewById(R.id.get_check_code).performClick();
		Host.waitFor(() -> bind.getString(R.string.send_sucess).equals(ShadowToast.getTextOfLatestToast()));
		// After a code is sent the button counts down from 60 and stays disabled.
		assertEquals("获取验证码(60)", text(bind.getWindow().getDecorView(), R.id.get_check_code));
		assertFalse(bind.findViewById(R.id.get_check_code).isEnabled());
		String code = ConfessionServices.smsCode("13800001234");

		((EditText) bind.findViewById(R.id.check_code)).setText("000000".equals(code) ? "111111" : "000000");
		bind.findViewById(R.id.bind).performClick();
		Host.waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bind.isFinishing());

		((EditText) bind.findViewById(R.id.check_code)).setText(code);
		bind.findViewById(R.id.bind).performClick();
		Host.waitFor(bind::isFinishing);
		assertEquals(bind.getString(R.string.bind_sucess), ShadowToast.getTextOfLatestToast());
		// A bound result stores the number both on the current user and on the backend account,
		// and once handed back the wall drops its header.
		assertEquals(BindPhoneNumUI.RESULT_BOUND_SUCCESS, shadowOf(bind).getResultCode());
		assertEquals("13800001234", User.current().phoneNum);
		assertEquals("13800001234", backend.store.byIdentity("renren:900031").phoneNum);
		shadowOf(wall).receiveResult(start.intent, BindPhoneNumUI.RESULT_BOUND_SUCCESS, null);
		assertEquals(0, list.getHeaderViewsCount());
	}

	// --- the way through the app

	private ConfessionListUI wall() {
		main.findViewById(R.id.tab_icon_forum).performClick();
		main.findViewById(R.id.biaobai_wall).performClick();
		ConfessionListUI wall = Host.until(ConfessionListUI.class);
		Host.waitFor(() -> wall.threadListAdapter.getCount() > 0);
		return wall;
	}

	/**
	 * Opens compose from the wall's title button and fills recipient name and content.
	 */
	private ConfessionUI compose(ConfessionListUI wall, String to, String content) {
		wall.findViewById(R.id.title_right_text).performClick();
		ConfessionUI compose = (ConfessionUI) Host.launch(Host.nextStarted());
		((EditText) compose.findViewById(R.id.publish_title)).setText(to);
		((EditText) compose.findViewById(R.id.publish_content)).setText(content);
		return compose;
	}

	/**
	 * Waits for more than ten items on the forum home, then taps every grid cell whose name
	 * matches and waits for the topic's first threads.
	 */
	private ForumTopicUI topic(String name) {
		main.findViewById(R.id.tab_icon_forum).performClick();
		main.findViewById(R.id.forum).performClick();
		ForumUI home = Host.until(ForumUI.class);
		Host.waitFor(() -> home.threadListView.getAdapter().getCount() > 10);
		GridView grid = (GridView) home.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.equals(text(grid.getChildAt(i), R.id.name))) {
				grid.getChildAt(i).findViewById(R.id.itemlayout).performClick();
			}
		}
		ForumTopicUI topic = Host.until(ForumTopicUI.class);
		Host.waitFor(() -> topic.threadListAdapter != null && topic.threadListAdapter.getList().size() > 0);
		return topic;
	}

	/** A JPEG of one colour, as the album would give it. */
	private File photo(String name, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		File file = folder.newFile(name + ".jpg");
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** Adds a photo through the add button and the album. */
	private static void pickPhoto(Activity compose, File file) {
		compose.findViewById(R.id.publish_add_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.from_album_layout).performClick();
		IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Host.idle(100);
	}

	/** The n-th photo thumbnail over the rows of a photo holder. */
	private static View thumbnail(ViewGroup holder, int n) {
		List<View> thumbnails = new ArrayList<View>();
		for (int r = 0; r < holder.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) holder.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i) instanceof ImageView) {
					thumbnails.add(row.getChildAt(i));
				}
			}
		}
		return thumbnails.get(n);
	}

	/**
	 * Reads from the latest dialog, so it must be called before another dialog opens.
	 */
	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Clicks in the latest dialog only.
	 */
	private static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** What a receiver of the upload's status broadcasts hears. */
	private static List<String> listen() {
		List<String> heard = new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerReceiver(new AbstractUploadServiceReceiver() {
			public void onProgress(int progress) {
				heard.add("progress " + progress);
			}

			public void onError(String message) {
				heard.add("error " + message);
			}

			public void onCompleted(int serverResponseCode, String serverResponseMessage) {
				heard.add("completed " + serverResponseCode);
			}
		}, new IntentFilter(PublishService.BROADCAST_ACTION));
		return heard;
	}

	/** Runs the upload the app started, as the system would; returns its last notification. */
	private static Notification uploadNotification() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		int shown = notifications.getAllNotifications().size();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PublishService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PublishService.class, service).create().startCommand(0, 1);
		Host.waitFor(() -> notifications.getAllNotifications().size() > shown
				&& (notifications.getAllNotifications().get(shown).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		return notifications.getAllNotifications().get(shown);
	}

	private static String upload() {
		return text(uploadNotification());
	}

	/**
	 * The final notification's text is the result message the tests compare.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Pulls the wall to refresh; returns its first thread once it has this content. */
	private static ForumThread refreshed(ConfessionListUI wall, String content) {
		wall.pullToRefreshListView.setRefreshing();
		Host.waitFor(() -> content.equals(thread(wall, 0).content));
		Host.idle(1000);
		return thread(wall, 0);
	}

	/** The thread's images are the photos, served back as they were sent. */
	private static void assertServed(ForumThread thread, File... photos) throws IOException {
		assertEquals(photos.length, thread.images.size());
		for (int i = 0; i < photos.length; i++) {
			ForumImage image = thread.images.get(i);
			assertEquals(64, image.width);
			try (InputStream in = new URL(image.url).openStream()) {
				assertArrayEquals(Files.readAllBytes(photos[i].toPath()), in.readAllBytes());
			}
		}
	}

	/** Scrolls a list to its end as a fling would. */
	private static void scrollToEnd(ListView list) {
		Host.idle(1000);
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		Host.idle(2000);
	}

	/**
	 * Down and up at the same time and at 0,0, so two calls in a row act as a double tap.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Adapter item i, with no header offset.
	 */
	private static ForumThread thread(ConfessionListUI wall, int i) {
		return (ForumThread) wall.threadListAdapter.getItem(i);
	}
}
