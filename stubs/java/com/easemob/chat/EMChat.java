/* Stand-in for the EaseMob chat SDK (not served by any registry): SDK entry point, remembers the application context. */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	/** The application context, for the SDK's notifications; null before init. */
	Context appContext;

	private EMChat() {
	}

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}
}
