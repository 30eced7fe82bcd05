/* Stand-in for the EaseMob chat SDK (not served by any registry): result callback of the asynchronous chat calls. */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
