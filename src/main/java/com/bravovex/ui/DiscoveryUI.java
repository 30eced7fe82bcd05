package com.bravovex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.event.ForumFeedStateChanged;
import com.bravovex.event.NewFeed;
import com.bravovex.event.NewForumNotification;
import com.bravovex.event.NewPhotoWallNotification;
import com.bravovex.ui.feed.FeedListUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.confession.ConfessionListUI;

import de.greenrobot.event.EventBus;

/**
 * The discovery tab of MainTabUI: the picture wall, the forum and the confession wall, each with
 * its "new" mark, and the forum with its unread notification count. The marks come from
 * Preference and are redrawn when the new-feed, forum-feed, forum-notification and picture-notification events arrive.
 */
public class DiscoveryUI extends CommonFragment {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private View pictureWallNew;
	private TextView pictureUnread;
	private View forumNew;
	private TextView forumUnread;
	private View confessionNew;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_discovery, container, false);
		pictureWallNew = view.findViewById(R.id.picture_wall_new_tv);
		pictureUnread = (TextView) view.findViewById(R.id.notification_picture_unread_text);
		forumNew = view.findViewById(R.id.forum_new_tv);
		forumUnread = (TextView) view.findViewById(R.id.notification_forum_unread_text);
		confessionNew = view.findViewById(R.id.biaobai_new_tv);

		view.findViewById(R.id.picture_wall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FeedListUI.class));
			}
		});
		view.findViewById(R.id.forum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ForumUI.class));
			}
		});
		view.findViewById(R.id.biaobai_wall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ConfessionListUI.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		refreshMarks();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(NewFeed event) {
		postRefresh();
	}

	public void onEvent(ForumFeedStateChanged event) {
		postRefresh();
	}

	public void onEvent(NewForumNotification event) {
		postRefresh();
	}

	public void onEvent(NewPhotoWallNotification event) {
		postRefresh();
	}

	/** The events may come from any thread; the marks are redrawn on the main thread. */
	private void postRefresh() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getView() != null) {
					refreshMarks();
				}
			}
		});
	}

	private void refreshMarks() {
		pictureWallNew.setVisibility(Preference.getPhotoFeedUnread() ? View.VISIBLE : View.GONE);
		showCount(pictureUnread, Preference.getPhotoNotificationNum());
		forumNew.setVisibility(Preference.getForumFeedUnread() ? View.VISIBLE : View.GONE);
		int forumNotifications = Preference.getForumNotificationNum();
		showCount(forumUnread, forumNotifications);
		confessionNew.setVisibility(Preference.getConfessionFeedUnread() ? View.VISIBLE : View.GONE);
		MainTabUI.showForumUnreadText(forumNotifications);
		MainTabUI.refreshForumUnreadState();
	}

	private static void showCount(TextView badge, int count) {
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
