package com.bravovex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.app.BravoVexApplication;
import com.bravovex.base.Preference;
import com.bravovex.model.Forum;
import com.bravovex.ui.chat.TalkUI;
import com.bravovex.ui.forum.ForumListUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.confession.ConfessionListUI;
import com.bravovex.ui.setting.FansUI;
import com.bravovex.ui.base.NotificationConstants;
import com.bravovex.ui.feed.FeedListUI;
import com.bravovex.ui.feed.FeedNotificationUI;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: four tabs (pair, chat, discovery, settings), each a support fragment declared
 * in activity_main, with the unread badges of the tab bar. The static members are called from
 * other screens and from background threads, so they post to the main looper.
 */
public class MainTabUI extends FragmentActivity {
	public static MainTabUI mainTabUI;
	private static boolean active = false;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static final int[] FRAGMENT_IDS = { R.id.pair_fragment, R.id.chat_contact_fragment,
			R.id.discovery_fragment, R.id.setting_fragment };
	private static final int[] TAB_IDS = { R.id.tab_icon_pair, R.id.tab_icon_chat,
			R.id.tab_icon_forum, R.id.tab_icon_settings };

	public boolean isConflict = false;
	private boolean currentAccountRemoved = false;
	private int currentTab = 0;
	private BroadcastReceiver logoutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainTabUI = this;
		setContentView(R.layout.activity_main);

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}
		selectTab(savedInstanceState == null ? 0 : savedInstanceState.getInt("tab", 0));

		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(logoutReceiver, new IntentFilter(NotificationConstants.ACTION_USER_LOGOUT));
		openAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openAction(intent);
	}

	/**
	 * A tapped notification's "action" (put by the push consumers, forwarded by LauncherUI) opens
	 * its screen: 2 and 11 the talk (dialogId), 3 the web page (url), 4 the forum notifications, 5
	 * the forum (forum), 6 the thread (id), 7 the update check, 8 the photo notifications, 9 the
	 * picture wall, 10 the forum, 13 the confession wall, 14 the fans.
	 */
	private void openAction(Intent intent) {
		switch (intent.getIntExtra("action", 0)) {
		case 2:
		case 11:
			startActivity(new Intent(this, TalkUI.class).putExtra("action", 2)
					.putExtra("dialogId", intent.getIntExtra("dialogId", 0)));
			break;
		case 3:
			ForumUI.openUrl(this, intent.getStringExtra("url"));
			break;
		case 4:
			ForumListUI.openNotificationUI(this);
			break;
		case 5:
			ForumUI.openForum(this, (Forum) intent.getParcelableExtra("forum"));
			break;
		case 6:
			ForumUI.openThread(this, intent.getIntExtra("id", 0));
			break;
		case 7:
			BravoVexApplication.checkUpdate(this);
			break;
		case 8:
			startActivity(new Intent(this, FeedNotificationUI.class));
			break;
		case 9:
			startActivity(new Intent(this, FeedListUI.class));
			break;
		case 10:
			startActivity(new Intent(this, ForumUI.class));
			break;
		case 13:
			startActivity(new Intent(this, ConfessionListUI.class));
			break;
		case 14:
			startActivity(new Intent(this, FansUI.class));
			break;
		default:
			break;
		}
	}

	private void selectTab(int index) {
		currentTab = index;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < FRAGMENT_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
			Fragment fragment = fm.findFragmentById(FRAGMENT_IDS[i]);
			if (fragment != null) {
				if (i == index) {
					ft.show(fragment);
				} else {
					ft.hide(fragment);
				}
			}
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		MobclickAgent.onResume(this);
		refreshChatUnreadText();
		refreshForumUnreadState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(logoutReceiver);
		if (mainTabUI == this) {
			mainTabUI = null;
		}
		super.onDestroy();
	}

	public static boolean destroyed() {
		return mainTabUI == null;
	}

	public static MainTabUI instance() {
		return mainTabUI;
	}

	public static MainTabUI getMainTabUI() {
		return mainTabUI;
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isActive(int tabIndex) {
		return active && mainTabUI != null && mainTabUI.currentTab == tabIndex;
	}

	public boolean getCurrentAccountRemoved() {
		return currentAccountRemoved;
	}

	public void refreshChatUnreadText() {
		BravoVexApplication.instance().refreshChatUnreadText();
	}

	public static void showUnread(final int viewId, final int count) {
		setBadge(viewId, String.valueOf(count), true);
	}

	public static void hideUnread(int viewId) {
		setBadge(viewId, null, false);
	}

	public static void showForumUnreadText(int num) {
		setBadge(R.id.main_tab_forum_unread_tv, String.valueOf(num), num > 0);
	}

	public static void refreshForumUnreadState() {
		setBadge(R.id.main_tab_forum_new_tv, null, Preference.getForumFeedUnread()
				|| Preference.getConfessionFeedUnread() || Preference.getPhotoFeedUnread());
	}

	private static void setBadge(final int viewId, final String text, final boolean visible) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mainTabUI == null) {
					return;
				}
				TextView badge = (TextView) mainTabUI.findViewById(viewId);
				if (text != null) {
					badge.setText(text);
				}
				badge.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Shows the first-pair guide over the whole screen; a tap removes it.
	 */
	public static void showGuide() {
		if (mainTabUI == null) {
			return;
		}
		final ViewGroup root = (ViewGroup) mainTabUI.getWindow().getDecorView();
		final View guide = mainTabUI.getLayoutInflater().inflate(R.layout.view_maintab_guide_pair_first, root, false);
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.removeView(guide);
			}
		});
		root.addView(guide);
	}
}
