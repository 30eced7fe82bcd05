// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the SDK is served by no registry).
// A response travels to the app's WXEntryActivity in the intent extras: toBundle writes it, fromBundle
// reads it back (see IWXAPI).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
		int ERR_UNSUPPORT = -5;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx.command", getType());
		bundle.putInt("wx.errCode", errCode);
		bundle.putString("wx.errStr", errStr);
		bundle.putString("wx.transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wx.errCode");
		errStr = bundle.getString("wx.errStr");
		transaction = bundle.getString("wx.transaction");
	}
}
