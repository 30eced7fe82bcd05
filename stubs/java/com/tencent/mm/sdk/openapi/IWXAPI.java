// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the SDK is served by no registry).
// Contract of the stand-in (made by WXAPIFactory), acting as the WeChat app for a test account:
// - isWXAppInstalled() and isWXAppSupportAPI() are true.
// - sendReq(SendAuth.Req) signs in at once: it starts the app's own activity <package>.wxapi.WXEntryActivity
//   (package = the context's package name) with FLAG_ACTIVITY_NEW_TASK, the extras holding a SendAuth.Resp
//   with errCode 0 (ERR_OK), the request's transaction and code = system property bravovex.wx.code
//   (default "wx-test-code"). It returns true.
// - The WXEntryActivity calls handleIntent(getIntent(), handler): a SendAuth response in the extras reaches
//   handler.onResp(SendAuth.Resp) and handleIntent returns true; an intent without one returns false.
// - sendReq(SendMessageToWX.Req) (share) returns true and answers nothing.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
