// Stand-in for the Tencent QQ Open SDK's com.tencent.connect.UserInfo (the SDK is served by no registry).
// getUserInfo answers, on the main looper, the profile JSON of the test account the token was signed in
// with: {ret, msg, nickname, gender, figureurl_qq_1, figureurl_qq_2}, from system properties
// bravovex.qq.nickname (default "QQ测试用户"), bravovex.qq.gender ("男" or "女", default "男") and
// bravovex.qq.figureurl (default <bravovex.server>/placeholder/qq.png). A token that never signed in gets onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null || token.getOpenId() == null) {
					listener.onError(new UiError(100016, "access token is invalid", null));
					return;
				}
				String server = System.getProperty("bravovex.server", "http://app.sampleapp.example");
				String figure = System.getProperty("bravovex.qq.figureurl", server + "/placeholder/qq.png");
				JSONObject json = new JSONObject();
				try {
					json.put("ret", 0);
					json.put("msg", "");
					json.put("nickname", System.getProperty("bravovex.qq.nickname", "QQ测试用户"));
					json.put("gender", System.getProperty("bravovex.qq.gender", "男"));
					json.put("figureurl_qq_1", figure);
					json.put("figureurl_qq_2", figure);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(json);
			}
		});
	}
}
