package com.bravovex.ui.chat;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the chat part's plain activities: reports pause and resume to Umeng analytics, as
 * CommonUI does.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
