package com.bravovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Backend;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the Android system does for the app under Robolectric: starts the activities the app asks
 * for, runs the main looper, and reads what a screen shows.
 */
public class Host {
	/** Runs the main looper over the given span of the (paused) clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds; network answers take real time. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity start the app asked for, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity of an intent the app started, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Follows the app's activity starts until none is left; returns the last activity shown. */
	public static Activity follow(Activity current) {
		Intent next;
		while ((next = nextStarted()) != null) {
			current = launch(next);
		}
		return current;
	}

	/** Launches each activity the app starts until one of the given class shows; returns it. */
	public static <T extends Activity> T until(Class<T> cls) {
		Activity[] shown = new Activity[1];
		waitFor(() -> {
			Intent next = nextStarted();
			if (next != null) {
				shown[0] = launch(next);
			}
			return cls.isInstance(shown[0]);
		});
		return cls.cast(shown[0]);
	}

	/**
	 * Signs out, then signs in through LauncherUI's Renren button as the Renren account uid (the
	 * backend stand-in makes a new account for an unknown uid); returns the main screen.
	 */
	public static MainTabUI signIn(String renrenUid) {
		Backend.start();
		BravoVexApplication.instance().logoutWithUserAction();
		System.setProperty("bravovex.renren.uid", renrenUid);
		Robolectric.buildActivity(LauncherUI.class).setup().get().findViewById(R.id.btn_renren_login).performClick();
		return until(MainTabUI.class);
	}

	/** The activity's name and the texts of its visible views, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
			out.append("  [pager: ").append(((ViewPager) view).getAdapter().getCount()).append(" pages]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append("\n");
		} else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID && view.getClass().getName().indexOf("Indicator") > 0) {
			out.append("  [").append(view.getClass().getSimpleName()).append("]\n");
		}
		if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}
}
