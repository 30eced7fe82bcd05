/*
 * Robolectric tests of the settings tab and the screens it opens. Each test calls settings() to
 * sign in a new Renren account and switch to the tab. It then clicks views, follows the activities
 * they start through Host, and reads dialogs through Robolectric's latest-dialog shadows. Results
 * are checked on three sides: the screen text, the backend Account held in me, and local state in
 * User, UserStorage and Preference. tearDown logs out after every test and empties the account's
 * pictures, so each test starts signed out.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Account;
import com.bravovex.backend.Backend;
import com.bravovex.backend.SettingServices;
import com.bravovex.base.Preference;
import com.bravovex.crop.CropImageActivity;
import com.bravovex.model.ContactBase;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.storage.UserStorage;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.setting.AppInterface;
import com.bravovex.ui.setting.EditProfileUI;
import com.bravovex.ui.setting.EditSettingUI;
import com.bravovex.ui.setting.FansUI;
import com.bravovex.ui.setting.PictureUI;
import com.bravovex.ui.setting.PicturesUI;
import com.bravovex.ui.setting.ShareUI;
import com.bravovex.ui.setting.StatisticsUI;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The settings tab (SettingUI in MainTabUI) and the screens it opens, each test as a new Renren
 * account against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Static, so each test's settings() call takes a uid no earlier test of this class used.
	 */
	private static int nextUid = 940001;
	private Backend backend;
	private Account me;

	@Before
	public void setUp() {
		backend = Backend.start();
	}

	@After
	public void tearDown() {
		// Logs out after every test, whatever the outcome, so the next one starts signed out.
		BravoVexApplication.instance().logoutWithUserAction();
		// an account with pictures would join the pair tab's recommendations of other tests
		if (me != null) {
			me.pictures.clear();
		}
	}

	/** Signs in a new Renren account and shows the settings tab. */
	private MainTabUI settings() {
		String uid = String.valueOf(nextUid++);
		MainTabUI main = Host.signIn(uid);
		me = backend.store.byIdentity("renren:" + uid);
		main.findViewById(R.id.tab_icon_settings).performClick();
		// Lets the tab's views load before the test reads them.
		Host.idle(100);
		return main;
	}

	/** Taps a view that starts a screen, and shows the screen. */
	private static <T extends Activity> T open(Activity from, int view, Class<T> cls) {
		from.findViewById(view).performClick();
		// Host.until waits for an activity of that class, which the caller then drives.
		return Host.until(cls);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text field of the CustomDialog on top. */
	private static EditText input() {
		// The dialog's text field is the first child of its content layout.
		return (EditText) ((ViewGroup) dialog().findViewById(R.id.dialog_layout_content)).getChildAt(0);
	}

	/** The positive button of the CustomDialog on top. */
	private static void confirm() {
		dialog().findViewById(R.id.positive_button).performClick();
		Host.idle(100);
	}

	/** A tap on a row of the dialog whose window holds option_gender or option_select_picture. */
	private static void option(int id) {
		// Looks the row up in the window of the latest AlertDialog, because the options are custom
		// views rather than list items.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(id).performClick();
	}

	/** Gives the account n pictures with 1, 2 ... likes. */
	private void pictures(int n) {
		for (int i = 1; i <= n; i++) {
			JsonObject p = new JsonObject();
			// Ids are me.id * 100 + i, for example 701 to 713 for account 7 with 13 pictures.
			// Picture i has i likes, so 13 pictures have 1+…+13 = 91 likes, the number the
			// pictures screen must show.
			p.addProperty("id", me.id * 100 + i);
			p.addProperty("url", System.getProperty("bravovex.server") + "/placeholder/" + me.id + "-" + i + ".png");
			p.addProperty("description", "照片" + i);
			p.addProperty("width", 480);
			p.addProperty("height", 640);
			p.addProperty("time", 1404000000);
			p.addProperty("likeCount", i);
			me.pictures.add(p);
		}
	}

	private PicturesUI picturesScreen(MainTabUI main) {
		// Opens the profile editor and taps its pictures row; the started intent is launched and
		// cast to PicturesUI.
		open(main, R.id.click_to_set, EditProfileUI.class).findViewById(R.id.set_pictures).performClick();
		return (PicturesUI) Host.launch(Host.nextStarted());
	}

	private static GridView grid(Activity pictures) {
		return (GridView) pictures.findViewById(R.id.pictures_gridview);
	}

	private static String session() {
		// Returns the value of the cookie named "session", or null if there is none.
		for (Cookie c : Api.getCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
			if (c.getName().equals("session")) {
				return c.getValue();
			}
		}
		return null;
	}

	@Test
	public void settingsTabShowsTheUserAndItsEntries() {
		MainTabUI main = settings();
		assertEquals(me.name, text(main, R.id.nick));
		// The fan count comes from the backend, so it is awaited rather than read at once.
		Host.waitFor(() -> text(main, R.id.fans_count).equals("0"));
		int[] entries = { R.id.click_to_set, R.id.settting_fanslist, R.id.setting_edit, R.id.setting_statistics };
		Class<?>[] screens = { EditProfileUI.class, FansUI.class, EditSettingUI.class, StatisticsUI.class };
		for (int i = 0; i < entries.length; i++) {
			// Each entry must start its screen. nextStarted only checks the class, so the screens
			// are never launched and the tab stays in front.
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), Host.nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void eachProfileFieldSavesToTheBackendAndShows() {
		MainTabUI main = settings();
		EditProfileUI edit = open(main, R.id.click_to_set, EditProfileUI.class);
		int saves = backend.hits("/service/setting");

		edit.findViewById(R.id.set_name).performClick();
		Dialog nameDialog = dialog();
		// An empty name and a one-character name are both rejected: the dialog stays open and
		// /service/setting gets no request.
		input().setText("");
		confirm();
		input().setText("明");
		confirm();
		assertTrue(nameDialog.isShowing());
		assertEquals(saves, backend.hits("/service/setting"));
		input().setText("小明同学");
		confirm();
		// A four-character name is accepted and closes the dialog.
		assertFalse(nameDialog.isShowing());

		edit.findViewById(R.id.set_about).performClick();
		input().setText("喜欢画画");
		confirm();
		edit.findViewById(R.id.set_hobby).performClick();
		input().setText("画画");
		confirm();

		edit.findViewById(R.id.set_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// The month is zero-based, so 2 means March and the saved birthday is 1995-03-07. The
		// constellation row is derived from this date.
		picker.updateDate(1995, 2, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		edit.findViewById(R.id.set_gender).performClick();
		// The first confirm dismisses a tip; the girl row then sets gender 2, and the second
		// confirm saves it.
		confirm();
		option(R.id.select_girl);
		confirm();

		// All five fields must reach the backend account before the screen is checked.
		Host.waitFor(() -> "小明同学".equals(me.name) && "喜欢画画".equals(me.about) && "画画".equals(me.hobby)
				&& "1995-03-07".equals(me.birthday) && me.gender == 2);
		// the gender, saved last, shows once the app has the backend's answer
		Host.waitFor(() -> "女".equals(text(edit, R.id.gender)));
		assertEquals("小明同学", text(edit, R.id.name));
		assertEquals("喜欢画画", text(edit, R.id.about_tv));
		assertEquals("画画", text(edit, R.id.hobby_tv));
		assertEquals("1995-03-07", text(edit, R.id.birthday_tv));
		assertEquals("双鱼座", text(edit, R.id.constellation_tv));
		assertEquals("女", text(edit, R.id.gender));
		User user = User.current();
		assertEquals("小明同学", user.name);
		assertEquals("1995-03-07", user.birthday);
		assertEquals(2, user.gender);

		// the school is set once, after a tip; without an avatar the user goes on to the pictures
		edit.findViewById(R.id.set_school).performClick();
		// Confirming the one-time tip starts the school search screen.
		confirm();
		Activity select = Host.launch(Host.nextStarted());
		ListView list = (ListView) select.findViewById(R.id.school_list);
		((EditText) select.findViewById(R.id.search)).setText("复旦");
		// The search narrows the list to a single school, which is then picked.
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Host.waitFor(select::isFinishing);
		assertEquals("复旦大学", me.school);
		// The account has no avatar yet, so picking a school sends the user on to PicturesUI.
		assertEquals(PicturesUI.class.getName(), Host.nextStarted().getComponent().getClassName());
		// back from the pictures
		ReflectionHelpers.callInstanceMethod(edit, "onResume");
		assertEquals("复旦大学", text(edit, R.id.school_tv));

		// leaving without an avatar asks first, by the Up button too
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertFalse(edit.isFinishing());
		assertEquals("请设置照片，否则无法使用发现功能。",
				((TextView) dialog().findViewById(R.id.message)).getText().toString());
		// The negative button leaves without a photo, and the editor finishes.
		dialog().findViewById(R.id.nagative_button).performClick();
		assertTrue(edit.isFinishing());
		// Switching tabs away and back makes the settings tab show the saved name.
		main.findViewById(R.id.tab_icon_pair).performClick();
		Host.idle(100);
		main.findViewById(R.id.tab_icon_settings).performClick();
		Host.idle(100);
		assertEquals("小明同学", text(main, R.id.nick));
	}

	@Test
	public void aPictureOpensAndDeletesAfterAConfirm() {
		MainTabUI main = settings();
		pictures(13);
		PicturesUI pictures = picturesScreen(main);
		GridView grid = grid(pictures);
		// the first page of 12 and the add cell
		Host.waitFor(() -> grid.getAdapter().getCount() == 13);
		// 13 pictures with 1 to 13 likes give 91 likes in total.
		assertEquals("13", text(pictures, R.id.pictures_count));
		assertEquals("91", text(pictures, R.id.like_count));

		// Item 1 is the second picture; its id is kept to tell it apart after the delete.
		ContactBase.Picture second = (ContactBase.Picture) grid.getAdapter().getItem(1);
		grid.performItemClick(null, 1, 1);
		Intent toPicture = Host.nextStarted();
		PictureUI picture = (PictureUI) Host.launch(toPicture);
		assertEquals("照片2", text(picture, R.id.description_tv));
		assertEquals("2", text(picture, R.id.profile_like_count));
		// The overflow action asks for a confirmation, and confirming deletes the picture and
		// finishes the screen.
		shadowOf(picture).clickMenuItem(R.id.action_more);
		confirm();
		assertTrue(picture.isFinishing());
		// Robolectric does not deliver activity results by itself, so the picture screen's result
		// is passed back by hand.
		shadowOf(pictures).receiveResult(toPicture, Activity.RESULT_OK, shadowOf(picture).getResultIntent());
		Host.waitFor(() -> me.pictures.size() == 12);
		// the first page again: the 12 left, with the 13th moved up
		Host.waitFor(() -> grid.getAdapter().getCount() == 13 && ((ContactBase.Picture) grid.getAdapter().getItem(1)).id != second.id);
		// Cell 11, the twelfth, now holds the former 13th picture.
		assertEquals("照片13", ((ContactBase.Picture) grid.getAdapter().getItem(11)).description);

		// a new screen shows the stored pictures at once, here with no answer from the server
		int stored = User.current().pictures.size();
		assertTrue(stored > 10);
		// Closing the server session makes the new screen's request fail with a sign-in toast.
		backend.store.closeSession(session());
		GridView cached = grid(Host.launch(new Intent(pictures, PicturesUI.class)));
		Host.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// The cached grid still shows every stored picture plus the add cell.
		assertEquals(stored + 1, cached.getAdapter().getCount());
	}

	@Test
	public void anAvatarCropEndsWithTheNewSquareAvatarOnTheUser() throws Exception {
		PicturesUI pictures = picturesScreen(settings());
		assertTrue(pictures.findViewById(R.id.set_avatar).isShown());
		pictures.findViewById(R.id.avatar).performClick();
		option(R.id.select_from_album_layout);
		Intent pick = Host.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// A 300 by 200 red PNG in the cache directory is returned as the picked content.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(pictures).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// No toast means the picked image was accepted.
		assertNull(ShadowToast.getLatestToast());

		Intent toCrop = Host.nextStarted();
		CropImageActivity crop = (CropImageActivity) Host.launch(toCrop);
		crop.findViewById(R.id.btn_done).performClick();
		Host.waitFor(crop::isFinishing);
		// The crop result is passed back to PicturesUI by hand, which then uploads the avatar.
		shadowOf(pictures).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertTrue(me.avatar.startsWith(System.getProperty("bravovex.server") + "/upload/"));
		assertEquals(me.avatar, User.current().avatar);
		assertEquals(me.avatar, UserStorage.fetchCurrent().avatar);
		assertFalse(pictures.findViewById(R.id.set_avatar).isShown());
		java.awt.image.BufferedImage stored = ImageIO.read(new URL(me.avatar).openStream());
		// The 300 by 200 picture is cropped to a 200 by 200 square, the size of its shorter side.
		assertEquals(200, stored.getWidth());
		assertEquals(200, stored.getHeight());
	}

	private static boolean[] switches() {
		// The four preferences, in the same order as ROWS and BOXES.
		return new boolean[] { Preference.getShouldSendNotification(), Preference.getNotificationWithSound(),
				Preference.getNotificationWithVibrate(), Preference.getShowSmallImageWhenNotWifi() };
	}

	private static final int[] ROWS = { R.id.settting_should_send_notification, R.id.settting_notification_with_sound,
			R.id.settting_notification_with_vibrate, R.id.settting_show_small_image_when_not_wifi };
	private static final int[] BOXES = { R.id.checkbox_should_send_notification, R.id.checkbox_notification_with_sound,
			R.id.checkbox_notification_with_vibrate, R.id.checkbox_show_small_image_when_not_wifi };

	@Test
	public void eachSwitchPersists() {
		MainTabUI main = settings();
		EditSettingUI setting = open(main, R.id.setting_edit, EditSettingUI.class);
		boolean[] before = switches();
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(before[i], ((CheckBox) setting.findViewById(BOXES[i])).isChecked());
			// A click on a row must flip its preference at once.
			setting.findViewById(ROWS[i]).performClick();
			assertEquals(!before[i], switches()[i]);
		}
		// A fresh screen must show the flipped values, so they persist beyond the first screen.
		EditSettingUI again = open(main, R.id.setting_edit, EditSettingUI.class);
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(!before[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
		}
	}

	@Test
	public void clearCacheShowsItsSizeAndEmptiesIt() throws Exception {
		MainTabUI main = settings();
		Context app = RuntimeEnvironment.getApplication();
		File cache = app.getCacheDir();
		FileOutputStream out = new FileOutputStream(new File(cache, "page.tmp"));
		// 1.5 MiB, 1572864 bytes, which the screen must show as 1.50M.
		out.write(new byte[3 * 1048576 / 2]);
		out.close();
		// what the system counts for the app's cache
		PackageManager pm = app.getPackageManager();
		PackageStats stats = new PackageStats(app.getPackageName());
		// Robolectric's package manager reports this cache size to the app's size query.
		stats.cacheSize = 3 * 1048576 / 2;
		shadowOf(pm).addPackage(pm.getPackageInfo(app.getPackageName(), 0), stats);

		EditSettingUI setting = open(main, R.id.setting_edit, EditSettingUI.class);
		Host.idle(100);
		assertEquals("清除缓存(1.50M)", text(setting, R.id.clear_cache_text));
		setting.findViewById(R.id.clear_cache).performClick();
		assertFalse(new File(cache, "page.tmp").exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckShowsAnUpdateOnlyWhenTheBackendHasANewerVersion() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is made active, so the update check goes ahead.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		EditSettingUI setting = open(settings(), R.id.setting_edit, EditSettingUI.class);
		setting.findViewById(R.id.check_update).performClick();
		Host.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// With no newer version, the check shows only a toast and no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		SettingServices.release(2, "1.1", "修复了一些问题");
		try {
			setting.findViewById(R.id.check_update).performClick();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog title carries the released version name, and the message carries its
			// notes.
			assertEquals("BravoVex 1.1", shadowOf(update).getTitle().toString());
			assertEquals("修复了一些问题", shadowOf(update).getMessage().toString());
		} finally {
			// Restores version 1 even if an assertion fails, so later tests see no update.
			SettingServices.release(1, "1.0", "第一个版本");
		}
	}

	@Test
	public void signOutEndsOnLauncherUIWithNoStoredUser() {
		MainTabUI main = settings();
		EditSettingUI setting = open(main, R.id.setting_edit, EditSettingUI.class);
		setting.findViewById(R.id.setting_logout).performClick();
		LauncherUI launcher = Host.until(LauncherUI.class);
		// Signing out finishes both the main screen and the settings screen.
		assertTrue(main.isFinishing());
		assertTrue(setting.isFinishing());
		assertNull(User.current());
		assertNull(UserStorage.fetchCurrent());
		assertTrue(launcher.findViewById(R.id.btn_renren_login).isShown());
	}

	/** The JavaScript bridge's share, called as the page's button does: on another thread. */
	private static void tapShare(AppInterface bridge) throws InterruptedException {
		// Runs the bridge's share on a new thread and joins it, as a JavaScript call from the page
		// would arrive off the main thread.
		Thread page = new Thread(() -> bridge.share("statistics"));
		page.start();
		page.join();
	}

	@Test
	public void theStatisticsPageSharesThroughShareUIThenAutomatically() throws Exception {
		List<Throwable> crashed = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on other threads are collected instead of ending the run; the list
		// must be empty at the end, and the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed.add(e));
		try {
			StatisticsUI stats = open(settings(), R.id.setting_statistics, StatisticsUI.class);
			WebView web = ((PullToRefreshWebView) stats.findViewById(R.id.webview)).getRefreshableView();
			String url = shadowOf(web).getLastLoadedUrl();
			assertEquals(System.getProperty("bravovex.server") + "/statistics", url);
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			// Sends the WebView's cookie for the URL so that the page is fetched as the signed-in
			// user.
			page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
			String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("<h1>" + me.name + "</h1>"));
			assertTrue(html.contains("AppInterface.share('statistics')"));

			// The bridge the page calls is the object registered under the name AppInterface.
			AppInterface bridge = (AppInterface) shadowOf(web).getJavascriptInterface("AppInterface");
			tapShare(bridge);
			Activity share = Host.until(ShareUI.class);
			assertTrue(text(share, R.id.edit).startsWith("我在BravoVex上被"));
			((EditText) share.findViewById(R.id.edit)).setText("看看我的统计");
			((CheckBox) share.findViewById(R.id.nextauto_checkbox)).setChecked(true);
			int settings = backend.hits("/service/shareSetting");
			share.findViewById(R.id.btn_send).performClick();
			Host.waitFor(() -> SettingServices.renrenShares(me.id).size() == 1);
			assertEquals("看看我的统计", SettingServices.renrenShares(me.id).get(0).get("description").getAsString());
			// Sending also saves the automatic-share setting to the backend.
			Host.waitFor(() -> backend.hits("/service/shareSetting") > settings);
			Host.idle(500);

			// next time the share goes out at once, to Renren and to the WeChat timeline
			tapShare(bridge);
			Host.waitFor(() -> SettingServices.renrenShares(me.id).size() == 2);
			assertTrue(SettingServices.renrenShares(me.id).get(1).get("description").getAsString().startsWith("我在BravoVex上被"));
			// Waits 500 ms of real time and then idles, so the second share's background work can
			// finish and post its toast.
			Thread.sleep(500);
			Host.idle(100);
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			assertEquals(new ArrayList<Throwable>(), crashed);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
