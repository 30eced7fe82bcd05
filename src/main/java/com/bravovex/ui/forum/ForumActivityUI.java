package com.bravovex.ui.forum;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bravovex.R;

/**
 * Hosts the activity_forumactivity layout and holds no logic of its own.
 */
public class ForumActivityUI extends FragmentActivity {
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forumactivity);
	}
	
}
