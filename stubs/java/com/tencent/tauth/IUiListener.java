// Stand-in for the Tencent QQ Open SDK's com.tencent.tauth.IUiListener (the SDK is served by no registry).
// The stand-in QQAuth and UserInfo answer through it on the main looper.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
