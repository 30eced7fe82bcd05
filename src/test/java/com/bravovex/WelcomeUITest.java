/*
 * Checks that launching the splash screen ends on LauncherUI with a four-page image pager and the
 * Renren, WeChat and QQ sign-in labels, and that the backend's start endpoint is hit once more.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.bravovex.backend.Backend;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.WelcomeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeUITest {
	@Test
	public void freshInstallEndsOnSignInScreen() {
		Backend backend = Backend.start();
		// The count is taken before launch so the final wait measures only the call this launch
		// makes.
		int starts = backend.hits("/service/common/start");
		Activity activity = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		Host.idle(2000);
		activity = Host.follow(activity);

		assertTrue(activity instanceof LauncherUI);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.profile_image_pager);
		assertEquals(4, pager.getAdapter().getCount());
		String screen = Host.screen(activity);
		assertTrue(screen, screen.contains("人人登录") && screen.contains("微信登录") && screen.contains("QQ登录"));
		// That call answers in real time, so it is awaited; waitFor fails after 30 seconds.
		Host.waitFor(() -> backend.hits("/service/common/start") == starts + 1);
	}
}
