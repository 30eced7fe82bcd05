/*
 * Application subclass that sets up the process when it starts and holds app-wide session actions.
 * onCreate initializes push, creates an external cache folder, logs the saved user into chat,
 * starts an update check and sets chat notification options. Chat login runs loginEm, then either
 * loginEmChat with stored credentials or bindEmChat, which fetches credentials from the server,
 * saves them on the user and then logs in. The static instance and context are set in onCreate, so
 * they are null before it runs. Logout clears local session data and then broadcasts
 * ACTION_USER_LOGOUT.
 */
package com.bravovex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.bravovex.R;
import com.bravovex.app.update.DefaultUpdateListener;
import com.bravovex.app.update.UpdateManager;
import com.bravovex.app.update.UpdateOptions;
import com.bravovex.app.update.UpdatePeriod;
import com.bravovex.base.Preference;
import com.bravovex.model.Contact;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.model.db.BravoVexHXSDKHelper;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.notification.NotificationPushManager;
import com.bravovex.storage.Storage;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.NotificationConstants;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.exceptions.EaseMobException;
import com.igexin.sdk.PushManager;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

public class BravoVexApplication extends Application {
	/**
	 * Returned by instance(); it is null until onCreate has run.
	 */
	private static BravoVexApplication _instance;
	public static Context applicationContext;
	public static BravoVexHXSDKHelper hxSDKHelper = new BravoVexHXSDKHelper();
	/**
	 * Static and shared by the whole process; isExit reads it and setExit writes it.
	 */
	private static boolean isExit = false;

	@Override
	public void onCreate() {

		// Both statics are assigned before any SDK setup below, so code reached from it can
		// already use them.
		_instance = this;
		applicationContext = this;

		super.onCreate();

		PushManager.getInstance().initialize(getApplicationContext());

		// The folder sits under the external storage root; the result of mkdirs is ignored, so an
		// existing or uncreatable folder goes unreported.
		File cacheDir = new File(Environment
				.getExternalStorageDirectory().toString() + "/bravovex/cache/");
		cacheDir.mkdirs();

		// Chat login is tried only when the helper reports a successful init.
		if (hxSDKHelper.onInit(applicationContext)) {
			loginEm();
		}

		UmengUpdateAgent.update(this);

		EMChatOptions options = EMChatManager.getInstance().getChatOptions();

		// The sound and vibration flags are read from preferences once, here at process start.
		if (Preference.getNotificationWithSound())
			options.setNoticeBySound(true);
		else
			options.setNoticeBySound(false);

		if (Preference.getNotificationWithVibrate())
			options.setNoticedByVibrate(true);
		else
			options.setNoticedByVibrate(false);

		// Only the two text callbacks build strings; the title and small-icon callbacks return
		// null and 0.
		options.setNotifyText(new OnMessageNotifyListener() {

			public String onSetNotificationTitle(EMMessage message) {
				return null;
			}

			public int onSetSmallIcon(EMMessage message) {
				return 0;
			}

			public String onNewMessageNotify(EMMessage message) {
				// The flag stays 0 when reading the attribute throws; either way the contact is
				// looked up by the sender's chat name.
				int fromSystem = 0;
				try {
					fromSystem = message.getIntAttribute("fromSystem");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}

				Contact contact = null;
				if (fromSystem == 1) {
					contact = Contact.fetchByEmName(message
							.getFrom());
				} else {
					contact = Contact.fetchByEmName(message.getFrom());
				}

				return "你的好基友" + contact.getName() + "发来了一条消息哦";
			}

			public String onLatestMessageNotify(EMMessage message,
					int fromUsersNum, int messageNum) {
				// With 2 senders and 5 messages the text reads "2个基友，发来了5条消息".
				return fromUsersNum + "个基友，发来了" + messageNum + "条消息";
			}
		});
	}

	/**
	 * Does nothing when no user is saved.
	 */
	private void loginEm() {
		final User user = User.current();
		if (user != null) {
			// Binding runs when either credential is absent. Otherwise the stored pair is used to
			// log in as it is.
			if (user.emName == null || user.emPassword == null) {
				bindEmChat();
			} else {
				loginEmChat(user.emName, user.emPassword);
			}
		}
	}

