// Stand-in for the Tencent QQ Open SDK's com.tencent.connect.auth.QQToken (the SDK is served by no registry):
// after QQAuth.login, the openid of the signed-in test account.
package com.tencent.connect.auth;

public class QQToken {

	private String openId;

	public String getOpenId() {
		return openId;
	}

	void setOpenId(String openId) {
		this.openId = openId;
	}
}
