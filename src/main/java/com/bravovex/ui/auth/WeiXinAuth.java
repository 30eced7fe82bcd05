/*
 * Signs in through WeChat in two separate calls that share the handler field. loginSend stores the
 * handler and, when the WeChat app is installed and supports the API, sends a SendAuth request for
 * snsapi_userinfo; otherwise it shows a toast. doAuthLogin takes an authorization code and sends
 * it, with the app id and a device description, to Api.oauthLogin. A valid reply becomes the
 * current User and is passed to the handler. handler must be set through login or loginSend before
 * doAuthLogin runs.
 */
package com.bravovex.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.app.update.UpdateManager;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONObject;

public class WeiXinAuth implements OpenAuth {

	private Context context;
	private IWXAPI api;

	public LoginHandler handler;

	public WeiXinAuth(Context context) {
		this.context = context;
		// The context must be an Activity, or the cast throws in the constructor.
		api = WXAPIFactory.createWXAPI((Activity) context, "YOUR_WEIXIN_APP_ID", true);
	}

	public void loginSend(LoginHandler handler) {
		this.handler = handler;
		// The install check comes before the API-support check. Either failure shows a toast,
		// sends no request and notifies no handler.
		if (!api.isWXAppInstalled()) {
			System.out.println("!isWXAppInstalled");
			Toast.makeText(context, R.string.please_install_weixin, Toast.LENGTH_LONG).show();
		} else {
			if (!api.isWXAppSupportAPI()) {
				Toast.makeText(context, R.string.please_update_weixin, Toast.LENGTH_LONG).show();
				System.out.println("!isWXAppSupportAPI");
			} else {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				// The transaction is the current time in milliseconds as a string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				// The send result is only printed and does not change control flow.
				boolean result = api.sendReq(req);
				System.out.println(result);
			}
		}
	}

	@Override
	public void login(LoginHandler handler) {
		// Only stores the handler; no WeChat request is sent here.
		this.handler = handler;
	}

	public void doAuthLogin(String code) {
		// 请求服务端完成自己的授权逻辑
		Api api = Api.get();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MODEL).append(Build.BRAND).append(Build.VERSION.SDK);
		sb.append("\nSystemVersion = " + CommonUtil.getVersionName(context));
		sb.append("\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
		sb.append("\nNetworkType = " + tm.getNetworkType());
		sb.append("\nSubscriberId(IMSI) = " + tm.getSubscriberId());
		sb.append("\nVoiceMailNumber = " + tm.getVoiceMailNumber());
		// Uses the telephony device id, or ANDROID_ID when that is null or empty.
		String uuid = tm.getDeviceId();
		if (uuid == null || uuid.length() == 0) {
			uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Unlike the QQ and Renren paths, this overload sends the code and the app id rather than
		// a token JSON.
		api.oauthLogin("weixin", uuid, sb.toString(), code, "YOUR_WEIXIN_APP_ID", UpdateManager.getVerCode(context),
				new ApiHandler() {

					@Override
					public void onSuccess(ApiResponse response) {
						JSONObject jsonObject = response.getResult();
						if (jsonObject != null) {
							JSONObject userJSON = jsonObject.optJSONObject("user");
							// Rejects a user object that is missing, has a non-positive id or has
							// an empty name.
							if (userJSON == null || userJSON.optInt("id") <= 0
									|| userJSON.optString("name").length() == 0) {
								onError(response);
								return;
							}
							User user = User.fromJSON(userJSON.toString());
							if (user != null) {
								// wxId and avatar are read directly from the reply and become ""
								// when absent, overriding whatever fromJSON set.
								user.wxId = userJSON.optString("wxId");
								user.avatar = userJSON.optString("avatar");
								// firstAlertMsg is applied only when the reply contains it.
								String firstAlertMessage = response.getResultString("firstAlertMsg");
								if (firstAlertMessage != null) {
									user.firstAlertMessage = firstAlertMessage;
								}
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
						// HTTP failures report server_error, and connectivity failures report
						// network_error.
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
}
