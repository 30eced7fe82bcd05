/*
 * Exercises the profile screens and the settings tab's fans and follows lists through Robolectric,
 * against one Backend started once for the whole class. Every test signs in as account 101 and
 * logs out afterwards. Screens are reached by clicking through (settings tab, list, row, profile),
 * and paging is driven by synthetic drags over the decor view. Backend hit counts per path show
 * that a page was requested. Results between screens are handed over with receiveResult, because
 * Robolectric doesn't carry them.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Backend;
import com.bravovex.backend.ChatServices;
import com.bravovex.backend.ProfileServices;
import com.bravovex.base.Preference;
import com.bravovex.model.Contact;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Pair;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.SingleProfileUI;
import com.bravovex.ui.base.widget.HeartLayout;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.bravovex.ui.setting.FansUI;
import com.bravovex.ui.setting.FollowsUI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Profiles (ProfileUI, SingleProfileUI) and the fans and follows lists of the settings tab, as 林晓
 * (101) against the backend stand-in's profile.json: 102 陈默 and 103 王雨 are her friends, 201-210
 * follow her, she follows 211-219; 陈默 has 7 pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@After
	public void signOut() {
		BravoVexApplication.instance().logoutWithUserAction();
	}

	/** Signs in as 林晓 and shows the settings tab. */
	private static MainTabUI settings() {
		// Uid 900002 signs in as account 101, whose nick the fans test checks.
		MainTabUI main = Host.signIn("900002");
		main.findViewById(R.id.tab_icon_settings).performClick();
		// Lets the tab switch and the settings view's first load run.
		Host.idle(100);
		return main;
	}

	/** Opens a list entry of the settings tab and waits for its first page. */
	private static <T extends Activity> T openList(MainTabUI main, int entry, Class<T> cls) {
		main.findViewById(entry).performClick();
		// Host.until gives back the activity of the class the click started. After rows arrive,
		// the extra idle lets the list lay them out, so getChildAt works.
		T screen = Host.until(cls);
		Host.waitFor(() -> rows(list(screen)) > 0);
		Host.idle(100);
		return screen;
	}

	/** Opens the profile of a list's row, as a tap on the row's name does. */
	private static ProfileUI openRow(Activity screen, int row) {
		// getChildAt counts laid-out children from the first visible one, so row is right only
		// while the list sits at its top. simple_info is the tap target that opens the profile.
		list(screen).getChildAt(row).findViewById(R.id.simple_info).performClick();
		ProfileUI profile = Host.until(ProfileUI.class);
		// user_name fills once the profile's data has arrived.
		Host.waitFor(() -> text(profile, R.id.user_name).length() > 0);
		return profile;
	}

	private static ListView list(Activity screen) {
		if (screen instanceof ProfileUI) {
			// A ProfileUI pages its pictures in a public list field; the other screens wrap their
			// ListView in a pull-to-refresh view.
			return ((ProfileUI) screen).pictureListView;
		}
		return ((PullToRefreshLoadMoreListView) screen.findViewById(R.id.list_view)).getRefreshableView();
	}

	/** The list's adapter without its header and footer rows. */
	private static Adapter adapter(ListView list) {
		// The cast holds because ListView wraps its adapter in a HeaderViewListAdapter once
		// headers or footers are added; the wrapped adapter counts only data rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static int rows(ListView list) {
		return adapter(list).getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String button(Activity screen, int row) {
		// Each row's action button is tagged with its row position, so the lookup needs no
		// knowledge of the row layout.
		return ((TextView) list(screen).findViewWithTag(row)).getText().toString();
	}

	/** A finger's move over the window from (x0, y0) to (x1, y1), then the looper's second. */
	private static void swipe(Activity a, int x0, int y0, int x1, int y1) {
		View window = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Events go to the decor view, so they reach the list the same way a real finger would,
		// through the whole hierarchy.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 10 ms apart, evenly spaced in integer steps. From y 1000 to 100, the third
			// move is at 1000 + (-900)*3/10 = 730. The up comes 110 ms after the down.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		// The looper runs for 1.1 s so the scroll and anything it posted settle before the caller
		// checks.
		Host.idle(1100);
	}

	/** Drags a list up by its height. */
	private static void drag(Activity a) {
		ListView list = list(a);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		int x = at[0] + list.getWidth() / 2;
		// Goes from 10 px above the list's bottom to 10 px below its top, at mid-width, so the
		// finger never leaves the list. A list at y 200 that is 800 tall is dragged from 990 to
		// 210.
		swipe(a, x, at[1] + list.getHeight() - 10, x, at[1] + 10);
	}

	/** Drags a list up until it asks one of the paths for more. */
	private static void loadMore(Activity a, String... paths) {
		int before = requests(paths);
		// Stops at the first new request on any of the paths, after at most 10 drags. If none
		// comes it returns quietly, and the caller's wait then fails.
		for (int i = 0; i < 10 && requests(paths) == before; i++) {
			drag(a);
		}
	}

	/** Loads a list's next page and waits for its rows. */
	private static void scrollToEnd(Activity a, int rowsAfter, String... paths) {
		loadMore(a, paths);
		// Waits for the exact count, so a page that loads twice fails instead of passing.
		Host.waitFor(() -> rows(list(a)) == rowsAfter);
		Host.idle(1100);
	}

	private static int requests(String... paths) {
		int n = 0;
		for (String path : paths) {
			n += backend.hits(path);
		}
		return n;
	}

	/** The system's Back key on a screen started for a result, and the result to its starter. */
	private static void back(Activity screen, Activity starter, Intent started) {
		// onBackPressed lets the screen set its own result before finishing; that result then goes
		// to the starter as onActivityResult.
		screen.onBackPressed();
		shadowOf(starter).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Host.idle(100);
	}

	@Test
	public void profileByUidShowsItsHeaderAndTwoPagesOfPicturesAndSlideToLike() {
		// Row 0 of the follows list is account 102, the friend with seven pictures.
		ProfileUI profile = openRow(openList(settings(), R.id.settting_followslist, FollowsUI.class), 0);
		assertEquals("陈默", text(profile, R.id.user_name));
		assertEquals("清华大学|♂|天蝎座|22岁", text(profile, R.id.user_info));
		assertEquals("篮球爱好者", text(profile, R.id.user_about));
		assertTrue(profile.findViewById(R.id.title_follow).isShown());
		// The first page holds five of the seven pictures.
		Host.waitFor(() -> rows(list(profile)) == 5);
		Host.idle(100);

		// The next page may come from either path, so both are counted.
		scrollToEnd(profile, 7, "/service/user/home", "/service/user/listPicture");
		Adapter pictures = adapter(list(profile));
		assertEquals(1021, ((ContactBase.Picture) pictures.getItem(0)).id);
		assertEquals(1027, ((ContactBase.Picture) pictures.getItem(6)).id);

		// A sideways swipe over a picture likes it and floats a heart.
		ListView list = list(profile);
		// Scrolls past the header views, so child 0 is the first picture row.
		list.setSelection(list.getHeaderViewsCount());
		Host.idle(100);
		View row = list.getChildAt(0);
		ContactBase.Picture first = (ContactBase.Picture) pictures.getItem(0);
		int likes = first.likeCount;
		int[] at = new int[2];
		row.getLocationInWindow(at);
		HeartLayout hearts = (HeartLayout) profile.findViewById(R.id.heart_layout);
		int y = at[1] + row.getHeight() / 2;
		View window = profile.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// A down at the row's left edge and an up 240 px to the right 50 ms later, with no move in
		// between, count as a sideways swipe over the picture.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 250, y, 0));
		// The heart is added at once; the like count only rises once the server answers.
		assertEquals(1, hearts.getChildCount());
		Host.waitFor(() -> first.likeCount == likes + 1);
	}

	@Test
	public void thePhotosOfAProfileByUidHoldEveryPageItLoaded() {
		ProfileUI profile = openRow(openList(settings(), R.id.settting_followslist, FollowsUI.class), 0);
		Host.waitFor(() -> rows(list(profile)) == 5);
		scrollToEnd(profile, 7, "/service/user/home", "/service/user/listPicture");
		// The avatar opens the photo pager with every picture the profile has loaded so far, all
		// seven after the second page.
		profile.findViewById(R.id.avatar).performClick();
		SingleProfileUI photos = (SingleProfileUI) Host.launch(Host.nextStarted());
		assertEquals(7, ((ViewPager) photos.findViewById(R.id.profile_image_pager)).getAdapter().getCount());
	}

	@Test
	public void onWifiThePhotosOfAProfileWithoutATalkAskForNoTalk() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi link, which the photo screen checks before
		// deciding whether to refresh.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ProfileUI profile = openRow(openList(settings(), R.id.settting_followslist, FollowsUI.class), 0);
		Host.waitFor(() -> rows(list(profile)) == 5);
		// Baseline for the talk-profile refresh; a profile opened from a list has no talk to
		// refresh.
		int asked = backend.hits("/service/profile");

		profile.findViewById(R.id.avatar).performClick();
		SingleProfileUI photos = (SingleProfileUI) Host.launch(Host.nextStarted());
		assertEquals(5, ((ViewPager) photos.findViewById(R.id.profile_image_pager)).getAdapter().getCount());
		// Waits 500 ms of real time, not looper time, so background threads get the chance to send
		// a request if one were going to be made.
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
			Host.idle(10);
		}
		assertEquals(asked, backend.hits("/service/profile"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onWifiThePhotosOfATalksProfilePageThroughAllPicturesOnceTheRefreshAnswers() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.signIn("900002");
		// The contact of 102 must be cached before it can be put into the intent.
		Host.waitFor(() -> Contact.fetch(102) != null);
		// As a chat's avatar opens 陈默's profile, whose first page holds 5 of his 7 pictures.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileUI.class)
				.putExtra("contact", (Parcelable) Contact.fetch(102)).putExtra("contactId", ChatServices.dialogId(101, 102));
		ProfileUI profile = (ProfileUI) Host.launch(intent);
		Host.waitFor(() -> rows(list(profile)) == 5);
		int asked = backend.hits("/service/profile");
		profile.findViewById(R.id.avatar).performClick();
		SingleProfileUI photos = (SingleProfileUI) Host.launch(Host.nextStarted());
		ViewPager pager = (ViewPager) photos.findViewById(R.id.profile_image_pager);

		// The background refresh answers with all 7.
		Host.waitFor(() -> backend.hits("/service/profile") > asked && pager.getAdapter().getCount() == 7);
		// Pages through items 1 to 6; the pager must stay open the whole way.
		for (int i = 1; i < 7; i++) {
			pager.setCurrentItem(i);
			Host.idle(100);
		}
		assertEquals(6, pager.getCurrentItem());
		assertFalse(photos.isFinishing());
	}

	@Test
	public void followAndUnfollowReachTheBackendAndFlipTheButton() {
		ProfileUI profile = openRow(openList(settings(), R.id.settting_followslist, FollowsUI.class), 0);
		Host.waitFor(() -> "已关注".equals(text(profile, R.id.title_follow)));
		// The contact is cached, so the unfollow below has a contact to drop.
		Host.waitFor(() -> Contact.fetch(102) != null);

		profile.findViewById(R.id.title_follow).performClick();
		Host.waitFor(() -> "关注".equals(text(profile, R.id.title_follow)));
		assertFalse(ProfileServices.follows(101, 102));
		// Unfollowing a friend also removes the cached contact.
		assertNull(Contact.fetch(102));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());

		// Cleared first, so the assertion below sees the flag set by this follow, not one left by
		// an earlier test.
		ExpandableListTestActivity.refresh = false;
		profile.findViewById(R.id.title_follow).performClick();
		Host.waitFor(() -> "已关注".equals(text(profile, R.id.title_follow)));
		assertTrue(ProfileServices.follows(101, 102));
		assertTrue(ExpandableListTestActivity.refresh);
		// The follow sets RESULT_OK, so a list that started the profile knows to refresh its row.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

		// One's own profile has no follow button.
		Activity own = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileUI.class).putExtra("uid", 101));
		Host.waitFor(() -> own.findViewById(R.id.title_follow).getVisibility() == View.GONE);
	}

	@Test
	public void reportReachesTheBackend() {
		ProfileUI profile = openRow(openList(settings(), R.id.settting_followslist, FollowsUI.class), 0);
		Host.waitFor(() -> "已关注".equals(text(profile, R.id.title_follow)));

		profile.findViewById(R.id.title_report).performClick();
		// The report menu, then a confirmation, then the reason dialog; each step is read from the
		// latest dialog shown.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.report_thread).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		reasons.getWindow().findViewById(R.id.advert).performClick();
		Host.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		// The expected entry names reporter 101 and target 102.
		assertTrue(ProfileServices.reports().contains("101 user 102 2"));
	}

	@Test
	public void singleProfileHandsLikeOrPassToTheProfilesCaller() {
		Host.signIn("900002");
		// As PairUI opens a pair card's profile.
		Pair pair = Pair.fromJSON("{\"id\":\"p102\",\"name\":\"陈默\",\"age\":\"22\",\"school\":\"清华大学\",\"showId\":\"102\"}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileUI.class)
				.putExtra("showAction", true).putExtra("contact", (Parcelable) pair)
				.putExtra("type", "pmUser").putExtra("showId", pair.showId);
		ProfileUI profile = (ProfileUI) Host.launch(intent);
		Host.waitFor(() -> rows(list(profile)) == 5);

		profile.findViewById(R.id.avatar).performClick();
		Intent started = Host.nextStarted();
		SingleProfileUI single = (SingleProfileUI) Host.launch(started);
		assertEquals(5, ((ViewPager) single.findViewById(R.id.profile_image_pager)).getAdapter().getCount());
		assertEquals("22岁", text(single, R.id.textview_age));
		single.findViewById(R.id.title_pass).performClick();
		assertTrue(single.isFinishing());
		// The single screen's result goes back to ProfileUI, which finishes and forwards the pass
		// to its own caller.
		shadowOf(profile).receiveResult(started, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
		assertTrue(profile.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("pass", false));

		// As a chat's avatar opens a contact's profile: 王雨 has no pictures, so the photos screen
		// asks the talk's profile.
		Host.waitFor(() -> Contact.fetch(103) != null);
		intent = new Intent(RuntimeEnvironment.getApplication(), ProfileUI.class)
				.putExtra("contact", (Parcelable) Contact.fetch(103)).putExtra("contactId", ChatServices.dialogId(101, 103));
		ProfileUI chatProfile = (ProfileUI) Host.launch(intent);
		chatProfile.findViewById(R.id.avatar).performClick();
		SingleProfileUI photos = (SingleProfileUI) Host.launch(Host.nextStarted());
		// With no pictures, the photo screen fills its school and age from the talk's profile; the
		// like button stays hidden because no pair action was asked for.
		Host.waitFor(() -> "北京大学".equals(text(photos, R.id.textview_school)));
		assertEquals("20岁", text(photos, R.id.textview_age));
		assertFalse(photos.findViewById(R.id.title_like).isShown());
	}

	@Test
	public void fansAndFollowsListsPage() {
		// Set beforehand, so the tab shows it as a "+3" badge next to the fans count.
		Preference.setFansNotificationNum(3);
		MainTabUI main = settings();
		assertEquals("林晓", text(main, R.id.nick));
		// 12 fans are 201 to 210 plus the two friends; 11 follows are 211 to 219 plus the two
		// friends.
		Host.waitFor(() -> "12".equals(text(main, R.id.fans_count)));
		assertEquals("11", text(main, R.id.follows_count));
		assertEquals("+3", text(main, R.id.fans_count_add));

		FansUI fans = openList(main, R.id.settting_fanslist, FansUI.class);
		assertEquals("粉丝列表", text(fans, R.id.title));
		// Opening the list reads a page of 10 and clears the badge count.
		assertEquals(10, rows(list(fans)));
		assertEquals(0, Preference.getFansNotificationNum());
		// The second page brings the remaining 2, for 12 rows; one more load then shows the
		// end-of-list footer.
		scrollToEnd(fans, 12, "/service/user/getFans");
		loadMore(fans, "/service/user/getFans");
		Host.waitFor(() -> fans.listFooterView != null);
		assertEquals("没有更多了", ((TextView) fans.listFooterView.findViewById(R.id.no_more)).getText().toString());
		// Pulled down at its top, the list starts again from its first page.
		list(fans).setSelection(0);
		Host.idle(100);
		int asked = backend.hits("/service/user/getFans");
		int[] at = new int[2];
		list(fans).getLocationInWindow(at);
		// A downward swipe of 290 px from the list's top edge pulls it down to refresh.
		swipe(fans, at[0] + 100, at[1] + 10, at[0] + 100, at[1] + 300);
		Host.waitFor(() -> rows(list(fans)) == 10);
		// A single request reloads just the first page of 10 and hides the end footer again.
		assertEquals(asked + 1, backend.hits("/service/user/getFans"));
		assertEquals(View.GONE, fans.listFooterView.getVisibility());

		FollowsUI follows = openList(main, R.id.settting_followslist, FollowsUI.class);
		assertEquals("关注列表", text(follows, R.id.title));
		assertEquals(10, rows(list(follows)));
		// The friend in row 0 is followed back, so their button offers to unfollow.
		assertEquals("取消关注", button(follows, 0));
		scrollToEnd(follows, 11, "/service/user/getFollows");
		loadMore(follows, "/service/user/getFollows");
		Host.waitFor(() -> follows.listFooterView != null);
	}

	@Test
	public void aFollowFromARowAndTheBackKeyFromAProfileLeaveTheListWorking() {
		FansUI fans = openList(settings(), R.id.settting_fanslist, FansUI.class);
		// Unfollowing a friend asks first, and takes the contact away.
		Host.waitFor(() -> Contact.fetch(102) != null);
		// Unfollowing a friend asks first; following back afterwards doesn't ask.
		list(fans).findViewWithTag(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		Host.waitFor(() -> "关注".equals(button(fans, 0)));
		assertFalse(ProfileServices.follows(101, 102));
		assertNull(Contact.fetch(102));
		list(fans).findViewWithTag(0).performClick();
		Host.waitFor(() -> "取消关注".equals(button(fans, 0)));
		assertTrue(ProfileServices.follows(101, 102));

		// Row 2 is a fan the account doesn't follow yet.
		assertEquals("关注", button(fans, 2));
		list(fans).findViewWithTag(2).performClick();
		Host.waitFor(() -> "取消关注".equals(button(fans, 2)));
		// The progress dialog shown for the follow is closed once the answer arrives.
		assertFalse(fans.progressDialog.isShowing());
		assertTrue(ProfileServices.follows(101, 210));

		// Unfollowed in the profile, the row shows it after the Back key.
		ProfileUI profile = openRow(fans, 2);
		Host.waitFor(() -> "已关注".equals(text(profile, R.id.title_follow)));
		profile.findViewById(R.id.title_follow).performClick();
		Host.waitFor(() -> "关注".equals(text(profile, R.id.title_follow)));
		// The row updates from the profile's result once Back has handed it over.
		back(profile, fans, profile.getIntent());
		assertEquals("关注", button(fans, 2));
		assertFalse(ProfileServices.follows(101, 210));

		// Back with nothing changed.
		ProfileUI other = openRow(fans, 0);
		Host.waitFor(() -> "已关注".equals(text(other, R.id.title_follow)));
		// Back with nothing changed leaves the row as it was.
		back(other, fans, other.getIntent());
		assertEquals("取消关注", button(fans, 0));
	}

	@Test
	public void cancellingTheUnfollowOfAFriendFromARowKeepsTheirChat() {
		MainTabUI main = settings();
		// Waits for the chat login as bv101 and for the contact, so the message below lands in a
		// real conversation.
		Host.waitFor(() -> "bv101".equals(EMChatManager.getInstance().getCurrentUser()) && Contact.fetch(102) != null);
		// 陈默 has written to 林晓.
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		m.addBody(new TextMessageBody("在吗"));
		m.setFrom("bv102");
		// Imports a received message from 102, so there is a conversation that an unfollow could
		// clear.
		EMChatManager.getInstance().importMessage(m, true);
		int messages = EMChatManager.getInstance().getConversation("bv102").getAllMessages().size();
		assertTrue(messages > 0);

		FollowsUI follows = openList(main, R.id.settting_followslist, FollowsUI.class);
		list(follows).findViewWithTag(0).performClick();
		// Cancelling the ask leaves the follow and the chat history as they were.
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		Host.idle(100);
		assertEquals(messages, EMChatManager.getInstance().getConversation("bv102").getAllMessages().size());
		assertEquals("取消关注", button(follows, 0));
		assertTrue(ProfileServices.follows(101, 102));

		FansUI fans = openList(main, R.id.settting_fanslist, FansUI.class);
		// The fans list has the same ask, and cancelling it there keeps things the same way.
		list(fans).findViewWithTag(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		Host.idle(100);
		assertEquals(messages, EMChatManager.getInstance().getConversation("bv102").getAllMessages().size());
		assertEquals("取消关注", button(fans, 0));
		assertTrue(ProfileServices.follows(101, 102));
	}

	@Test
	public void aFailedFollowFromARowOrAProfileClosesItsProgressDialogAndKeepsTheFollowState() {
		FansUI fans = openList(settings(), R.id.settting_fanslist, FansUI.class);
		ProfileUI profile = openRow(fans, 2);
		Host.waitFor(() -> "关注".equals(text(profile, R.id.title_follow)));
		int followCount = User.current().followCount;
		// The session ends on the server while the app still holds it.
		int logouts = backend.hits("/service/logout");
		// Ends the session on the server while the app keeps its own copy, so the follow below
		// fails.
		Api.get().logout(null);
		Host.waitFor(() -> backend.hits("/service/logout") > logouts);

		profile.findViewById(R.id.title_follow).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog shows as soon as the follow starts and must close even though the
		// follow fails.
		assertTrue(progress.isShowing());
		Host.waitFor(() -> !progress.isShowing());
		// A failed follow leaves the cached follow count unchanged.
		assertEquals(followCount, User.current().followCount);
		back(profile, fans, profile.getIntent());
		assertEquals("关注", button(fans, 2));

		list(fans).findViewWithTag(2).performClick();
		// The row's own follow path fails the same way: the dialog closes and the button stays on
		// follow.
		assertTrue(fans.progressDialog.isShowing());
		Host.waitFor(() -> !fans.progressDialog.isShowing());
		assertEquals("关注", button(fans, 2));
		assertFalse(ProfileServices.follows(101, 210));
	}
}
