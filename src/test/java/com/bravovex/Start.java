package com.bravovex;

import android.app.Activity;

import com.bravovex.backend.Backend;
import com.bravovex.ui.WelcomeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): the backend stand-in, then the manifest's launcher
 * activity, the looper past the splash, and the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Backend.start();
		Activity activity = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		Host.idle(2000);
		activity = Host.follow(activity);
		Host.idle(500);
		System.out.println(Host.screen(activity));
	}
}
