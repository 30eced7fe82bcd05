/*
 * Supplies three pages to a view pager: the school forum at position 0, the thread list at 1 and
 * the hot forum at any other position, each made by a static factory given the stored context.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ForumFragmentAdapter extends FragmentPagerAdapter {
	Context context = null;

	public ForumFragmentAdapter(Context ctxt, FragmentManager mgr) {
		super(mgr);
		context = ctxt;
	}

	@Override
	public Fragment getItem(int position) {
		return (position == 0 ? SchoolForumUI.getInstance(context)
				: (position == 1 ? ThreadListUI.newInstance(context)
						: (HotForumUI.getInstance(context))));
	}

	@Override
	public int getCount() {
		return 3;
	}

}
