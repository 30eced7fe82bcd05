/*
 * Fills the settings tab from the signed-in user and keeps it current. render writes the name,
 * avatar and stored new-fan count, then asks the server for the fan and follow counts and writes
 * them when the reply arrives. render runs on every resume, whenever the fragment is shown again
 * after being hidden, and on each AddFansWallNotification, which the fragment receives only
 * between onResume and onPause. Each of the five entries starts its own activity.
 */
package com.bravovex.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.event.AddFansWallNotification;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.WebImageView;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

/**
 * The settings tab of MainTabUI (fragment setting_fragment): the signed-in user's avatar and
 * name with the edit profile entry (EditProfileUI), the fans and follows entries, which open FansUI
 * and FollowsUI, the app settings (EditSettingUI) and the statistics page (StatisticsUI). The fans
 * and follows entries show the counts the backend gives (Api.getffcount) and the number of new fans
 * the fan push stored, which FansUI clears.
 */
public class SettingUI extends Fragment {

	private WebImageView avatar;
	private TextView nick;
	private TextView fansCount;
	/**
	 * Badge showing "+N" new fans, hidden when there are none.
	 */
	private TextView fansCountAdd;
	private TextView followsCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_setting, container, false);
		avatar = (WebImageView) view.findViewById(R.id.avatar);
		nick = (TextView) view.findViewById(R.id.nick);
		fansCount = (TextView) view.findViewById(R.id.fans_count);
		fansCountAdd = (TextView) view.findViewById(R.id.fans_count_add);
		followsCount = (TextView) view.findViewById(R.id.follows_count);
		view.findViewById(R.id.settting_fanslist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FansUI.class));
			}
		});
		view.findViewById(R.id.settting_followslist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FollowsUI.class));
			}
		});
		view.findViewById(R.id.click_to_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), EditProfileUI.class));
			}
		});
		view.findViewById(R.id.setting_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), EditSettingUI.class));
			}
		});
		view.findViewById(R.id.setting_statistics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), StatisticsUI.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		render();
		// Registering here and unregistering in onPause keep the two calls paired. Events sent
		// while paused are missed, but the render above already covers them on resume.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/** The new-fan push stored the count of new fans. */
	public void onEventMainThread(AddFansWallNotification event) {
		render();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not call onResume, so the counts are refreshed here
		// instead.
		if (!hidden) {
			render();
		}
	}

	private void render() {
		User user = User.current();
		// With no signed-in user, the views keep whatever they showed before.
		if (user == null) {
			return;
		}
		nick.setText(user.name);
		avatar.setImageUrl(user.avatar, R.drawable.default_avatar);
		// For example, 3 shows a visible "+3", while 0 hides the badge.
		int newFans = Preference.getFansNotificationNum();
		fansCountAdd.setText("+" + newFans);
		fansCountAdd.setVisibility(newFans > 0 ? View.VISIBLE : View.GONE);
		// Each render sends a new request. The failure callbacks are empty, so on error the counts
		// simply stay as they were.
		Api.get().getffcount(new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				// Reads fanCount and followCount from the result and shows them as text.
				fansCount.setText(String.valueOf(resp.getResultInt("fanCount")));
				followsCount.setText(String.valueOf(resp.getResultInt("followCount")));
			}

			@Override
			public void onError(ApiResponse resp) {
			}

			@Override
			public void onNetworkFailre() {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}

			@Override
			public void onComplete() {
			}
		});
	}
}
