/*
 * Drives the pair tab of MainTabUI through Robolectric against an in-process Backend. Each test
 * signs in a fresh account and runs the main looper until the card stack settles. It then acts
 * through clicks, synthetic touches or hand-delivered activity results, and checks both the views
 * and the backend's record: judgements, request hit counts and pairings. setUp starts the backend
 * and turns off the first-like and first-pass prompts; tearDown clears the location-error property
 * and logs out. The me field is set by signIn and read by judgement, so signIn must come before
 * any judgement query in a test.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Account;
import com.bravovex.backend.Backend;
import com.bravovex.backend.PairServices;
import com.bravovex.base.Preference;
import com.bravovex.event.PairSuccess;
import com.bravovex.model.Model;
import com.bravovex.model.Pair;
import com.bravovex.model.Talk;
import com.bravovex.model.University;
import com.bravovex.model.User;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.chat.TalkUI;
import com.bravovex.ui.pair.CardStackView;
import com.bravovex.ui.pair.PairCardView;
import com.bravovex.ui.pair.PairHistoryUI;
import com.bravovex.ui.pair.PairSettingUI;
import com.bravovex.ui.pair.PairUI;
import com.bravovex.ui.pair.SelectSchoolUI;
import com.bravovex.ui.setting.PicturesUI;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The pair tab (PairUI in MainTabUI) and the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
	/**
	 * Static, so it keeps counting across test instances: the first sign-in in the JVM uses uid
	 * 930001, the next 930002, and no two sign-ins share an account.
	 */
	private static int nextUid = 930001;
	/**
	 * Hit counts are only ever compared as before/after deltas, so counts left by earlier tests
	 * don't matter.
	 */
	private Backend backend;
	/**
	 * Null until the first signIn of a test; each signIn replaces it with the account as the
	 * backend stores it.
	 */
	private Account me;

	@Before
	public void setUp() {
		backend = Backend.start();
		// With the prompts off, a like or pass acts at once; only the like-and-pass test turns
		// them back on.
		firstTime(false);
	}

	@After
	public void tearDown() {
		// The property is read by the app on its next location attempt, so clearing it here keeps
		// it from leaking into later tests in the same JVM.
		System.clearProperty("bravovex.location.error");
		BravoVexApplication.instance().logoutWithUserAction();
	}

	/** Whether the first like and the first pass still ask (PairCardView reads this once a process). */
	private static void firstTime(boolean first) {
		// Static fields outlive a test while the class stays loaded, which is why setUp must reset
		// them every time.
		ReflectionHelpers.setStaticField(PairCardView.class, "firstTimeClickLike", first);
		ReflectionHelpers.setStaticField(PairCardView.class, "firstTimeClickNope", first);
	}

	/** Signs in a new Renren account; with a school, the account is made with it before the sign-in. */
	private MainTabUI signIn(String school, int schoolId) {
		return signIn(school, schoolId, a -> {
		});
	}

	/**
	 * When school is null, no account exists before Host.signIn and before is never called; me
	 * then comes only from the lookup after the sign-in.
	 */
	private MainTabUI signIn(String school, int schoolId, Consumer<Account> before) {
		String uid = String.valueOf(nextUid++);
		if (school != null) {
			// The identity key is "renren:" plus the uid, the same key byIdentity reads back
			// below.
			me = backend.store.create("renren:" + uid, "人人用户" + uid);
			me.school = school;
			me.schoolId = schoolId;
			// before runs once the school is set but before the app signs in, so judgements it
			// records are already on the server when the first recommendation loads.
			before.accept(me);
		}
		MainTabUI main = Host.signIn(uid);
		// Re-read in both branches so me is always the stored account after sign-in.
		me = backend.store.byIdentity("renren:" + uid);
		return main;
	}

	/** Runs the looper on, 50 ms of the clock at a time, until the condition holds. */
	private static void until(BooleanSupplier condition) {
		Host.waitFor(() -> {
			// Each poll first advances the clock by 50 ms, letting delayed posts and animations
			// run. Host.waitFor decides how long to keep polling.
			Host.idle(50);
			return condition.getAsBoolean();
		});
	}

	private static CardStackView stack(Activity main) {
		return (CardStackView) main.findViewById(R.id.pair_card_stack);
	}

	private static PairCardView front(Activity main) {
		// The queue's head is the card on top; peek gives null while the queue is empty.
		return stack(main).cardQueue.peek();
	}

	/** The name on the front card once the stack is still (no card leaving), else null. */
	private static String frontName(Activity main) {
		PairCardView front = front(main);
		// While btn_like is disabled, a name read here could belong to a card on its way out, so
		// null is returned and until keeps waiting.
		if (!main.findViewById(R.id.btn_like).isEnabled()) {
			return null;
		}
		// Null too when there is no card or no model yet, so callers can poll this until cards
		// arrive.
		return front == null || front.getModel() == null ? null : front.getModel().name;
	}

	private static String text(Activity a, int id) {
		// Searching from the decor view also finds views outside the content area, such as the
		// title bar.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Whether the dialog on top is a showing CustomDialog (one that asks). */
	private static boolean asked() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs without a positive_button view don't count as asking, so waits on this skip
		// them.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.positive_button) != null;
	}

	/** The positive button of the dialog on top; returns the dialog's message. */
	private static String confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is read before the click, because the click may dismiss the dialog.
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.findViewById(R.id.positive_button).performClick();
		return message;
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// One pointer at the given x and a fixed y of 200. Down time and event time are both now,
		// and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, 200, 0);
		view.dispatchTouchEvent(e);
		// The event goes back to the pool once dispatched; nothing keeps a reference to it.
		e.recycle();
	}

	private static void swipe(View card, float dx) {
		// Down at x 400, a move halfway, a move to 400+dx, then up there. With dx -400 the finger
		// ends at x 0, the leftward fling the like-and-pass test treats as a pass.
		touch(card, MotionEvent.ACTION_DOWN, 400);
		touch(card, MotionEvent.ACTION_MOVE, 400 + dx / 2);
		touch(card, MotionEvent.ACTION_MOVE, 400 + dx);
		touch(card, MotionEvent.ACTION_UP, 400 + dx);
	}

	private static void tap(View card) {
		// Down and up at the same point with no move in between; the card takes this as a click
		// and opens the profile (see the card-tap test).
		touch(card, MotionEvent.ACTION_DOWN, 400);
		touch(card, MotionEvent.ACTION_UP, 400);
	}

	private String judgement(int whom) {
		// The server's stored choice of me about whom: the tests compare it with "like" or
		// "ignore", and expect null when none was sent.
		return PairServices.get().judgement(me.id, whom);
	}

	/** The activity an intent started, with its result handed back to the starter. */
	private static void answer(Activity starter, Intent started, Activity callee) {
		// Robolectric doesn't deliver activity results by itself. The callee must already have set
		// its result, usually by finishing.
		shadowOf(starter).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	@Test
	public void pairTabShowsRecommendedPeopleAsCards() {
		MainTabUI main = signIn("北京大学", 1);
		// The stack fills from the backend's recommendations for the school the account was made
		// with.
		until(() -> frontName(main) != null);

		assertEquals("林晓", frontName(main));
		assertEquals("林晓", text(main, R.id.title));
		assertEquals(3, stack(main).cardQueue.size());
		PairCardView card = front(main);
		// The age text carries a trailing tab as the card renders it.
		assertEquals("21岁\t", text(card, R.id.text_age));
		assertEquals("北京大学", text(card, R.id.text_school));
		assertEquals("金牛", text(card, R.id.text_star));
		assertEquals("1张照片", text(card, R.id.text_picture_num));
		assertEquals(1, card.getModel().pictures.size());
	}

	@Test
	public void likeAndPassSendTheChoiceAndBringTheNextCard() {
		// Both prompts on, so the first like and the first pass each ask before anything is sent.
		firstTime(true);
		MainTabUI main = signIn("北京大学", 1);
		until(() -> frontName(main) != null);

		main.findViewById(R.id.btn_like).performClick();
		// Accepting the prompt is what lets the like go out.
		assertEquals(main.getString(R.string.first_time_click_like_tip), confirm());
		// 101 was the front card; once it is liked, 102 moves to the front.
		until(() -> "like".equals(judgement(101)) && "陈默".equals(frontName(main)));
		// Extra looper time lets a late failure toast appear before asserting that none did.
		Host.idle(500);
		assertFalse(ShadowToast.showedToast("喜欢出错"));

		swipe(front(main), -400);
		assertEquals(main.getString(R.string.first_time_click_nope_tip), confirm());
		until(() -> "ignore".equals(judgement(102)) && "王雨".equals(frontName(main)));
		assertEquals("王雨", text(main, R.id.title));
	}

	@Test
	public void emptyQueueReloadsAndTheQueueEndAsksForADoubleTap() {
		MainTabUI main = signIn("北京大学", 1, a -> {
			for (int id : new int[] { 101, 102, 103, 105, 302 }) {
				PairServices.get().judge(a, account(id), false);
			}
		});
		until(() -> "刘洋".equals(frontName(main)));
		// Counted after the first load, so the check below sees only the reload triggered by the
		// empty queue.
		int loads = backend.hits("/service/pm/recommendUser");

		main.findViewById(R.id.btn_nope).performClick();
		Host.waitFor(() -> judgement(106) != null);
		// Once the retry tip shows the double-tap wording, the reload has ended.
		until(() -> text(main, R.id.retry_tip).equals("双击头像重试"));
		assertEquals(loads + 1, backend.hits("/service/pm/recommendUser"));
		assertEquals("附近的人都看过了，过会儿再来吧", text(main, R.id.loading_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pair_loading_view).getVisibility());
	}

	private static Account account(int id) {
		// Turns the checked ApiError into an AssertionError, so this can be called inside a
		// Consumer lambda, which can't throw checked exceptions.
		try {
			return PairServices.get().account(String.valueOf(id));
		} catch (Backend.ApiError e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void cardTapOpensTheProfileWhoseAnswerMovesTheCard() {
		MainTabUI main = signIn("北京大学", 1);
		until(() -> frontName(main) != null);

		tap(front(main));
		Intent profile = Host.nextStarted();
		assertEquals(ProfileUI.class.getName(), profile.getComponent().getClassName());
		// These extras are how PairUI opens a card's profile; ProfileTest builds the same intent
		// by hand.
		assertEquals("pmUser", profile.getStringExtra("type"));
		assertEquals("101", profile.getStringExtra("showId"));
		assertTrue(profile.getBooleanExtra("showAction", false));
		assertEquals("101", ((Pair) profile.getParcelableExtra("contact")).id);
		// ProfileUI answers "like" after a follow: the card goes as liked, the follow having told the server
		shadowOf(main).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("like", true));
		until(() -> "陈默".equals(frontName(main)));
		// The like result only advances the stack; it sends no judgement of its own.
		assertNull(judgement(101));

		// and "delete" after an unfollow: the card is passed
		tap(front(main));
		profile = Host.nextStarted();
		// A "delete" result is handled like a pass and is recorded on the server as "ignore".
		shadowOf(main).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("delete", true));
		until(() -> "ignore".equals(judgement(102)) && "王雨".equals(frontName(main)));
	}

	@Test
	public void filterBySchoolReloadsTheCards() {
		MainTabUI main = signIn("北京大学", 1);
		until(() -> frontName(main) != null);

		main.findViewById(R.id.select).performClick();
		Intent settingIntent = Host.nextStarted();
		Activity setting = Host.launch(settingIntent);
		assertTrue(setting instanceof PairSettingUI);
		// set_school fills once the setting screen has loaded the current choice.
		Host.waitFor(() -> text(setting, R.id.set_school).length() > 0);

		setting.findViewById(R.id.add_school).performClick();
		Intent schoolIntent = Host.nextStarted();
		Activity select = Host.launch(schoolIntent);
		ListView list = (ListView) select.findViewById(R.id.school_list);
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("北京大学", ((University) list.getAdapter().getItem(0)).name);
		// Row 1 is chosen because row 0 is the user's own school.
		list.performItemClick(null, 1, 1);
		assertTrue(select.isFinishing());
		// The select screen has already finished with its result; it goes to the setting screen by
		// hand.
		answer(setting, schoolIntent, select);
		assertEquals("清华大学", text(setting, R.id.name));

		setting.findViewById(R.id.btn_switch_school).performClick();
		Host.waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.saving_profile_success)));
		setting.findViewById(R.id.title_back).performClick();
		assertTrue(setting.isFinishing());
		// Counted before the result reaches PairUI, so the wait below sees the reload that the
		// result triggers.
		int loads = backend.hits("/service/pm/recommendUser");
		answer(main, settingIntent, setting);

		until(() -> backend.hits("/service/pm/recommendUser") > loads && "陈默".equals(frontName(main)));
		// Only two cards come back for the new school, and every one of them carries it.
		assertEquals(2, stack(main).cardQueue.size());
		for (PairCardView card : stack(main).cardQueue) {
			assertEquals("清华大学", card.getModel().school);
		}
	}

	@Test
	public void profileWithoutSchoolAsksForOneFoundBySearch() {
		MainTabUI main = signIn(null, 0);
		// With no school on the account, PairUI asks for one instead of loading cards.
		until(PairTest::asked);
		assertEquals("点击头像重试", text(main, R.id.retry_tip));
		assertEquals("配对前请先设置你的学校", confirm());

		Intent intent = Host.nextStarted();
		// setMode tells SelectSchoolUI to save the chosen school rather than only return it.
		assertTrue(intent.getBooleanExtra("setMode", false));
		Activity select = Host.launch(intent);
		assertTrue(select instanceof SelectSchoolUI);
		ListView list = (ListView) select.findViewById(R.id.school_list);
		((EditText) select.findViewById(R.id.search)).setText("复旦");
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("复旦大学", ((University) list.getAdapter().getItem(0)).name);
		list.performItemClick(null, 0, 0);
		Host.waitFor(select::isFinishing);
		// The choice reaches both the server's account and the cached User before the screen
		// finishes.
		assertEquals("复旦大学", me.school);
		assertEquals("复旦大学", User.current().school);
		// without an avatar the user goes on to add pictures
		assertTrue(Host.launch(Host.nextStarted()) instanceof PicturesUI);

		// Tapping the loading view's avatar retries the load, this time with a school set.
		main.findViewById(R.id.pair_loading_view).findViewById(R.id.avatar).performClick();
		until(() -> frontName(main) != null);
	}

	@Test
	public void historyFlipsALikeToAPassAndDropsTheContact() {
		MainTabUI main = signIn("北京大学", 1, a -> {
			// Beforehand: 101 passed, and 102 liked in both directions (102 first), which makes a
			// pair.
			PairServices.get().judge(a, account(101), false);
			PairServices.get().judge(account(102), a, true);
			PairServices.get().judge(a, account(102), true);
		});
		assertTrue(PairServices.get().paired(me, account(102)));
		until(() -> frontName(main) != null);

		main.findViewById(R.id.history).performClick();
		Activity history = Host.launch(Host.nextStarted());
		assertTrue(history instanceof PairHistoryUI);
		ListView list = (ListView) history.findViewById(R.id.pair_history_list);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		// A null convertView makes getView build a fresh row, so it reflects the adapter's current
		// data rather than a recycled view.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.like_type).getVisibility());
		assertEquals("清华大学", text(row, R.id.pair_university));

		// un_type on a liked row turns the like into a pass, after a confirmation.
		row.findViewById(R.id.un_type).performClick();
		assertEquals(history.getString(R.string.like_to_un), confirm());
		Host.waitFor(() -> "ignore".equals(judgement(102)) && backend.hits("/service/user/deleteContact") > 0);
		// Dropping the contact also ends the pairing, so paired turns false.
		Host.waitFor(() -> !PairServices.get().paired(me, account(102)));

		// Rebuilt after the change, so the row now shows the pass marker.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.nope_type).getVisibility());
		row.findViewById(R.id.pair_history_item).performClick();
		Intent profile = Host.nextStarted();
		assertEquals(ProfileUI.class.getName(), profile.getComponent().getClassName());
		assertEquals("101", profile.getStringExtra("showId"));
	}

	@Test
	public void pairSuccessShowsTheMatchDialogThatOpensTheChat() {
		MainTabUI main = signIn("北京大学", 1);
		until(() -> frontName(main) != null);
		// A Talk whose contact is account 102, serialized with the backend's own Gson so the field
		// names match.
		Talk talk = Model.gson().fromJson("{\"id\":5001,\"toId\":102,\"contact\":"
				+ Backend.GSON.toJson(account(102)) + "}", Talk.class);

		// Posting the event directly brings up the match dialog without a real mutual like.
		EventBus.getDefault().post(new PairSuccess(Arrays.asList(talk)));
		Host.idle(100);
		Dialog matched = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(matched.isShowing());
		assertEquals("陈默", text(matched.getWindow().getDecorView(), R.id.ta_name));
		matched.findViewById(R.id.send_msg).performClick();
		Intent chat = Host.nextStarted();
		assertEquals(TalkUI.class.getName(), chat.getComponent().getClassName());
		// The chat is opened by the contact's chat name, "bv" followed by the id.
		assertEquals("bv102", chat.getStringExtra("emName"));
		assertFalse(matched.isShowing());
	}

	@Test
	public void firstSlideInShowsThePairGuideOnce() {
		// Reset so this process still counts as never having shown the guide.
		ReflectionHelpers.setStaticField(PairUI.class, "firstPairShowGuideShown", false);
		MainTabUI main = signIn("北京大学", 1);
		// The preference becomes true as the guide is shown; the idle then lets it draw.
		until(() -> Preference.getFirstTimeGuideShownForPair());
		Host.idle(1000);
		String guide = main.getString(R.string.guide_pair_first);
		assertTrue(Host.screen(main).contains(guide));

		MainTabUI again = signIn("北京大学", 1);
		// The preference is already set, so this second sign-in shows no guide.
		until(() -> frontName(again) != null);
		Host.idle(1500);
		assertFalse(Host.screen(again).contains(guide));
	}

	@Test
	public void noPositionShowsTheLocationError() {
		// Makes location lookup fail for the whole test; tearDown clears it.
		System.setProperty("bravovex.location.error", "1");
		int loads = backend.hits("/service/pm/recommendUser");
		MainTabUI main = signIn("北京大学", 1);
		Host.idle(31000);
		assertEquals(main.getString(R.string.pair_location_exception), text(main, R.id.loading_text));
		// No recommendation is requested when there is no position.
		assertEquals(loads, backend.hits("/service/pm/recommendUser"));
	}

	@Test
	public void failedRenrenBindAsksWhomToShowWithTheFirstAlertMessage() {
		MainTabUI main = signIn(null, 0);
		until(PairTest::asked);
		// Declines the school prompt, then gives the account a school on the server only.
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		me.school = "北京大学";
		// the user had chosen to see only Renren friends, whom the server doesn't know for this account
		User user = User.current();
		user.showFriend = 1;
		// Written back so the app sends showFriend 1 on the next load.
		User.current(user);

		main.findViewById(R.id.pair_loading_view).findViewById(R.id.avatar).performClick();
		until(PairTest::asked);
		// Set before confirming, so the bind started by the click uses uid 900002, which the
		// backend already ties to another user.
		System.setProperty("bravovex.renren.uid", "900002");
		assertEquals("显示人人好友需要绑定人人账号", confirm());
		Host.waitFor(() -> ShadowToast.showedToast("这个人人账号已绑定了其他用户"));
		// After the failed bind the app asks again, and confirming switches to showing everyone,
		// so showFriend ends as 0.
		assertEquals("只看人人好友，还是看所有人？", confirm());
		until(() -> frontName(main) != null);
		assertEquals(0, User.current().showFriend);
	}
}
