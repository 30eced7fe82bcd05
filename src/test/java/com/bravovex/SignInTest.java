/*
 * Robolectric tests of sign-in. They drive the launcher screen's buttons, WXEntryActivity and
 * RennAuth.bind against a backend started once for the class, then compare User.current() with the
 * account the backend's store holds for an identity. Every test begins signed out with the renren
 * uid property cleared. A test can set that property before a renren sign-in or bind, and the
 * resulting user's rennId matches it. Host supplies the waits and navigation: signIn, until,
 * waitFor, nextStarted and launch.
 */
package com.bravovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.backend.Account;
import com.bravovex.backend.Backend;
import com.bravovex.base.Preference;
import com.bravovex.model.Contact;
import com.bravovex.model.User;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.auth.LoginHandler;
import com.bravovex.ui.auth.RennAuth;
import com.bravovex.wxapi.WXEntryActivity;
import com.easemob.chat.EMChatManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Shared by all tests; its store is looked up by identity strings of the form "provider:id".
	 */
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Before
	public void signedOut() {
		// Each test needs a signed-out start, or the launcher would skip past the sign-in screen.
		BravoVexApplication.instance().logoutWithUserAction();
		// Removes a uid left by an earlier test, so the next renren sign-in does not pick it up.
		System.clearProperty("bravovex.renren.uid");
	}

	private static Activity signInScreen() {
		return Robolectric.buildActivity(LauncherUI.class).setup().get();
	}

	/**
	 * The account's id and name must both match the local user; a matching name alone could come
	 * from another account.
	 */
	private static void assertSignedInAs(String identity) {
		Account account = backend.store.byIdentity(identity);
		User user = User.current();
		assertEquals(account.id, user.id);
		assertEquals(account.name, user.name);
	}

	@Test
	public void renrenSignInFetchesContactsAndSignsInToChat() {
		Host.signIn("900002");
		assertSignedInAs("renren:900002");
		assertEquals(900002L, User.current().rennId);
		// Contacts arrive asynchronously after sign-in, so the test waits until three are stored
		// before reading contact 102.
		Host.waitFor(() -> ContactStorage.query().size() == 3);
		assertEquals("陈默", Contact.fetch(102).name);
		Host.waitFor(() -> "bv101".equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@Test
	public void qqSignIn() {
		signInScreen().findViewById(R.id.btn_qq_login).performClick();
		Host.until(MainTabUI.class);
		assertSignedInAs("qq:qq-test-openid");
		assertEquals("qq-test-openid", User.current().qqId);
	}

	@Test
	public void weixinSignInThroughWXEntryActivity() {
		signInScreen().findViewById(R.id.btn_wx_login).performClick();
		Host.until(MainTabUI.class);
		assertSignedInAs("weixin:wx-test-code");
		assertEquals("wx-test-code", User.current().wxId);
	}

	@Test
	public void cancelledWeixinSignInIsShownAndStaysOnTheSignInScreen() {
		// Builds a cancelled WeChat auth response and packs it into a Bundle, so WXEntryActivity
		// receives it as intent extras.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Bundle answer = new Bundle();
		resp.toBundle(answer);
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(answer)).setup().get();
		assertEquals(entry.getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
		// After the cancel toast, the activity that WXEntryActivity starts must be the sign-in
		// screen, still showing its WeChat button.
		Activity launcher = Host.launch(Host.nextStarted());
		assertTrue(launcher.findViewById(R.id.btn_wx_login).isShown());
		assertNull(User.current());
	}

	@Test
	public void newUserGetsChatCredentialsAndSignsInToChat() {
		Host.signIn("900777");
		// A new user gets emName only after sign-in, so the wait checks both that it is set and
		// that chat is signed in under it.
		Host.waitFor(() -> User.current().emName != null
				&& User.current().emName.equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@Test
	public void backendErrorShowsItsMessageAndStays() {
		// The backend refuses uid 900009; the test expects its message as a toast, no screen
		// started and no user.
		System.setProperty("bravovex.renren.uid", "900009");
		signInScreen().findViewById(R.id.btn_renren_login).performClick();
		Host.waitFor(() -> "该账号因违规已被封禁".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Host.nextStarted());
		assertNull(User.current());
	}

	@Test
	public void returningUserGoesStraightOn() {
		Host.signIn("900002");
		// Stamps the last-active time as now, so a fresh launcher goes straight on to MainTabUI
		// without sign-in.
		Preference.setLastActive();

		signInScreen();
		Host.until(MainTabUI.class);
		assertSignedInAs("renren:900002");
	}

	@Test
	public void expiredUserSignsInAgain() {
		Host.signIn("900002");
		Preference.setLastActive();
		// Moves last-active 31 days back, which is 2,678,400 seconds; the launcher then asks for
		// sign-in again and stays open until it succeeds.
		shiftLastActive(-31L * 24 * 3600);

		Activity launcher = signInScreen();
		assertNull(Host.nextStarted());
		assertEquals(launcher.getString(R.string.need_login_again), ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.findViewById(R.id.btn_renren_login).isShown());
		assertFalse(launcher.isFinishing());

		launcher.findViewById(R.id.btn_renren_login).performClick();
		Host.until(MainTabUI.class);
		assertSignedInAs("renren:900002");
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void forcedSignOutShowsNoticeAndNextAccountSeesOnlyItsOwnContacts() {
		Host.signIn("900002");
		Host.waitFor(() -> ContactStorage.query().size() == 3);

		// The FORCE_LOGOUT extra carries the message that the launcher shows in an AlertDialog
		// while it signs the user out.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherUI.class)
				.putExtra(LauncherUI.FORCE_LOGOUT, "你的账号在另一台设备登录");
		Activity launcher = Robolectric.buildActivity(LauncherUI.class, intent).setup().get();
		assertNull(User.current());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你的账号在另一台设备登录", shadowOf(notice).getMessage().toString());

		launcher.findViewById(R.id.btn_qq_login).performClick();
		Host.until(MainTabUI.class);
		assertSignedInAs("qq:qq-test-openid");
		// Gives any contact fetch for the new account time to finish, so the empty count shows the
		// previous account's three contacts are gone.
		Host.idle(500);
		assertEquals(0, ContactStorage.query().size());
	}

	@Test
	public void renrenBindAddsTheAccountToTheSignedInUser() {
		Activity launcher = signInScreen();
		launcher.findViewById(R.id.btn_qq_login).performClick();
		Host.until(MainTabUI.class);
		System.setProperty("bravovex.renren.uid", "900555");
		// One-element array, so the anonymous handler can pass the bound user back; only
		// onLoginSuccess records anything.
		User[] bound = new User[1];
		new RennAuth(launcher).bind(new LoginHandler() {
			public void onOpenAuthComplete() {
			}

			public void onLoginSuccess(User user) {
				bound[0] = user;
			}

			public void onLoginFailure(String errorMessage) {
			}

			public void onLoginCanceled() {
			}

			public void onOpenAuthCanceled() {
			}
		});
		Host.waitFor(() -> bound[0] != null);
		assertEquals(900555L, bound[0].rennId);
		// The bind returns the renren account's user, while the qq user stays signed in.
		assertEquals(backend.store.byIdentity("renren:900555").id, bound[0].id);
		assertSignedInAs("qq:qq-test-openid");
	}

	/** Moves the stored last-active time, as if the user had been away. */
	private static void shiftLastActive(long seconds) {
		// "lastActive" is stored as an int in the default SharedPreferences, so the sum is cast to
		// int; commit writes synchronously, before the next launcher reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(BravoVexApplication.instance()).edit()
				.putInt("lastActive", (int) (Preference.getLastActive() + seconds)).commit();
	}
}
