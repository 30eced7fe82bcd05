/*
 * Reads and writes named values in the app's default SharedPreferences through static getters and
 * setters. Each call fetches the preferences again through the application instance, so no Context
 * has to be passed around. Every setter commits at once through one of three put helpers. Every
 * getter supplies its own default for a key never written, which is how the first-time and guide
 * flags tell a fresh install apart.
 */
package com.bravovex.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravovex.app.BravoVexApplication;

/**
 * App settings and small states, kept in the default SharedPreferences (where UserStorage keeps
 * the current user under key "1").
 */
public final class Preference {

	/**
	 * These names, and the literal keys further down, are the keys stored on the device; renaming
	 * one makes existing installs read that key's default instead of their saved value.
	 */
	private static final String LAST_ACTIVE = "lastActive";
	private static final String FORUM_LIST = "forumList";
	private static final String PUSH_CLIENT_ID = "pushClientId";
	private static final String BOUND_SUCCESS = "boundSuccess";
	private static final String FIRST_TIME_LAUNCH = "firstTimeLaunch";

	private Preference() {
	}

	/**
	 * Looked up on every call rather than held in a field, so the class keeps no state of its own.
	 */
	private static SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(BravoVexApplication.instance());
	}

	private static boolean getBoolean(String key, boolean defValue) {
		return sp().getBoolean(key, defValue);
	}

	private static void putBoolean(String key, boolean value) {
		// commit() writes synchronously, so a value set here is stored before the setter returns;
		// its boolean result is ignored.
		sp().edit().putBoolean(key, value).commit();
	}

	private static int getInt(String key, int defValue) {
		return sp().getInt(key, defValue);
	}

	private static void putInt(String key, int value) {
		sp().edit().putInt(key, value).commit();
	}

	/**
	 * Passes null as the default, so every String getter answers null for a key never written or
	 * one removed by putString.
	 */
	private static String getString(String key) {
		return sp().getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	private static void putString(String key, String value) {
		if (value == null) {
			sp().edit().remove(key).commit();
		} else {
			sp().edit().putString(key, value).commit();
		}
	}

	/**
	 * Time of the last successful server call, in seconds; 0 before the first one.
	 */
	public static int getLastActive() {
		return getInt(LAST_ACTIVE, 0);
	}

	/**
	 * Stores now, in seconds.
	 */
	public static void setLastActive() {
		// Milliseconds are divided down to whole seconds before the int cast, e.g.
		// 1,500,000,123,456 ms becomes 1,500,000,123, which fits in an int.
		putInt(LAST_ACTIVE, (int) (System.currentTimeMillis() / 1000));
	}

	/**
	 * The cached forum list as JSON, or null.
	 */
	public static String getForumList() {
		return getString(FORUM_LIST);
	}

	/**
	 * A null json goes through putString and removes the key, so getForumList answers null again.
	 */
	public static void setForumList(String json) {
		putString(FORUM_LIST, json);
	}

	/**
	 * The Getui client id, or null.
	 */
	public static String getPushClientId() {
		return getString(PUSH_CLIENT_ID);
	}

	/**
	 * null clears it.
	 */
	public static void setPushClientId(String clientId) {
		putString(PUSH_CLIENT_ID, clientId);
	}

	/**
	 * Whether the push client id is bound to the logged-in account.
	 */
	public static void setBoundSuccess(boolean bound) {
		putBoolean(BOUND_SUCCESS, bound);
	}

	/**
	 * true until setFirstTimeLaunch() runs once.
	 */
	public static boolean getFirstTimeLaunch() {
		return getBoolean(FIRST_TIME_LAUNCH, true);
	}

	public static void setFirstTimeLaunch() {
		// Writes false rather than removing the key, since a missing key reads as true through
		// getFirstTimeLaunch's default.
		putBoolean(FIRST_TIME_LAUNCH, false);
	}

	/**
	 * The three notification switches read as true until a setter writes false.
	 */
	public static boolean getNotificationWithSound() {
		return getBoolean("notificationWithSound", true);
	}

	public static void setNotificationWithSound(boolean value) {
		putBoolean("notificationWithSound", value);
	}

	public static boolean getNotificationWithVibrate() {
		return getBoolean("notificationWithVibrate", true);
	}

	public static void setNotificationWithVibrate(boolean value) {
		putBoolean("notificationWithVibrate", value);
	}

	public static boolean getShouldSendNotification() {
		return getBoolean("shouldSendNotification", true);
	}

	public static void setShouldSendNotification(boolean value) {
		putBoolean("shouldSendNotification", value);
	}

	/**
	 * The unread flags default to false, so a fresh install shows nothing unread until a setter
	 * marks a feed.
	 */
	public static boolean getForumFeedUnread() {
		return getBoolean("forumFeedUnread", false);
	}

	public static void setForumFeedUnread(boolean value) {
		putBoolean("forumFeedUnread", value);
	}

	public static boolean getConfessionFeedUnread() {
		return getBoolean("confessionFeedUnread", false);
	}

	public static void setConfessionFeedUnread(boolean value) {
		putBoolean("confessionFeedUnread", value);
	}

	public static boolean getPhotoFeedUnread() {
		return getBoolean("photoFeedUnread", false);
	}

	public static void setPhotoFeedUnread(boolean value) {
		putBoolean("photoFeedUnread", value);
	}

	/**
	 * The two click flags default to true, the opposite of the guide flags below, which read false
	 * until their guide is recorded as shown.
	 */
	public static boolean getFirstTimeClickLike() {
		return getBoolean("firstTimeClickLike", true);
	}

	public static void setFirstTimeClickLike(boolean value) {
		putBoolean("firstTimeClickLike", value);
	}

	public static boolean getFirstTimeClickNope() {
		return getBoolean("firstTimeClickNope", true);
	}

	public static void setFirstTimeClickNope(boolean value) {
		putBoolean("firstTimeClickNope", value);
	}

	public static boolean getFirstTimeGuideShownForIsFan() {
		return getBoolean("firstTimeGuideShownForIsFan", false);
	}

	public static void setFirstTimeGuideShownForIsFan(boolean value) {
		putBoolean("firstTimeGuideShownForIsFan", value);
	}

	public static boolean getFirstTimeGuideShownForPair() {
		return getBoolean("firstTimeGuideShownForPair", false);
	}

	public static void setFirstTimeGuideShownForPair(boolean value) {
		putBoolean("firstTimeGuideShownForPair", value);
	}

	public static boolean getFirstTimeGuideShownForPullToRefresh() {
		return getBoolean("firstTimeGuideShownForPullToRefresh", false);
	}

	public static void setFirstTimeGuideShownForPullToRefresh(boolean value) {
		putBoolean("firstTimeGuideShownForPullToRefresh", value);
	}

	public static boolean getFirstTimeGuideShownForTenth() {
		return getBoolean("firstTimeGuideShownForTenth", false);
	}

	public static void setFirstTimeGuideShownForTenth(boolean value) {
		putBoolean("firstTimeGuideShownForTenth", value);
	}

	/**
	 * Both small-image flags read false until written.
	 */
	public static boolean getShowSmallImageWhenNotWifi() {
		return getBoolean("showSmallImageWhenNotWifi", false);
	}

	public static void setShowSmallImageWhenNotWifi(boolean value) {
		putBoolean("showSmallImageWhenNotWifi", value);
	}

	public static boolean getShowSmallImageWhenNotWifiNotified() {
		return getBoolean("showSmallImageWhenNotWifiNotified", false);
	}

	public static void setShowSmallImageWhenNotWifiNotified(boolean value) {
		putBoolean("showSmallImageWhenNotWifiNotified", value);
	}

	/**
	 * The notification counters read 0 for a key never written; the setters store whatever count
	 * they are given.
	 */
	public static int getForumNotificationNum() {
		return getInt("forumNotificationNum", 0);
	}

	public static void setForumNotificationNum(int num) {
		putInt("forumNotificationNum", num);
	}

	public static int getPhotoNotificationNum() {
		return getInt("photoNotificationNum", 0);
	}

	public static void setPhotoNotificationNum(int num) {
		putInt("photoNotificationNum", num);
	}

	public static int getFansNotificationNum() {
		return getInt("fansNotificationNum", 0);
	}

	public static void setFansNotificationNum(int num) {
		putInt("fansNotificationNum", num);
	}

	public static void setNewFeedNum(int num) {
		putInt("newFeedNum", num);
	}
}
