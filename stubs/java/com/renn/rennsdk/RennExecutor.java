// Stand-in for the Renren SDK's com.renn.rennsdk.RennExecutor (the SDK is served by no registry): it delivers
// a request's answer to its CallBack on the main looper.
package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

public class RennExecutor {

	public interface CallBack {
		void onSuccess(RennResponse response);

		void onFailed(String errorCode, String errorMessage);
	}

	void answer(final RennResponse response, final CallBack callBack) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(response);
			}
		});
	}
}
