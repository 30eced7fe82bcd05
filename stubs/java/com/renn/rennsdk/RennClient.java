// Stand-in for the Renren SDK's com.renn.rennsdk.RennClient (the SDK is served by no registry).
// There is no Renren: login signs in a test account at once, setting an AccessToken (MAC key and algorithm
// only for token type "mac") and the uid from system property bravovex.renren.uid (default 900001), then
// calls LoginListener.onLoginSuccess on the main looper. The access token is system property
// bravovex.renren.token (default "renren-test-token"). getRennService() answers API requests (RennService).
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RennClient {

	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}

	private static RennClient instance;

	private String scope;
	private String tokenType;
	private LoginListener loginListener;
	private AccessToken accessToken;
	private Long uid;
	private RennService service = new RennService();

	private RennClient() {
	}

	public static synchronized RennClient getInstance(Context context) {
		if (instance == null) {
			instance = new RennClient();
		}
		return instance;
	}

	public void init(String appId, String apiKey, String secretKey) {
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public void setLoginListener(LoginListener listener) {
		this.loginListener = listener;
	}

	public void login(Activity activity) {
		final LoginListener listener = loginListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken token = new AccessToken();
				token.accessToken = System.getProperty("bravovex.renren.token", "renren-test-token");
				token.accessScope = scope;
				token.expiresIn = 2592000;
				token.refreshToken = token.accessToken + "-refresh";
				if ("mac".equals(tokenType)) {
					token.macKey = token.accessToken + "-mac";
					token.macAlgorithm = "hmac-sha-1";
				}
				accessToken = token;
				uid = Long.getLong("bravovex.renren.uid", 900001L);
				if (listener != null) {
					listener.onLoginSuccess();
				}
			}
		});
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Long getUid() {
		return uid;
	}

	public RennService getRennService() {
		return service;
	}
}
