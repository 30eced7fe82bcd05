/*
 * Drives the forum screens end to end under Robolectric: each test signs in again, then walks from
 * the main tab to the forum home, the topic directory, a topic's thread list, the school/all/hot
 * pager, or a web page with its JavaScript bridge. Along the way it asserts what each screen shows
 * and which activity intents it starts. The private helpers at the bottom chain these steps, so a
 * test begins on a screen whose data has already arrived. They rely on Host.until to launch each
 * started activity in turn and on Host.waitFor to keep running the main looper until network
 * answers land.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.backend.Backend;
import com.bravovex.base.Preference;
import com.bravovex.event.NewFeed;
import com.bravovex.event.NewForumNotification;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumThread;
import com.bravovex.net.Api;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.forum.AppInterface;
import com.bravovex.ui.forum.ForumActivityUI;
import com.bravovex.ui.forum.ForumListUI;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumTopicUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.HotForumUI;
import com.bravovex.ui.forum.SchoolForumUI;
import com.bravovex.ui.forum.ThreadListAdapter;
import com.bravovex.ui.forum.ThreadListUI;
import com.bravovex.ui.forum.WebUI;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** The discovery tab and the forum's lists, signed in as 林晓 of 北京大学. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	/**
	 * Kept from Backend.start so tests can read backend.hits(path) as the number of calls a
	 * service path received.
	 */
	private Backend backend;
	private MainTabUI main;

	@Before
	public void signIn() {
		// Signing in again before every test means each one starts from a fresh main tab screen
		// rather than from whatever the previous test left open.
		main = Host.signIn("900002");
		backend = Backend.start();
	}

	@Test
	public void discoveryTabShowsItsMarksAndOpensTheForum() {
		// The forum tab is clicked first so its views are shown; the marks are then driven by
		// setting Preference values and posting the matching events, and idle(100) lets the main
		// looper deliver them.
		main.findViewById(R.id.tab_icon_forum).performClick();
		Preference.setForumNotificationNum(3);
		EventBus.getDefault().post(new NewForumNotification(3));
		Preference.setConfessionFeedUnread(true);
		EventBus.getDefault().post(new NewFeed());
		Host.idle(100);
		assertEquals("3", text(main, R.id.notification_forum_unread_text));
		assertEquals("3", text(main, R.id.main_tab_forum_unread_tv));
		assertTrue(main.findViewById(R.id.biaobai_new_tv).isShown());
		// Only the confession flag was set, so the forum mark must stay hidden even though NewFeed
		// was posted.
		assertFalse(main.findViewById(R.id.forum_new_tv).isShown());

		main.findViewById(R.id.forum).performClick();
		// Host.until throws after its 30 second wait if no ForumUI is launched.
		assertNotNull(Host.until(ForumUI.class));
	}

	@Test
	public void forumHomeShowsBannersTopicsThreadsAndPagesOn() {
		// The flag is static, so it would otherwise carry over from an earlier test in the same
		// process and suppress the guide checked below.
		ForumUI.firstShowGuideShown = false; // a fresh process
		ForumUI home = forumHome();
		assertEquals(3, ((ViewPager) home.findViewById(R.id.profile_image_pager)).getAdapter().getCount());
		assertEquals(6, ((GridView) home.findViewById(R.id.grid_view)).getAdapter().getCount());
		assertTrue(Host.screen(home).contains("今天图书馆三楼的位置全满了"));
		Host.idle(1000);
		// The guide appears only after time passes on the paused clock, hence the 1000 ms idle
		// first.
		assertTrue("the pull-to-refresh guide shows", Host.screen(home).contains(home.getString(R.string.pull_to_refresh_pull_label)));

		LoadMoreListView list = home.threadListView;
		scrollToEnd(list);
		// The adapter counts header and footer views too: one header, a first page of 20 threads
		// and the load-more footer give at least 22.
		Host.waitFor(() -> list.getAdapter().getCount() >= 1 + 20 + 1);
		scrollToEnd(list);
		Host.waitFor(() -> home.listFooterView != null && home.listFooterView.getVisibility() == View.VISIBLE);
		// After the second scroll the footer is visible and nothing more loads; 28 items without
		// footers is one header plus 27 threads, i.e. 20 on the first page and 7 on the second.
		assertEquals(1 + 27, list.getAdapter().getCount() - list.getFooterViewsCount());

		// the first banner opens its topic
		((ViewPager) home.findViewById(R.id.profile_image_pager)).getChildAt(0).performClick();
		// nextStarted only returns the recorded intent; the topic activity is not launched here.
		Intent topic = Host.nextStarted();
		assertEquals(ForumTopicUI.class.getName(), topic.getComponent().getClassName());
		assertEquals("兴趣爱好", ((Forum) topic.getParcelableExtra("forum")).name);
	}

	@Test
	public void topicDirectoryOpensATopicWhoseThreadsShow() {
		ForumUI home = forumHome();
		home.findViewById(R.id.show_all).performClick();
		ForumListUI directory = Host.until(ForumListUI.class);
		// Six topics plus one extra adapter item.
		Host.waitFor(() -> directory.forumListView.getAdapter().getCount() == 6 + 1);
		assertTrue(Host.screen(directory).contains("8个帖子"));

		// a notification arriving while the directory shows lights its bell
		new Thread(() -> EventBus.getDefault().post(new NewForumNotification(2))).start();
		Host.waitFor(() -> "2".equals(text(directory, R.id.notification_unread_text))
				&& directory.findViewById(R.id.notification_unread_text).isShown());

		ForumTopicUI topic = openTopic(directory, "兴趣爱好");
		List<ForumThread> threads = threads(topic.threadListAdapter);
		assertEquals(6, threads.size());
		// Every thread in the topic must carry forum id 3, the same id the bridge test later
		// publishes into.
		for (ForumThread t : threads) {
			assertEquals("3", t.forum.id);
		}
		assertEquals("兴趣爱好", topic.getActionBar().getTitle());
	}

	@Test
	public void rowActionsLikeOnceAndOpenTheThread() {
		ForumTopicUI topic = openTopic(directory(), "校园生活");
		ListView list = topic.threadListView;
		View row = row(list, 1001);
		row.findViewById(R.id.like_layout).performClick();
		// Waiting for exactly one request before the second click; the 500 ms idle afterwards
		// gives a second request time to appear, and the count must still be 1.
		Host.waitFor(() -> backend.hits("/service/likeThread") == 1);
		row.findViewById(R.id.like_layout).performClick();
		Host.idle(500);
		assertEquals(1, backend.hits("/service/likeThread"));
		assertEquals("13", text(row, R.id.like_count));
		assertEquals(R.drawable.ic_heart_liked,
				shadowOf(row.findViewById(R.id.like_image).getBackground()).getCreatedFromResId());
		// Thread 1001 is at index 0 of the adapter, so its model must also record the like, not
		// only its row view.
		assertEquals(1, threads(topic.threadListAdapter).get(0).liked);

		// a tap on a row opens its thread
		int position = list.getHeaderViewsCount() + 1;
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		Intent thread = Host.nextStarted();
		assertEquals(ForumThreadUI.class.getName(), thread.getComponent().getClassName());
		assertEquals(threads(topic.threadListAdapter).get(1).id, thread.getIntExtra("id", 0));
	}

	@Test
	public void rowsShowTheirSingleImageAndOnlyTheirOwnSchool() {
		ForumTopicUI topic = openTopic(directory(), "校园生活");
		ListView list = topic.threadListView;
		// The single image must have been laid out with a nonzero size.
		View image = ((ViewGroup) row(list, 1002).findViewById(R.id.thread_images)).getChildAt(0);
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
		// the row of 1001, reused as the list does for 1005 (third), whose author has no school
		assertEquals("", text(topic.threadListAdapter.getView(2, row(list, 1001), list), R.id.gender_and_address_or_date));
	}

	@Test
	public void rowButtonsOpenTheirTargets() {
		ForumTopicUI topic = openTopic(directory(), "校园生活");
		View row = row(topic.threadListView, 1005);
		row.findViewById(R.id.btn1).performClick();
		Intent thread = Host.nextStarted();
		assertEquals(ForumThreadUI.class.getName(), thread.getComponent().getClassName());
		// This button puts the thread id as a String extra, while a row tap puts it as an int.
		assertEquals("1003", thread.getStringExtra("id"));
		row.findViewById(R.id.btn2).performClick();
		// Host.launch actually creates the second topic activity so its own thread list can be
		// checked.
		ForumTopicUI other = (ForumTopicUI) Host.launch(Host.nextStarted());
		Host.waitFor(() -> threads(other.threadListAdapter).size() == 6);
		assertEquals("兴趣爱好", other.getActionBar().getTitle());
		row.findViewById(R.id.btn3).performClick();
		Intent page = Host.nextStarted();
		assertEquals(WebUI.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/page/forum-week"));
	}

	@Test
	public void schoolAllAndHotListsShowTheirOwnForums() {
		// The pager holds the school page at index 0, the all page at 1 and the hot page at 2.
		forumHome().findViewById(R.id.forum).performClick();
		ForumActivityUI lists = Host.until(ForumActivityUI.class);
		ViewPager pager = (ViewPager) lists.findViewById(R.id.viewpager);
		ThreadListUI school = page(lists, SchoolForumUI.class);
		ThreadListUI all = page(lists, ThreadListUI.class);
		// Both pages load 10 threads; the all list runs from 1001 at its top to 1010 at its
		// bottom.
		Host.waitFor(() -> threads(school.threadListAdapter).size() == 10 && threads(all.threadListAdapter).size() == 10);
		Host.idle(1000);
		assertSchool(threads(school.threadListAdapter));
		assertEquals(1001, threads(all.threadListAdapter).get(0).id);
		assertEquals(1010, threads(all.threadListAdapter).get(9).id);

		pager.setCurrentItem(2, false);
		ThreadListUI hot = page(lists, HotForumUI.class);
		Host.waitFor(() -> threads(hot.threadListAdapter).size() == 8);
		Host.idle(1000);
		// Starting at Integer.MAX_VALUE lets the first thread pass; each next one must have at
		// least 20 likes and no more than the one before, so 35, 28, 28, 20 passes while 20, 25
		// fails.
		int likes = Integer.MAX_VALUE;
		for (ForumThread t : threads(hot.threadListAdapter)) {
			assertTrue(t.likeCount >= 20 && t.likeCount <= likes);
			likes = t.likeCount;
		}

		// back on the school page after the pager dropped its view, it is still the school's list
		assertEquals(null, school.getView());
		pager.setCurrentItem(0, false);
		Host.waitFor(() -> threads(school.threadListAdapter).size() == 10);
		Host.idle(1000);
		assertSchool(threads(school.threadListAdapter));

		// at its end it loads its last page and ends that load; after a pull to refresh its end loads that page again
		scrollToEnd(school.threadListView);
		// The end of the list loads 6 more threads, 10 to 16; the visible footer with its progress
		// bar gone shows that the load ended.
		Host.waitFor(() -> threads(school.threadListAdapter).size() == 16);
		Host.idle(1000);
		assertEquals(View.VISIBLE, school.listFooterView.getVisibility());
		assertEquals(View.GONE, school.threadListView.findViewById(R.id.load_more_footer)
				.findViewById(R.id.load_more_progressBar).getVisibility());
		school.pullToRefreshListView.setRefreshing();
		// A refresh drops the list back to its first 10 threads, so a second scroll has to reach
		// 16 again.
		Host.waitFor(() -> threads(school.threadListAdapter).size() == 10);
		scrollToEnd(school.threadListView);
		Host.waitFor(() -> threads(school.threadListAdapter).size() == 16);
	}

	/**
	 * Exactly 10 threads, each carrying the same school string.
	 */
	private static void assertSchool(List<ForumThread> threads) {
		assertEquals(10, threads.size());
		for (ForumThread t : threads) {
			assertEquals("北京大学", t.school);
		}
	}

	@Test
	public void allListFallsBackOnItsCachedPageWhenTheServerFails() {
		ForumUI home = forumHome();
		home.findViewById(R.id.forum).performClick();
		ForumActivityUI lists = Host.until(ForumActivityUI.class);
		Host.waitFor(() -> threads(page(lists, ThreadListUI.class).threadListAdapter).size() == 10);
		// Finishing the first lists activity lets the next forum click start a new one.
		lists.finish();

		// without a session the server refuses; the user is on the all list, leaves and comes back
		Api.get().clearCookie();
		home.findViewById(R.id.forum).performClick();
		// Built through an ActivityController rather than Host.launch so the test can pause and
		// resume it later.
		ActivityController<ForumActivityUI> offline = Robolectric.buildActivity(ForumActivityUI.class,
				Host.nextStarted()).setup();
		((ViewPager) offline.get().findViewById(R.id.viewpager)).setCurrentItem(1, false);
		ThreadListUI all = page(offline.get(), ThreadListUI.class);
		Host.waitFor(() -> "请先登录".equals(text(all.getView(), R.id.status_text)));
		assertEquals(0, threads(all.threadListAdapter).size());
		// Pause and resume make the list load again; the session is still cleared, yet 10 threads
		// appear, those the first activity loaded.
		offline.pause().resume();
		Host.waitFor(() -> threads(all.threadListAdapter).size() == 10);
	}

	@Test
	public void webPageBridgeSendsAReply() {
		WebUI web = weekPage();
		WebView webView = ((PullToRefreshWebView) web.findViewById(R.id.webview)).getRefreshableView();
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.endsWith("/page/forum-week"));
		// The WebView's cookies for the page URL must already hold the app's session.
		assertTrue(CookieManager.getInstance().getCookie(url).contains("session="));

		// the page's reply link: thread 1005, its author (user 1), a new floor (reply id 0)
		AppInterface bridge = (AppInterface) shadowOf(webView).getJavascriptInterface("AppInterface");
		bridge.replyThread(1005, 1, 0, "小助手");
		Host.idle(300);
		EditText edit = (EditText) web.findViewById(R.id.edit);
		assertTrue(web.findViewById(R.id.reply_bar).isShown());
		assertEquals("回复小助手:", edit.getHint().toString());
		edit.setText("周六见");
		web.findViewById(R.id.btn_reply).performClick();
		// The reply result comes back to the page by loading a javascript: URL that calls
		// onReplySuccess with thread 1005 and reply id 0 first, and that URL also carries the
		// typed text.
		Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onReplySuccess(1005,0,"));
		assertEquals(web.getString(R.string.reply_success), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("周六见"));

		// the page asks to publish in topic 3 with its background image
		bridge.publishThread(3, url, "http://img.example/bg.png", 0, "说说本周活动", 3);
		Host.idle(100);
		Intent publish = Host.nextStarted();
		assertEquals("3", ((Forum) publish.getParcelableExtra("forum")).id);
		Activity compose = Host.launch(publish);
		assertEquals("说说本周活动", ((EditText) compose.findViewById(R.id.publish_content)).getHint().toString());
	}

	@Test
	public void backOnAWebPageWithSectionsPopsOneAndStays() {
		WebUI web = weekPage();
		WebView webView = ((PullToRefreshWebView) web.findViewById(R.id.webview)).getRefreshableView();
		((AppInterface) shadowOf(webView).getJavascriptInterface("AppInterface")).setSectionCount(2);
		web.onBackPressed();
		assertEquals("javascript:window.popSection && popSection()", shadowOf(webView).getLastLoadedUrl());
		assertFalse(web.isFinishing());
	}

	// --- the way through the app

	/** The web page of a topic's weekly thread (its row's third button). */
	private WebUI weekPage() {
		// Set before the WebUI is launched, so the activity starts with external storage reported
		// as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ForumTopicUI topic = openTopic(directory(), "校园生活");
		row(topic.threadListView, 1005).findViewById(R.id.btn3).performClick();
		return (WebUI) Host.launch(Host.nextStarted());
	}


	private ForumUI forumHome() {
		main.findViewById(R.id.tab_icon_forum).performClick();
		main.findViewById(R.id.forum).performClick();
		ForumUI home = Host.until(ForumUI.class);
		// More than 10 adapter items means the header and the first page of threads have arrived.
		Host.waitFor(() -> home.threadListView.getAdapter().getCount() > 10);
		return home;
	}

	private ForumListUI directory() {
		forumHome().findViewById(R.id.show_all).performClick();
		ForumListUI directory = Host.until(ForumListUI.class);
		Host.waitFor(() -> directory.forumListView.getAdapter().getCount() == 6 + 1);
		return directory;
	}

	/**
	 * Only rows currently laid out are searched, so the topic must be visible without scrolling;
	 * rows lacking a name view are skipped.
	 */
	private static ForumTopicUI openTopic(ForumListUI directory, String name) {
		ListView list = directory.forumListView;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.text_forum_name);
			if (title != null && name.equals(title.getText().toString())) {
				row.findViewById(R.id.root).performClick();
				ForumTopicUI topic = Host.until(ForumTopicUI.class);
				// Returns only once the topic's thread list holds at least one thread.
				Host.waitFor(() -> threads(topic.threadListAdapter).size() > 0);
				return topic;
			}
		}
		throw new AssertionError("no topic " + name);
	}

	/** The row view showing a thread (scrolled into view). */
	private static View row(ListView list, int threadId) {
		List<ForumThread> threads = threads((ThreadListAdapter) ((HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter());
		for (int i = 0; i < threads.size(); i++) {
			if (threads.get(i).id == threadId) {
				int position = list.getHeaderViewsCount() + i;
				list.setSelection(position);
				Host.idle(100);
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no thread " + threadId);
	}

	/** Scrolls a list to its end as a fling would, which asks it for more. */
	private static void scrollToEnd(ListView list) {
		// The idle first lets pending layout settle; the smooth scroll then runs over the 2000 ms
		// that follow.
		Host.idle(1000);
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		Host.idle(2000);
	}

	private static ThreadListUI page(FragmentActivity activity, Class<? extends ThreadListUI> cls) {
		Host.idle(100);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// An exact class match is needed because the school and hot pages extend ThreadListUI,
			// and an instanceof test would match them when looking for the all page.
			if (f != null && f.getClass() == cls) {
				return (ThreadListUI) f;
			}
		}
		throw new AssertionError("no page " + cls.getSimpleName());
	}

	private static List<ForumThread> threads(ThreadListAdapter adapter) {
		// A fragment may not have built its adapter yet, so this returns an empty list instead,
		// letting waitFor conditions poll before the list exists.
		return adapter == null ? Collections.<ForumThread>emptyList() : adapter.getList();
	}

	/**
	 * Reads a TextView by id from an activity's window.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a TextView by id from within one view, such as a list row or a fragment's root.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
