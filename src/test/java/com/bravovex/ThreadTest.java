/*
 * Robolectric tests of the forum thread screen: floors and paging, likes, replies, floor mode,
 * report, delete, moderator actions, forum notifications and voice playback. Each test signs in
 * with Host.signIn and reaches a thread through openThread, which taps through the forum home.
 * Because a ListView only holds views for its visible rows, row and floorRow scroll a position
 * into view before returning its child. overlay and replies find the floor-mode view as the second
 * child of the floor list's parent. backend.hits counts requests per service path, so a test can
 * check how many requests reached the backend.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravovex.backend.Backend;
import com.bravovex.backend.ProfileServices;
import com.bravovex.base.Preference;
import com.bravovex.notification.NotificationConsumer;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.ForumFullFloorView;
import com.bravovex.ui.forum.ForumNotificationUI;
import com.bravovex.ui.forum.ForumReplyAdapter;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A thread's detail, replies, moderation and the forum notifications. */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
	/**
	 * Runs once per test method, because JUnit builds a new instance for each one.
	 */
	private final Backend backend = Backend.start();

	@Test
	public void aThreadOpensWithItsFloorsAndPagesOn() {
		ForumThreadUI ui = openThread(Host.signIn("900002"), "周末去颐和园拍了一组照片");
		String screen = Host.screen(ui);
		assertTrue(screen, screen.contains("王雨") && screen.contains("颐和园的秋天") && screen.contains("48"));
		assertEquals(2, ((ViewGroup) ui.findViewById(R.id.thread_images)).getChildCount());
		// One row for the first floor, ten for the first page of floors, and one trailing row; the
		// first page's next load grows this to 1 + 12 + 1.
		assertEquals(1 + 10 + 1, ui.forumFloorAdapter.getCount());
		View floor = floorRow(ui, 1);
		assertEquals("第2楼", text(floor, R.id.floors));
		assertEquals("光线真好，用的什么相机？", text(floor, R.id.content));
		assertTrue(text(floor, R.id.floor_first_reply).endsWith("就是手机拍的"));
		assertTrue(floor.findViewById(R.id.load_more_reply).isShown());

		scrollToEnd(ui.getFloorListView());
		Host.waitFor(() -> ui.forumFloorAdapter.getCount() == 1 + 12 + 1);
		Host.idle(2000);
		assertEquals("算我一个。", text(floorRow(ui, 12), R.id.content));
		// With every floor loaded, a further scroll to the end must not request getThread again.
		int hits = backend.hits("/service/getThread");
		scrollToEnd(ui.getFloorListView());
		assertEquals("all floors are there", hits, backend.hits("/service/getThread"));

		// Row 0's avatar opens ProfileUI with the thread author's uid.
		floorRow(ui, 0).findViewById(R.id.head_portrait_reply).performClick();
		Intent profile = Host.nextStarted();
		assertEquals(ProfileUI.class.getName(), profile.getComponent().getClassName());
		assertEquals(103, profile.getIntExtra("uid", 0));
	}

	@Test
	public void aLikeReachesTheBackendOnce() {
		MainTabUI main = Host.signIn("900002");
		ForumThreadUI ui = openThread(main, "有人知道英语四级报名");
		View first = floorRow(ui, 0);
		int hits = backend.hits("/service/likeThread");
		// The first tap likes the thread, raising the count to 3 and switching the heart drawable.
		// The second tap still reaches the backend, so hits rises by 2 in total, but the answer is
		// only a toast and the count is unchanged.
		first.findViewById(R.id.like_thread).performClick();
		Host.waitFor(() -> "3".equals(text(first, R.id.praise_count)));
		assertEquals(R.drawable.ic_heart_liked,
				shadowOf(first.findViewById(R.id.praise_img).getBackground()).getCreatedFromResId());
		first.findViewById(R.id.like_thread).performClick();
		Host.waitFor(() -> backend.hits("/service/likeThread") == hits + 2);
		Host.waitFor(() -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3", text(first, R.id.praise_count));

		ui.finish();
		// Reopening reads the count from the backend, which shows the like was stored there.
		ForumThreadUI again = openThread(main, "有人知道英语四级报名");
		assertEquals("3", text(floorRow(again, 0), R.id.praise_count));
	}

	@Test
	public void aReplyToTheThreadAndToAFloorAppears() {
		ForumThreadUI ui = openThread(Host.signIn("900301"), "食堂新开的麻辣香锅窗口");
		int hits = backend.hits("/service/replyThread");
		// This text is rejected before any request: the tip toast shows and the replyThread count
		// does not change.
		send(ui, "加个微信吧");
		assertEquals(ui.getString(R.string.reply_ask_contact_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(hits, backend.hits("/service/replyThread"));

		floorRow(ui, 0).findViewById(R.id.reply_thread).performClick();
		send(ui, "明天中午去试试");
		// The new reply becomes the second floor, which the row labels "第3楼", so the adapter holds
		// 1 + 2 + 1 rows.
		Host.waitFor(() -> ui.forumFloorAdapter.getCount() == 1 + 2 + 1);
		assertEquals(ui.getString(R.string.reply_success), ShadowToast.getTextOfLatestToast());
		View floor = floorRow(ui, 2);
		assertEquals("明天中午去试试", text(floor, R.id.content));
		assertEquals("第3楼", text(floor, R.id.floors));

		// to a floor: the floor opens with the bar on it, and the reply shows under the floor
		floorRow(ui, 1).findViewById(R.id.reply_to).performClick();
		// Lets floor mode open; the reply bar's hint then names the floor's author.
		Host.idle(1000);
		assertEquals("2楼", ui.getActionBar().getTitle());
		assertEquals("回复赵强:", ((EditText) ui.findViewById(R.id.edit)).getHint().toString());
		send(ui, "同感");
		ForumReplyAdapter replies = replies(ui);
		Host.waitFor(() -> replies.getCount() == 1);
		assertEquals("同感", replies.forumFloor.replies.get(0).content);
		assertEquals("赵强", replies.forumFloor.replies.get(0).toName);
	}

	@Test
	public void aReplyToAThreadThatDidNotLoadGetsTheServersAnswer() {
		Host.signIn("900002");
		// Thread "999" fails to load, and the server's message shows in the status text. A reply
		// sent anyway gets the same message back as a toast.
		ForumThreadUI ui = (ForumThreadUI) Host.launch(new Intent(RuntimeEnvironment.getApplication(),
				ForumThreadUI.class).putExtra("id", "999"));
		Host.waitFor(() -> "帖子不存在".equals(text(ui.getWindow().getDecorView(), R.id.status_text)));
		send(ui, "还在吗");
		Host.waitFor(() -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anAnonymousReplyNeedsTheRight() {
		ForumThreadUI ui = openThread(Host.signIn("900002"), "有人知道英语四级报名");
		// Anonymity is switched on before the reply, so the new floor shows the anonymous name.
		// For the moderator account, switching it on is refused with a toast.
		ui.findViewById(R.id.isAnonymity).performClick();
		floorRow(ui, 0).findViewById(R.id.reply_thread).performClick();
		send(ui, "好像是下周五");
		Host.waitFor(() -> ui.forumFloorAdapter.getCount() == 1 + 1 + 1);
		assertEquals("匿名同学", text(floorRow(ui, 1), R.id.name));

		ForumThreadUI moderator = openThread(Host.signIn("900190"), "有人知道英语四级报名");
		moderator.findViewById(R.id.isAnonymity).performClick();
		assertEquals("版主不能匿名评论", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void floorModePagesTheRepliesAndBackLeavesIt() {
		ForumThreadUI ui = openThread(Host.signIn("900002"), "周末去颐和园拍了一组照片");
		// Tapping the floor row itself, not a button on it, enters floor mode: the action bar
		// shows the floor number and the overlay pages in its replies, 7 in this case.
		floorRow(ui, 1).performClick();
		Host.idle(1000);
		assertTrue(ui.getInFloorMode());
		assertEquals("2楼", ui.getActionBar().getTitle());
		ForumReplyAdapter replies = replies(ui);
		Host.waitFor(() -> replies.getCount() == 7);
		assertEquals("下周我也去", replies.forumFloor.replies.get(5).content);
		assertEquals("记得早点去，人少", replies.forumFloor.replies.get(6).content);

		// the header's avatar is the floor's author
		((ListView) overlay(ui).getChildAt(0)).getChildAt(0).findViewById(R.id.head_portrait_reply).performClick();
		assertEquals(102, Host.nextStarted().getIntExtra("uid", 0));

		// Back leaves floor mode, restores the thread title and removes the overlay.
		ui.onBackPressed();
		Host.idle(1000);
		assertFalse(ui.getInFloorMode());
		assertEquals("帖子", ui.getActionBar().getTitle());
		assertNull(overlay(ui));

		// another floor opens the same way
		floorRow(ui, 2).performClick();
		Host.idle(1000);
		ForumReplyAdapter other = replies(ui);
		Host.waitFor(() -> other.getCount() == 2);
		assertEquals("3楼", ui.getActionBar().getTitle());

		// once a thread screen is gone, a floor opened in a new one is drawn in that one's views
		ActivityController<ForumThreadUI> gone = Robolectric.buildActivity(ForumThreadUI.class, ui.getIntent()).setup();
		Host.idle(1000);
		gone.pause().stop().destroy();
		ForumThreadUI next = Robolectric.buildActivity(ForumThreadUI.class, ui.getIntent()).setup().get();
		Host.waitFor(() -> next.forumFloorAdapter.getCount() > 2);
		floorRow(next, 1).performClick();
		Host.idle(1000);
		assertSame(next, ((ListView) overlay(next).getChildAt(0)).getChildAt(0).getContext());
	}

	@Test
	public void aReportAndAnOwnDeleteReachTheBackend() {
		// someone else's floor: open it, report it
		ForumThreadUI ui = openThread(Host.signIn("900002"), "周末去颐和园拍了一组照片");
		floorRow(ui, 1).performClick();
		Host.idle(1000);
		// The more menu's dialog offers report_thread. Confirming it shows a second dialog whose
		// reason is picked by checking a radio button, and the backend then records the report.
		shadowOf(ui).clickMenuItem(R.id.action_more);
		dialog().findViewById(R.id.report_thread).performClick();
		dialog().findViewById(R.id.positive_button).performClick();
		((RadioGroup) dialog().findViewById(R.id.radioGroup1)).check(R.id.eroticism);
		Host.waitFor(() -> ProfileServices.reports().contains("101 threadReply 40001 3"));
		Host.waitFor(() -> "举报回复成功".equals(ShadowToast.getTextOfLatestToast()));
		ui.finish();

		// a floor of one's own: open it, delete it
		ForumThreadUI other = openThread(MainTabUI.mainTabUI, "出一辆九成新的自行车");
		floorRow(other, 0).findViewById(R.id.reply_thread).performClick();
		send(other, "多少钱？");
		Host.waitFor(() -> other.forumFloorAdapter.getCount() == 1 + 1 + 1);
		floorRow(other, 1).performClick();
		Host.idle(1000);
		shadowOf(other).clickMenuItem(R.id.action_more);
		dialog().findViewById(R.id.report_thread).performClick();
		// On a floor of one's own, the same dialog button deletes it and the screen finishes.
		// Reopening the thread shows only the first-floor row and the trailing row.
		dialog().findViewById(R.id.positive_button).performClick();
		Host.waitFor(() -> other.isFinishing());
		assertEquals("删除回复成功", ShadowToast.getTextOfLatestToast());
		ForumThreadUI again = openThread(MainTabUI.mainTabUI, "出一辆九成新的自行车");
		assertEquals(2, again.forumFloorAdapter.getCount());
	}

	@Test
	public void aModeratorsActionReachesTheBackendWhileAPlainUserHasNoModeratorsMenu() {
		ForumThreadUI ui = openThread(Host.signIn("900002"), "宿舍楼下的猫咪今天又来了");
		shadowOf(ui).clickMenuItem(R.id.action_more);
		// A plain user's dialog has report but no silent_host; the moderator's dialog has it, and
		// confirming sends exactly one admin/silenced request.
		assertTrue(dialog().findViewById(R.id.report_thread).isShown());
		assertNull(dialog().findViewById(R.id.silent_host));
		dialog().dismiss();

		ForumThreadUI moderator = openThread(Host.signIn("900190"), "宿舍楼下的猫咪今天又来了");
		int hits = backend.hits("/service/admin/silenced");
		shadowOf(moderator).clickMenuItem(R.id.action_more);
		dialog().findViewById(R.id.silent_host).performClick();
		dialog().findViewById(R.id.positive_button).performClick();
		Host.waitFor(() -> backend.hits("/service/admin/silenced") == hits + 1);
		Host.waitFor(() -> "禁言楼主成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forumNotificationsListAndAReplyFromThemIsSent() {
		Host.signIn("900002");
		// A type-7 message with num 2 posts notification id 4 and sets the forum notification
		// count. Opening its content intent lists 5 rows plus one trailing row, resets the count
		// to 0 and cancels the notification.
		NotificationConsumer.consumeMessage("{\"type\":7,\"num\":2,\"description\":\"有人回复了你\"}");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(manager).getNotification(4) != null);
		assertEquals(2, Preference.getForumNotificationNum());
		Host.launch(shadowOf(shadowOf(manager).getNotification(4).contentIntent).getSavedIntent());
		ForumNotificationUI ui = Host.until(ForumNotificationUI.class);
		ListView list = ((PullToRefreshLoadMoreListView) ui.findViewById(R.id.notification_list)).getRefreshableView();
		Host.waitFor(() -> list.getAdapter().getCount() == 5 + 1);
		assertEquals(0, Preference.getForumNotificationNum());
		assertNull(shadowOf(manager).getNotification(4));
		scrollToEnd(list);
		Host.waitFor(() -> list.getAdapter().getCount() == 6 + 1);
		View row = row(list, 2);
		assertEquals("好听，再来一首！", text(row, R.id.content));
		assertEquals("回复我的话题:录了一段吉他弹唱，第一次发，轻喷。", text(row, R.id.from_content));

		row.findViewById(R.id.head_portrait_reply).performClick();
		assertEquals(102, Host.nextStarted().getIntExtra("uid", 0));
		// Tapping a row opens a dialog: check opens thread 1004, and reply opens the reply bar
		// addressed to the row's author. The bar is hidden again after a successful send.
		row.performClick();
		dialog().findViewById(R.id.check).performClick();
		assertEquals(1004, Host.nextStarted().getIntExtra("id", 0));
		row.performClick();
		dialog().findViewById(R.id.reply).performClick();
		Host.idle(200);
		EditText edit = (EditText) ui.findViewById(R.id.edit);
		assertEquals("回复陈默:", edit.getHint().toString());
		int hits = backend.hits("/service/replyThread");
		edit.setText("谢谢！");
		ui.findViewById(R.id.btn_reply).performClick();
		Host.waitFor(() -> backend.hits("/service/replyThread") == hits + 1);
		Host.waitFor(() -> ui.getString(R.string.reply_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ui.findViewById(R.id.view_reply_bar).isShown());
	}

	@Test
	public void aVoiceClipPlaysAnotherTakesOverAndAClipPlaysAgain() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source reports a 1000 ms duration, and each new player's shadow is recorded in
		// creation order with invalid-state calls emulated.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		ForumThreadUI ui = openThread(Host.signIn("900002"), "录了一段吉他弹唱");
		((ViewGroup) floorRow(ui, 0).findViewById(R.id.thread_voices)).getChildAt(0).performClick();
		Host.waitFor(() -> players.size() == 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		View second = ((ViewGroup) floorRow(ui, 1).findViewById(R.id.floor_voices)).getChildAt(0);
		// Starting a second clip ends the first player without a toast. The second player ends by
		// itself within the 2000 ms idle, and tapping it again creates a third player.
		second.performClick();
		Host.waitFor(() -> players.size() == 2);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		Host.idle(2000);
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
		second.performClick();
		Host.idle(100);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
	}

	// --- the way through the app

	/** From the forum home, the thread whose text starts so. */
	private static ForumThreadUI openThread(MainTabUI main, String text) {
		// Opens the forum tab, then the forum home, and waits for more than ten rows before
		// searching.
		main.findViewById(R.id.tab_icon_forum).performClick();
		main.findViewById(R.id.forum).performClick();
		ForumUI home = Host.until(ForumUI.class);
		ListView list = home.threadListView;
		Host.waitFor(() -> list.getAdapter().getCount() > 10);
		// The scan starts at position 1 and selects each row before reading it, since the row's
		// view exists only while it is on screen. If no row matches, it fails with an
		// AssertionError.
		for (int position = 1; position < list.getAdapter().getCount(); position++) {
			list.setSelection(position);
			Host.idle(100);
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			TextView content = (TextView) row.findViewById(R.id.content);
			if (content != null && content.getText().toString().startsWith(text)) {
				row.findViewById(R.id.root).performClick();
				ForumThreadUI ui = Host.until(ForumThreadUI.class);
				// Returns only after the floor list has an adapter, so callers can read rows at
				// once.
				Host.waitFor(() -> ui.getFloorListView().getAdapter() != null);
				return ui;
			}
		}
		throw new AssertionError("no thread " + text);
	}

	/** Row i of a thread: 0 the first floor, then the floors (scrolled into view). */
	private static View floorRow(ForumThreadUI ui, int i) {
		return row(ui.getFloorListView(), i);
	}

	private static View row(ListView list, int i) {
		list.setSelection(i);
		Host.idle(100);
		// Child indexes count from the first visible row, so the position is shifted by
		// getFirstVisiblePosition.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Writes in the reply bar and sends. */
	private static void send(ForumThreadUI ui, String text) {
		// The idle before lets the reply bar appear; the idle after lets the send begin.
		Host.idle(200);
		((EditText) ui.findViewById(R.id.edit)).setText(text);
		ui.findViewById(R.id.btn_reply).performClick();
		Host.idle(100);
	}

	/** The replies of the floor open in floor mode. */
	private static ForumReplyAdapter replies(ForumThreadUI ui) {
		ListView list = (ListView) overlay(ui).getChildAt(0);
		return (ForumReplyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The floor open in floor mode, or null. */
	private static ForumFullFloorView overlay(ForumThreadUI ui) {
		// In floor mode, child 1 of the floor list's parent is the ForumFullFloorView; otherwise
		// this returns null.
		View v = ((ViewGroup) ui.getFloorListView().getParent()).getChildAt(1);
		return v instanceof ForumFullFloorView ? (ForumFullFloorView) v : null;
	}

	private static Dialog dialog() {
		// Idles first so that the dialog opened by the previous click is the latest one.
		Host.idle(100);
		return ShadowDialog.getLatestDialog();
	}

	/** Scrolls a list to its end as a fling would, which asks it for more. */
	private static void scrollToEnd(ListView list) {
		Host.idle(1000);
		// Scrolls to the last row, the trailing one, and then idles long enough for the scroll and
		// any load-more request to finish.
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		Host.idle(2000);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
