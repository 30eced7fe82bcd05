package com.bravovex.ui.forum;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.bravovex.R;

/**
 * Hosts the activity_forumactivity layout: its pager shows the school, all and hot lists.
 */
public class ForumActivityUI extends FragmentActivity {
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forumactivity);
		((ViewPager) findViewById(R.id.viewpager)).setAdapter(new ForumFragmentAdapter(this, getSupportFragmentManager()));
	}
	
}