	private void loginEmChat(String userName, String password) {

		// Login is asynchronous. On success every conversation is loaded into memory, which the
		// unread counts rely on. A failure is only logged and is not retried.
		EMChatManager.getInstance().login(userName, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				EMChatManager.getInstance().loadAllConversations();
				Log.d("main", "登陆聊天服务器成功！");
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				Log.d("main", "登陆聊天服务器失败！");
			}
		});

	}

	/**
	 * Asks the server to bind a chat account. Only onSuccess acts, so an error or network failure
	 * leaves the user without a chat login.
	 */
	private void bindEmChat() {
		Api api = Api.get();
		api.bindEmChat(new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				String emName = resp.getResultString("emName");
				String emPassword = resp.getResultString("emPassword");
				final User user = User.current();
				user.emName = emName;
				user.emPassword = emPassword;
				// The new chat credentials are stored on the current user, then used to log in.
				User.current(user);
				loginEmChat(emName, emPassword);
			}

			@Override
			public void onError(ApiResponse resp) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public void onNetworkFailre() {
			}

			@Override
			public void onComplete() {
			}

		});
	}

	/**
	 * Looks up the contact for a chat name and saves it locally. On an API error the conversation
	 * with that name is deleted and cleared, then conversations are reloaded.
	 */
	private void getContact(final String emName) {
		Api api = Api.get();
		api.getContact(0, emName, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				String dialogsJSON = resp.getResultString("contact");
				Contact con = Model.gson().fromJson(dialogsJSON, Contact.class);
				if (con != null) {
					con.insert();
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				EMChatManager.getInstance().deleteConversation(emName, false,
						true);
				EMChatManager.getInstance().clearConversation(emName);

				EMChatManager.getInstance().loadAllConversations();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("", error.toString());
			}

			@Override
			public void onNetworkFailre() {
			}

			@Override
			public void onComplete() {
			}

		});
	}

	/**
	 * Shows the badge with the total unread count when it is above zero, otherwise hides it.
	 */
	public void refreshChatUnreadText() {
		int count = getUnreadMsgCountTotal();
		if (count > 0) {
			MainTabUI.showUnread(R.id.main_tab_chat_unread_tv, count);
		} else {
			MainTabUI.hideUnread(R.id.main_tab_chat_unread_tv);
		}
	}

	public int getUnreadMsgCountTotal() {

		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	// Returns the process name of the running process with the given pid, or null
	@SuppressWarnings("unused")
	private String getAppName(int pID) {
		// The label lookup comes before processName is set, so if getApplicationInfo throws for a
		// matching pid, that entry is skipped and null can be returned.
		String processName = null;
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			try {
				if (info.pid == pID) {
					@SuppressWarnings("unused")
					CharSequence c = pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	public static boolean isExit() {
		return isExit;
	}

	/**
	 * Writes the static field, so the value is shared by every caller.
	 */
	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	public static BravoVexApplication instance() {
		return _instance;
	}

	public void onLoginSuccess(User userObj) {
		NotificationPushManager.instance().onLoginSuccess(userObj);
	}

	public void logoutWithUserAction() {
		this.logout();
	}

	public void forceLogout(String desc) {
		// The same as a user logout, then the login screen shows desc as the warning.
		this.logout();
		// NEW_TASK is needed because the activity is started from the Application context, not
		// from an activity.
		startActivity(new Intent(this, LauncherUI.class).putExtra(LauncherUI.FORCE_LOGOUT, desc)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Only signs out of chat through the helper; none of the local cleanup in logout() runs.
	 */
	public void logout(EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	/**
	 * The user, storage, talks, push state and notifications are cleared before the broadcast, so
	 * receivers see an empty session.
	 */
	private void logout() {
		User.logout();
		Storage.helper(null, true);
		// 删除所有Talk信息
		Talk.clearAll();
		NotificationPushManager.instance().onUserLogout(this);
		NotificationConstants.clearAll(this);

		Intent intent = new Intent();
		intent.setAction(NotificationConstants.ACTION_USER_LOGOUT);
		sendBroadcast(intent);
	}

	public static void checkUpdate(Context context) {
		UpdateManager manager = new UpdateManager(context);
		// The version code goes into the query, e.g. code 12 gives
		// "<server>/service/version?clientType=android&versionCode=12".
		UpdateOptions options = new UpdateOptions.Builder(context)
				.checkUrl(
						Api.getServer() + "/service/version?clientType=android&versionCode="
								+ UpdateManager.getVerCode(context))
				.updatePeriod(new UpdatePeriod(0)).checkPackageName(true)
				.build();
		// Every listener callback here is empty.
		manager.check(context, options, new DefaultUpdateListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onShowNoUpdateUI() {
			}

			public void ExitApp() {
			}
		});
	}

}
