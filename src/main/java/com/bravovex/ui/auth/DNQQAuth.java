/*
 * Signs a user in through QQ in three steps that share the tencent and handler fields. login
 * creates a QQAuth instance and starts authorization, and qqUIListener reacts to its outcome. On
 * success onAuthComplete fetches the QQ profile, and doAuthLogin sends that profile, the openid
 * and a device description to the app server through Api.oauthLogin. A valid server reply becomes
 * the current User and is passed to the LoginHandler; failures reach it as message strings. login
 * must run first, since the later steps read tencent.
 */
package com.bravovex.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bravovex.R;
import com.bravovex.app.update.UpdateManager;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DNQQAuth implements OpenAuth {

	/**
	 * Passed as the scope argument of tencent.login.
	 */
	private static final String SCOPE = "all";

	protected static final String TAG = DNQQAuth.class.getSimpleName();

	private Context context;
	private QQAuth tencent;

	public LoginHandler handler;

	public DNQQAuth(Context context) {
		this.context = context;
	}

	@Override
	public void login(LoginHandler handler) {
		// Each call creates a fresh QQAuth and replaces the previous one. The later profile fetch
		// and openid lookup use whichever instance is current. The constructor accepts any
		// Context, but the next line casts it to Activity, so a non-Activity context throws
		// ClassCastException there.
		tencent = QQAuth.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
		tencent.login((Activity) context, SCOPE, qqUIListener);
		this.handler = handler;
	}

	private void doAuthLogin(JSONObject json) {
		Log.d(TAG, json.toString());
		// qqId is captured for the response callback, which tags the returned User with it. A
		// JSONException from put is only printed, and the request still goes out.
		final String qqId = tencent.getQQToken().getOpenId();
		try {
			json.put("openid", qqId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api api = Api.get();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Model, brand and SDK are joined with no separator, e.g. "X1", "Acme", "19" gives
		// "X1Acme19", followed by "name = value" lines.
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MODEL).append(Build.BRAND).append(Build.VERSION.SDK);
		sb.append("\nSystemVersion = " + CommonUtil.getVersionName(context));
		sb.append("\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
		sb.append("\nNetworkType = " + tm.getNetworkType());
		sb.append("\nSubscriberId(IMSI) = " + tm.getSubscriberId());
		sb.append("\nVoiceMailNumber = " + tm.getVoiceMailNumber());
		// Falls back to ANDROID_ID when the telephony device id is null or empty.
		String uuid = tm.getDeviceId();
		if (uuid == null || uuid.length() == 0) {
			uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		api.oauthLogin("qq", uuid, sb.toString(), json, UpdateManager.getVerCode(context), new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse response) {
				JSONObject jsonObject = response.getResult();
				if (jsonObject != null) {
					JSONObject userJSON = jsonObject.optJSONObject("user");
					// A reply counts as a login only with a user object whose id is positive and
					// whose name is non-empty. For example, id 0 or name "" is routed to onError.
					if (userJSON == null || userJSON.optInt("id") <= 0 || userJSON.optString("name").length() == 0) {
						onError(response);
						return;
					}
					User user = User.fromJSON(userJSON.toString());
					if (user != null) {
						user.qqId = qqId;
						// The user is made current before the handler hears of it, so the handler
						// can read User.current.
						User.current(user);
						handler.onLoginSuccess(user);
					} else {
						onError(response);
					}
				} else {
					onError(response);
				}
			}

			@Override
			public void onError(ApiResponse response) {
				handler.onLoginFailure(response.getErrorMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// HTTP-level failures and connectivity failures map to different string resources.
				handler.onLoginFailure(context.getString(R.string.server_error));
			}

			@Override
			public void onNetworkFailre() {
				handler.onLoginFailure(context.getString(R.string.network_error));
			}

			@Override
			public void onComplete() {
			}
		});
	}

	protected void onAuthComplete() {
		UserInfo info = new UserInfo(context, tencent.getQQToken());
		info.getUserInfo(new IUiListener() {
			public void onComplete(Object response) {
				// The cast assumes the profile response arrives as a JSONObject.
				JSONObject object = (JSONObject) response;
				doAuthLogin(object);
			}

			public void onError(UiError e) {
				if (handler != null) {
					handler.onLoginFailure(e.errorMessage);
				}
			}

			public void onCancel() {
				if (handler != null) {
					handler.onLoginCanceled();
				}
			}
		});
	}

	/**
	 * Handles the authorization stage only; the profile stage has its own listener.
	 */
	private IUiListener qqUIListener = new IUiListener() {

		public void onComplete(Object _response) {
			if (handler != null) {
				// onOpenAuthComplete fires before the profile request starts.
				handler.onOpenAuthComplete();
			}
			onAuthComplete();
		}

		public void onError(UiError e) {
			handler.onLoginFailure(e.errorMessage);
		}

		public void onCancel() {
			if (handler != null) {
				// A cancel here is reported as onOpenAuthCanceled, whereas a cancel during the
				// profile fetch is reported as onLoginCanceled.
				handler.onOpenAuthCanceled();
			}
		}
	};

}
