/*
 * Signs in or binds a Renren account. login and bind configure the RennClient from
 * RennClient.getInstance the same way (keys, scope, mac token type) and differ only in the
 * listener they install. RennLoginListener sends the token, uid and a device description to
 * Api.oauthLogin. RennBindListener sends only the token and uid to Api.bindRenn. Each builds the
 * same token JSON, accepts a reply only with a valid user, stores it as current User and notifies
 * the handler. The login listener writes its handler into the outer handler field, while the bind
 * listener keeps its own, so a bind leaves the outer field unchanged.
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
import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录授权
 */
public class RennAuth implements OpenAuth {

	// 第三方账号的appKey等信息
	private static final String APP_ID = "YOUR_RENN_APP_ID";//人人的应用Id
	private static final String API_KEY = "YOUR_RENN_API_KEY";//人人的apiKey
	private static final String SECRET_KEY = "YOUR_RENN_SECRET_KEY";//人人登录的应用密钥

	/**
	 * The no-argument constructor leaves this null. login, bind and both listeners read it, so
	 * they need the Activity constructor.
	 */
	private Activity context;

	private static final String TAG = "RennAuth";
	public LoginHandler handler;

	public RennAuth() {
	}

	public RennAuth(Activity context) {
		this.context = context;
	}

	@Override
	public void login(LoginHandler handler) {
		RennClient rennClient = RennClient.getInstance(context);
		rennClient.init(APP_ID, API_KEY, SECRET_KEY);
		// A space-separated list of permission names. bind repeats the identical string, so change
		// both together.
		rennClient.setScope("read_user_blog operate_like publish_comment create_album"
				+ " status_update photo_upload send_notification send_message send_request"
				+ " send_invitation read_user_checkin read_user_feed read_user_guestbook"
				+ " read_user_like_history read_user_message read_user_notification read_user_photo"
				+ " read_user_album read_user_comment read_user_share read_user_request publish_blog"
				+ " publish_checkin publish_feed publish_share write_guestbook");
		// Both listeners write "mac" literally into token_type, so it must agree with this
		// setting.
		rennClient.setTokenType("mac");
		// The listener is installed before login starts so that the result reaches it.
		rennClient.setLoginListener(new RennLoginListener(rennClient, handler));
		rennClient.login(context);
	}

	public void bind(LoginHandler handler) {
		RennClient rennClient = RennClient.getInstance(context);
		rennClient.init(APP_ID, API_KEY, SECRET_KEY);
		rennClient.setScope("read_user_blog operate_like publish_comment create_album"
				+ " status_update photo_upload send_notification send_message send_request"
				+ " send_invitation read_user_checkin read_user_feed read_user_guestbook"
				+ " read_user_like_history read_user_message read_user_notification read_user_photo"
				+ " read_user_album read_user_comment read_user_share read_user_request publish_blog"
				+ " publish_checkin publish_feed publish_share write_guestbook");
		rennClient.setTokenType("mac");
		rennClient.setLoginListener(new RennBindListener(rennClient, handler));
		rennClient.login(context);
	}

	private class RennLoginListener implements RennClient.LoginListener {

		private RennClient rennClient;

		public RennLoginListener(RennClient rennClient, LoginHandler handler) {
			// Constructing the listener overwrites the outer handler field, which the response
			// callbacks below read.
			RennAuth.this.handler = handler;
			this.rennClient = rennClient;
		}

