// Stand-in for the Tencent QQ Open SDK's com.tencent.connect.auth.QQAuth (the SDK is served by no registry).
// There is no QQ app: login signs in a test account at once and answers IUiListener.onComplete, on the main
// looper, with the token JSON {ret, openid, access_token, expires_in, msg}. The account comes from system
// properties: bravovex.qq.openid (default "qq-test-openid") and bravovex.qq.token (default "qq-test-token").
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.open.utils.Global;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth {

	private QQToken token;

	private QQAuth() {
		token = new QQToken();
	}

	public static QQAuth createInstance(String appId, Context context) {
		Global.setContext(context);
		return new QQAuth();
	}

	public QQToken getQQToken() {
		return token;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String openId = System.getProperty("bravovex.qq.openid", "qq-test-openid");
				String accessToken = System.getProperty("bravovex.qq.token", "qq-test-token");
				JSONObject json = new JSONObject();
				try {
					json.put("ret", 0);
					json.put("openid", openId);
					json.put("access_token", accessToken);
					json.put("expires_in", 7776000);
					json.put("msg", "");
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				token.setOpenId(openId);
				listener.onComplete(json);
			}
		});
	}
}
