/*
 * Exercises the picture wall, its comment floors and replies, the notification list, the single
 * feed screen and photo upload under Robolectric against the in-process Backend. Each test signs
 * in through Host and mostly reaches FeedListUI from the main tab with openWall, then checks both
 * what the views show and what FeedServices or the backend's account store now holds. Paging is
 * driven by real touch drags in drag and loadAll and measured by the backend's hit count on the
 * list service. Rows are found by picture id through ids and row, so positions on screen do not
 * matter. The uploader account's pictures are cleared after each test.
 */
package com.bravovex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.backend.Account;
import com.bravovex.backend.Backend;
import com.bravovex.backend.FeedServices;
import com.bravovex.base.Preference;
import com.bravovex.event.NewPhotoWallNotification;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedNotification;
import com.bravovex.model.FeedReply;
import com.bravovex.net.Api;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.widget.HeartLayout;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.feed.FeedFullFloorView;
import com.bravovex.ui.feed.FeedListFullFloorView;
import com.bravovex.ui.feed.FeedListOfView;
import com.bravovex.ui.feed.FeedListUI;
import com.bravovex.ui.feed.FeedNotificationAdapter;
import com.bravovex.ui.feed.FeedNotificationUI;
import com.bravovex.ui.feed.FeedReplyAdapter;
import com.bravovex.ui.feed.FeedUI;
import com.bravovex.ui.setting.AddPictureUI;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The picture wall, signed in as 林晓 (account 101), whose photo 1011 has two comments
 * (陈默's and 王雨's, which has a reply) and a like of 周婷's; 周婷's photo 1051 has twelve comments,
 * the first with twelve replies.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * Identity of the account the upload test signs in as; its pictures are cleared after every
	 * test.
	 */
	private static final String UPLOADER = "900780";
	/**
	 * One of the seeded comments on 1011; replies are told apart by which floor's text precedes
	 * them.
	 */
	private static final String LONG_COMMENT = "这是哪里？看起来好漂亮，下次我也想去那里拍几张照片";
	private Backend backend;
	private MainTabUI main;

	@Before
	public void signIn() {
		main = Host.signIn("900002");
		backend = Backend.start();
	}

	/** The pair tab offers anyone with a picture: the uploader's stays out of the other tests. */
	@After
	public void dropUploads() {
		// The uploader may have no account in the store, so null is checked.
		Account uploader = backend.store.byIdentity("renren:" + UPLOADER);
		if (uploader != null) {
			uploader.pictures.clear();
		}
	}

	/**
	 * Each row shows the floors that came with its picture, then its first page of floors; rows
	 * bound at the same time each get their own page (currentPage was shared, so one row showed
	 * its first floors twice). A tall screen binds the first rows together.
	 */
	@Test
	@Config(qualifiers = "h900dp")
	public void wallListsTwoPagesWithTheirCommentFloorsLikesAndBadge() {
		// The badge starts at the stored count, then follows the event posted on EventBus.
		Preference.setPhotoNotificationNum(2);
		FeedListUI wall = openWall().get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		Host.idle(1000);
		assertEquals("照片墙", text(wall, R.id.title));
		assertEquals("2", text(wall, R.id.notification_unread_text));
		EventBus.getDefault().post(new NewPhotoWallNotification(3));
		Host.idle(100);
		assertEquals("3", text(wall, R.id.notification_unread_text));

		// Both comments on 1011 fit on the first page, so the more-replies link stays hidden.
		View mine = row(wall, 1011);
		assertEquals(asList("拍得真好", LONG_COMMENT), floors(mine));
		assertFalse(mine.findViewById(R.id.load_more_reply).isShown());
		View many = row(wall, 1051);
		assertEquals(asList("第一", "评论2", "评论3", "评论4", "评论5", "评论6", "评论7", "评论8", "评论9", "评论10"),
				floors(many));
		// Ten of twelve comments show; the link names the remaining 2, and tapping it loads them
		// and hides itself.
		TextView more = (TextView) many.findViewById(R.id.load_more_reply);
		assertEquals("查看剩余2条评论", more.getText().toString());
		more.performClick();
		Host.waitFor(() -> floors(many).size() == 12);
		assertEquals("评论12", floors(many).get(11));
		assertFalse(more.isShown());
		assertEquals(asList("好安静的图书馆"), floors(row(wall, 1031)));

		// a double tap on a picture likes it, with a heart
		View picture = row(wall, 1051).findViewById(R.id.image);
		int likes = wall.feedListAdapter.getItem(ids(wall).indexOf(1051)).likeCount;
		HeartLayout hearts = wall.heartLayout;
		tap(picture, 0);
		tap(picture, 150);
		Host.waitFor(() -> hearts.getChildCount() == 1);
		Host.waitFor(() -> text(row(wall, 1051), R.id.like_count).equals(String.valueOf(likes + 1)));

		// Paging to the end yields the five seeded pictures in order, then the end notice.
		assertEquals(asList(1011, 1051, 1031, 1041, 1061), loadAll(wall));
		assertTrue(Host.screen(wall).contains("没有更多照片了"));
	}

	/** The footer was added again on each empty page, after a pull to refresh had paged again. */
	@Test
	public void aPullToRefreshPagesAgainWithOneNoMoreFooter() {
		FeedListUI wall = openWall().get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		loadAll(wall);
		// Footer count after a full load; after a refresh back to 3 rows, loading again must leave
		// the same count.
		int footers = wall.photoListView.getFooterViewsCount();
		wall.photoListView.setSelection(0);
		wall.pullToRefreshListView.setRefreshing();
		Host.waitFor(() -> wall.feedListAdapter.getCount() == 3);
		loadAll(wall);
		assertEquals(footers, wall.photoListView.getFooterViewsCount());
		assertEquals(asList(1011, 1051, 1031, 1041, 1061), loadAll(wall));
	}

	@Test
	public void commentAndReplyToAFloorReachTheBackendAndShow() {
		FeedListUI wall = openWall().get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		// The reply button opens the reply bar, and the sent comment is appended as a new floor
		// and recorded by the backend.
		row(wall, 1031).findViewById(R.id.reply).performClick();
		assertTrue(wall.findViewById(R.id.reply_bar).isShown());
		send(wall, "周末一起去自习");
		Host.waitFor(() -> floors(row(wall, 1031)).size() == 2);
		assertEquals("周末一起去自习", floors(row(wall, 1031)).get(1));
		assertEquals(asList("好安静的图书馆", "周末一起去自习"), FeedServices.comments(1031));

		// Tapping a floor's content makes the next send a reply to that floor: the hint names its
		// author, the backend stores "floor > reply", and the floor shows 1 reply.
		floor(row(wall, 1031), 0).contentLayout.performClick();
		assertEquals("回复林晓:", ((EditText) wall.findViewById(R.id.edit)).getHint().toString());
		send(wall, "是啊");
		Host.waitFor(() -> "1回复".equals(text(floor(row(wall, 1031), 0), R.id.reply_count)));
		assertTrue(FeedServices.comments(1031).contains("好安静的图书馆 > 是啊"));

		// a man may not ask for contacts
		main = Host.signIn("900778");
		// Another account opens its own wall; a comment asking for contacts is refused with a
		// toast and never stored, and the idle gives any request time to land.
		FeedListUI other = openWall().get();
		Host.waitFor(() -> other.feedListAdapter.getCount() >= 3);
		row(other, 1031).findViewById(R.id.reply).performClick();
		send(other, "加我微信");
		assertEquals(other.getString(R.string.reply_ask_contact_tip), ShadowToast.getTextOfLatestToast());
		row(other, 1031);
		Host.idle(500);
		assertFalse(FeedServices.comments(1031).contains("加我微信"));
	}

	/**
	 * The answer to a comment sent just before leaving the wall met the cleared list: the crash
	 * was taken for a bad answer, and a server error showed after the success.
	 */
	@Test
	public void leavingTheWallBeforeACommentIsAnsweredShowsNoServerError() {
		ActivityController<FeedListUI> c = openWall();
		FeedListUI wall = c.get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		// A photo whose comments no other test counts.
		loadAll(wall);
		row(wall, 1041).findViewById(R.id.reply).performClick();
		send(wall, "下次带我去");
		// The wall is destroyed before the answer arrives; the success toast still shows and no
		// server error follows.
		c.pause().stop().destroy();
		Host.waitFor(() -> ShadowToast.showedToast(wall.getString(R.string.reply_success)));
		Host.idle(500);
		assertTrue(FeedServices.comments(1041).contains("下次带我去"));
		assertFalse(ShadowToast.showedToast(wall.getString(R.string.server_error)));
	}

	/** Leaving floor mode by the title arrow left the floor's title and a dead arrow. */
	@Test
	public void floorModePagesRepliesTakesOneAndBackRestoresTheTitle() {
		FeedListUI wall = openWall().get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		Host.waitFor(() -> floors(row(wall, 1051)).size() == 10);
		// Tapping 1051's first floor enters floor mode: the title becomes the floor's author and
		// the upload button hides.
		floor(row(wall, 1051), 0).performClick();
		assertEquals("林晓", text(wall, R.id.title));
		assertFalse(wall.uploadPhoto.isShown());
		FeedListFullFloorView open = child(wall.listViewLayout, FeedListFullFloorView.class);
		Host.waitFor(() -> replies(open.listView).size() == 10);
		// The first page holds the last ten of twelve replies, starting at 回复3; loading earlier
		// ones brings 1 and 2 and hides the link.
		assertEquals("回复3", replies(open.listView).get(0));
		open.listView.setSelection(0);
		Host.idle(100);
		TextView earlier = findText(open, wall.getString(R.string.find_more_reply));
		earlier.performClick();
		Host.waitFor(() -> replies(open.listView).size() == 12);
		assertEquals("回复1", replies(open.listView).get(0));
		assertFalse(earlier.isShown());

		// In floor mode a send replies to the open floor and appears as its thirteenth reply.
		assertEquals("回复林晓:", ((EditText) wall.findViewById(R.id.edit)).getHint().toString());
		send(wall, "楼主好");
		Host.waitFor(() -> replies(open.listView).size() == 13);
		assertTrue(FeedServices.comments(1051).contains("第一 > 楼主好"));

		// The first title tap leaves floor mode and restores the wall; the second finishes the
		// wall.
		wall.titleView.performClick();
		assertEquals(null, open.getParent());
		assertEquals("照片墙", text(wall, R.id.title));
		assertTrue(wall.uploadPhoto.isShown());
		wall.titleView.performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void notificationsListClearTheCountAndAReplyGoesToItsComment() {
		Preference.setPhotoNotificationNum(2);
		ActivityController<FeedListUI> c = openWall();
		FeedListUI wall = c.get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		wall.findViewById(R.id.title_right_image_btn).performClick();
		// The wall is paused and stopped as it would be behind the notification screen.
		c.pause().stop();
		FeedNotificationUI notes = (FeedNotificationUI) Host.launch(Host.nextStarted());
		ListView list = notificationList(notes);
		// Opening the list clears the stored count to 0.
		Host.waitFor(() -> notifications(list).size() == 3);
		assertEquals(0, Preference.getPhotoNotificationNum());
		List<FeedNotification> rows = notifications(list);
		assertEquals(asList("周婷", "王雨", "陈默"), asList(rows.get(0).name, rows.get(1).name, rows.get(2).name));
		assertEquals("3", text(child(list, 0), R.id.likecount));

		// Two content taps: the later one chooses the target, so the reply goes under the long
		// comment and not under the first.
		child(list, 2).findViewById(R.id.content).performClick();
		child(list, 1).findViewById(R.id.content).performClick();
		EditText edit = (EditText) notes.findViewById(R.id.edit);
		assertEquals("回复王雨:", edit.getHint().toString());
		edit.setText("在颐和园");
		notes.findViewById(R.id.btn_reply).performClick();
		Host.waitFor(() -> FeedServices.comments(1011).contains(LONG_COMMENT + " > 在颐和园"));
		assertFalse(FeedServices.comments(1011).contains("拍得真好 > 在颐和园"));

		child(list, 2).findViewById(R.id.head_portrait_reply).performClick();
		// The avatar opens a profile for uid 102.
		assertEquals(102, Host.nextStarted().getIntExtra("uid", 0));

		// back on the wall it loads again, once; so does a later visit (refesh stayed set, and
		// that visit loaded twice, every picture twice)
		c.restart().start().resume();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		Host.idle(1000);
		assertEquals(3, ids(wall).size());
		FeedListUI again = openWall().get();
		Host.waitFor(() -> again.feedListAdapter.getCount() >= 3);
		Host.idle(1000);
		assertEquals(3, ids(again).size());

		// a photo notification's push opens this screen
		Robolectric.buildActivity(MainTabUI.class, new Intent().putExtra("action", 8)).setup();
		assertEquals(FeedNotificationUI.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	/** An empty first page threw before its footer; errors showed nothing. */
	@Test
	public void notificationsShowTheEmptyEndAndErrors() {
		// An account with no notifications shows the empty view and the end text.
		main = Host.signIn("900779");
		FeedNotificationUI notes = Robolectric.buildActivity(FeedNotificationUI.class).setup().get();
		Host.waitFor(() -> notes.findViewById(R.id.no_notification).isShown());
		Host.idle(1000);
		assertTrue(Host.screen(notes).contains("没有更多消息了"));

		// With the cookies cleared the request fails and the server's message shows in the status
		// layout.
		Api.getCookieStore(RuntimeEnvironment.getApplication()).clear();
		FeedNotificationUI failing = Robolectric.buildActivity(FeedNotificationUI.class).setup().get();
		Host.waitFor(() -> failing.findViewById(R.id.status_layout).isShown());
		assertEquals("请先登录", text(failing, R.id.status_text));
	}

	@Test
	public void feedFromANotificationShowsThePhotosFloorsAndAFloorsReplies() {
		FeedUI feed = openFeed();
		ListView list = (ListView) feed.findViewById(R.id.listview_floors);
		// The feed from the first notification has two floors, the second labelled [2楼].
		Host.waitFor(() -> feed.feedFloorAdapter.getCount() == 2);
		assertEquals("拍得真好", feed.feedFloorAdapter.getItem(0).content);
		assertEquals("[2楼]", text(child(list, 1), R.id.floor));

		EditText edit = (EditText) feed.findViewById(R.id.edit);
		edit.setText("谢谢");
		feed.findViewById(R.id.btn_reply).performClick();
		// A reply from the feed adds a third floor and is the last comment stored for 1011.
		Host.waitFor(() -> feed.feedFloorAdapter.getCount() == 3);
		List<String> comments = FeedServices.comments(1011);
		assertEquals("谢谢", comments.get(comments.size() - 1));

		child(list, 1).performClick();
		// The floor view is added beside the list; its first child is the reply list.
		FeedFullFloorView open = child((ViewGroup) list.getParent(), FeedFullFloorView.class);
		Host.waitFor(() -> replies((ListView) open.getChildAt(0)).size() > 0);
		assertEquals("颐和园", replies((ListView) open.getChildAt(0)).get(0));
		// Back leaves floor mode and removes the floor view without finishing the feed.
		feed.onBackPressed();
		assertFalse(feed.feedFloorAdapter.getInFloorMode());
		assertEquals(null, open.getParent());
		assertFalse(feed.isFinishing());
	}

	/** Tapping the error only showed the spinner. */
	@Test
	public void feedRetriesAfterAnError() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedUI.class);
		Feed gone = new Feed();
		// No picture has this id, so the floor request fails with the server's message.
		gone.id = 99999;
		intent.putExtra("trend", gone);
		FeedUI feed = Robolectric.buildActivity(FeedUI.class, intent).setup().get();
		Host.waitFor(() -> feed.findViewById(R.id.status_layout).isShown());
		assertEquals("照片不存在", text(feed, R.id.status_text));
		int asked = backend.hits("/service/feed/getFloor");
		feed.findViewById(R.id.status_layout).performClick();
		Host.waitFor(() -> feed.findViewById(R.id.status_layout).isShown());
		// Tapping the error sends exactly one new floor request.
		assertEquals(asked + 1, backend.hits("/service/feed/getFloor"));
	}

	@Test
	public void uploadedPhotoEndsOnTheWallAndATooSmallOneIsRefused() throws Exception {
		main = Host.signIn(UPLOADER);
		ActivityController<FeedListUI> c = openWall();
		FeedListUI wall = c.get();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3);
		// 800x600 is large enough to be accepted; the preview loads before sending.
		AddPictureUI add = pickFor(c, 800, 600);
		Host.waitFor(() -> ((ImageView) add.findViewById(R.id.image)).getDrawable() != null);
		((EditText) add.findViewById(R.id.content_edit)).setText("操场的晚霞");
		add.findViewById(R.id.btn_send).performClick();
		Host.waitFor(add::isFinishing);
		ContactBase.Picture picture = shadowOf(add).getResultIntent().getParcelableExtra("picture");
		// The returned URL lies under the server's /upload/ path, and the fetched file has the
		// picked file's length.
		assertTrue(picture.url, picture.url.startsWith(System.getProperty("bravovex.server") + "/upload/"));
		try (InputStream in = new URL(picture.url).openStream()) {
			assertEquals(picked.length(), in.readAllBytes().length);
		}

		// Back on the wall, the new picture is first, with its description, and is stored on the
		// uploader's account.
		c.restart().start().resume();
		Host.waitFor(() -> wall.feedListAdapter.getCount() >= 3 && wall.feedListAdapter.getItem(0).id == picture.id);
		assertEquals(picture.url, wall.feedListAdapter.getItem(0).url);
		assertEquals("操场的晚霞", text(row(wall, picture.id), R.id.description_tv));
		assertTrue(backend.store.byIdentity("renren:" + UPLOADER).pictures.toString().contains(picture.url));

		// 300x150 is refused with a toast and the dialog stays showing.
		AddPictureUI small = pickFor(c, 300, 150);
		Host.waitFor(() -> small.getString(R.string.picture_to_small).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	// ---- helpers

	private File picked;

	/** The wall's publish button, the album, AddPictureUI and the picked file (a w x h PNG). */
	private AddPictureUI pickFor(ActivityController<FeedListUI> c, int w, int h) throws Exception {
		// Publish, then the album option; the wall is paused and stopped as it would be behind
		// AddPictureUI. The album request is answered with a blank PNG of w x h.
		c.get().findViewById(R.id.publish_btn).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.findViewById(R.id.select_from_album_layout).performClick();
		c.pause().stop();
		AddPictureUI add = (AddPictureUI) Host.launch(Host.nextStarted());
		Intent album = shadowOf(add).getNextStartedActivityForResult().intent;
		picked = File.createTempFile("picked", ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", picked);
		shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		return add;
	}

	/** The wall, opened from the discovery tab. */
	private ActivityController<FeedListUI> openWall() {
		// The short idle lets the tab switch settle before the wall button is tapped; the
		// controller is returned so tests can pause and restart the wall.
		main.findViewById(R.id.tab_icon_forum).performClick();
		Host.idle(100);
		main.findViewById(R.id.picture_wall).performClick();
		Intent started = Host.nextStarted();
		assertEquals(FeedListUI.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FeedListUI.class, started).setup();
	}

	/** FeedUI opened by the image of the first photo notification (周婷's like of 1011). */
	private FeedUI openFeed() {
		// Opens the notification list itself, without the wall, and launches the feed from the
		// first notification's image.
		ListView list = notificationList(Robolectric.buildActivity(FeedNotificationUI.class).setup().get());
		Host.waitFor(() -> notifications(list).size() > 0);
		child(list, 0).findViewById(R.id.trend_images).performClick();
		return (FeedUI) Host.launch(Host.nextStarted());
	}

	/** Drags the wall to its end until it asks for no more; the seeded rows' ids. */
	private List<Integer> loadAll(FeedListUI wall) {
		// Up to twelve drags; it stops once a drag asked for no page and the last item is visible.
		// Ids at or above 70000 are dropped as uploaded, so [1011, 1051, 70001] gives [1011,
		// 1051].
		ListView list = wall.photoListView;
		for (int i = 0; i < 12; i++) {
			int asked = backend.hits("/service/feed/list");
			drag(list);
			if (backend.hits("/service/feed/list") == asked && list.getLastVisiblePosition() == list.getCount() - 1) {
				break;
			}
		}
		List<Integer> seeded = ids(wall);
		seeded.removeIf(id -> id >= 70000); // uploaded ones
		return seeded;
	}

	/** A finger's drag up over a list by its height, then what answers in the next moment. */
	private static void drag(ListView list) {
		// From 10 px above the list's bottom to 10 px below its top in ten moves 10 ms apart: with
		// y at 0 and height 800, y0 = 790, y1 = 10 and move 5 is at 400. The idle runs the fling
		// and its load; the 300 ms of wall time let the backend's answer arrive.
		View window = list.getRootView();
		int[] at = new int[2];
		list.getLocationInWindow(at);
		int x = at[0] + list.getWidth() / 2;
		int y0 = at[1] + list.getHeight() - 10;
		int y1 = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y1, 0));
		Host.idle(1100);
		long end = System.currentTimeMillis() + 300;
		Host.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static void send(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.edit)).setText(text);
		screen.findViewById(R.id.btn_reply).performClick();
	}

	/** A tap on a view, ms after now on the event clock. */
	private static void tap(View view, long ms) {
		long t = SystemClock.uptimeMillis() + ms;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** The picture ids of the wall's rows, in order. */
	private static List<Integer> ids(FeedListUI wall) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < wall.feedListAdapter.getCount(); i++) {
			ids.add(wall.feedListAdapter.getItem(i).id);
		}
		return ids;
	}

	/** The row view showing a picture (scrolled into view). */
	private static View row(FeedListUI wall, int pictureId) {
		return child(wall.photoListView, ids(wall).indexOf(pictureId));
	}

	/** The view of a list's item (scrolled into view). */
	private static View child(ListView list, int index) {
		// Only visible rows are children, so setSelection scrolls first and the index is offset by
		// the first visible position: 1 header and index 4 give position 5, child 0 if 5 is first.
		int position = list.getHeaderViewsCount() + index;
		list.setSelection(position);
		Host.idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static FeedListOfView floor(View row, int index) {
		return (FeedListOfView) ((LinearLayout) row.findViewById(R.id.floors)).getChildAt(index);
	}

	/** The texts of the comment floors a row shows. */
	private static List<String> floors(View row) {
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.floors);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			texts.add(((FeedListOfView) layout.getChildAt(i)).floor.content);
		}
		return texts;
	}

	/** The texts of the replies an open floor lists. */
	private static List<String> replies(ListView list) {
		// The cast assumes the list has a header or footer, so its adapter is a
		// HeaderViewListAdapter.
		FeedReplyAdapter adapter = (FeedReplyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((FeedReply) adapter.getItem(i)).content);
		}
		return texts;
	}

	private static ListView notificationList(FeedNotificationUI notes) {
		return ((PullToRefreshLoadMoreListView) notes.findViewById(R.id.trend_notification_list)).getRefreshableView();
	}

	private static List<FeedNotification> notifications(ListView list) {
		return ((FeedNotificationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).trendNotificationList;
	}

	/** The shown text view with this text in a view tree, or null. */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first child of that class; none fails the test with an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T child(ViewGroup group, Class<T> cls) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (cls.isInstance(group.getChildAt(i))) {
				return (T) group.getChildAt(i);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/**
	 * Searches the decor view so the window's title bar is included.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

}