		@Override
		public void onLoginSuccess() {
			// The handler hears authorization succeed before the server request is made.
			if (RennAuth.this.handler != null) {
				RennAuth.this.handler.onOpenAuthComplete();
			}
			// 授权成功后,服务端返回的票据
			AccessToken accessToken = rennClient.getAccessToken();
			// uid is captured for the response callback, which copies it into User.rennId.
			Long uid = rennClient.getUid();

			// Token fields sit at the top level with the uid nested under user. For example, uid
			// 12345 gives "user":{"id":12345}.
			JSONObject object = new JSONObject();
			JSONObject user = new JSONObject();
			try {
				object.put("access_token", accessToken.accessToken);
				object.put("scope", accessToken.accessScope);
				object.put("expires_in", accessToken.expiresIn);
				object.put("refresh_token", accessToken.refreshToken);
				object.put("token_type", "mac");
				object.put("mac_key", accessToken.macKey);
				object.put("mac_algorithm", accessToken.macAlgorithm);
				user.put("id", uid);
				object.put("user", user);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 请求服务端完成自己的授权逻辑
			Api api = Api.get();
			// The same device description format as the other providers: model, brand and SDK
			// joined, then "name = value" lines, with ANDROID_ID as the device id fallback.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			StringBuilder sb = new StringBuilder();
			sb.append(Build.MODEL).append(Build.BRAND).append(Build.VERSION.SDK);
			sb.append("\nSystemVersion = " + CommonUtil.getVersionName(context));
			sb.append("\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
			sb.append("\nNetworkType = " + tm.getNetworkType());
			sb.append("\nSubscriberId(IMSI) = " + tm.getSubscriberId());
			sb.append("\nVoiceMailNumber = " + tm.getVoiceMailNumber());
			String uuid = tm.getDeviceId();
			if (uuid == null || uuid.length() == 0) {
				uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// "renren" selects the provider on the server side.
			api.oauthLogin("renren", uuid, sb.toString(), object, UpdateManager.getVerCode(context), new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse response) {
					JSONObject jsonObject = response.getResult();
					if (jsonObject != null) {
						JSONObject userJSON = jsonObject.optJSONObject("user");
						// Rejects a user object that is missing, has a non-positive id or has an
						// empty name, routing it to onError.
						if (userJSON == null || userJSON.optInt("id") <= 0 || userJSON.optString("name").length() == 0) {
							onError(response);
							return;
						}
						User user = User.fromJSON(userJSON.toString());
						if (user != null) {
							user.rennId = uid;
							// firstAlertMsg is copied only when present; otherwise the value
							// parsed by User.fromJSON stays.
							String firstAlertMessage = response.getResultString("firstAlertMsg");
							if (firstAlertMessage != null) {
								user.firstAlertMessage = firstAlertMessage;
							}
							User.current(user);
							// Unlike the bind path, this call and the failure calls do not check
							// handler for null.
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

		// 取消登录的方法
		@Override
		public void onLoginCanceled() {
			// A cancel on the Renren screen is reported as onOpenAuthCanceled.
			Log.d(TAG, "用户取消人人登录");
			if (RennAuth.this.handler != null) {
				RennAuth.this.handler.onOpenAuthCanceled();
			}
		}
	}

	private class RennBindListener implements RennClient.LoginListener {

		private RennClient rennClient;
		/**
		 * Kept per listener, so every callback in the bind path checks it for null before use.
		 */
		private LoginHandler handler;

		public RennBindListener(RennClient rennClient, LoginHandler handler) {
			this.handler = handler;
			this.rennClient = rennClient;
		}

		@Override
		public void onLoginSuccess() {
			if (RennBindListener.this.handler != null) {
				RennBindListener.this.handler.onOpenAuthComplete();
			}
			// 授权成功后,服务端返回的票据
			AccessToken accessToken = rennClient.getAccessToken();
			Long uid = rennClient.getUid();

			JSONObject object = new JSONObject();
			JSONObject user = new JSONObject();
			try {
				object.put("access_token", accessToken.accessToken);
				object.put("scope", accessToken.accessScope);
				object.put("expires_in", accessToken.expiresIn);
				object.put("refresh_token", accessToken.refreshToken);
				object.put("token_type", "mac");
				object.put("mac_key", accessToken.macKey);
				object.put("mac_algorithm", accessToken.macAlgorithm);
				user.put("id", uid);
				object.put("user", user);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 请求服务端完成自己的授权逻辑
			Api api = Api.get();
			// The bind request carries only the token JSON, without a device description or
			// version code.
			api.bindRenn(object, new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse response) {
					JSONObject jsonObject = response.getResult();
					if (jsonObject != null) {
						JSONObject userJSON = jsonObject.optJSONObject("user");
						if (userJSON == null || userJSON.optInt("id") <= 0 || userJSON.optString("name").length() == 0) {
							onError(response);
							return;
						}
						User user = User.fromJSON(userJSON.toString());
						if (user != null) {
							user.rennId = uid;
							// Bind always clears firstAlertMessage, unlike the login path, which
							// may set it.
							user.firstAlertMessage = null;
							User.current(user);
							if (handler != null) {
								handler.onLoginSuccess(user);
							}
						} else {
							onError(response);
						}
					} else {
						onError(response);
					}
				}

				@Override
				public void onError(ApiResponse response) {
					if (handler != null) {
						handler.onLoginFailure(response.getErrorMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if (handler != null) {
						// Appends the throwable's text to the server error message, which the
						// login path does not do.
						handler.onLoginFailure(context.getString(R.string.server_error) + error.toString());
					}
				}

				@Override
				public void onNetworkFailre() {
					if (handler != null) {
						handler.onLoginFailure(context.getString(R.string.network_error));
					}
				}

				@Override
				public void onComplete() {
				}
			});
		}

		// 取消登录的方法
		@Override
		public void onLoginCanceled() {
			Log.d(TAG, "用户取消人人登录");
			if (handler != null) {
				handler.onOpenAuthCanceled();
			}
		}
	}
}
