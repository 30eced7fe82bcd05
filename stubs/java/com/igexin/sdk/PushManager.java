/* Stand-in for the Getui push SDK (not served by any registry): starts the push service and hands out the client id. */
package com.igexin.sdk;

import java.util.UUID;

import android.content.Context;

public class PushManager {

	private static final PushManager instance = new PushManager();

	private Context context;
	private String clientId;

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	/** Records the context and makes this process's client id (a random string) on the first call. */
	public synchronized void initialize(Context context) {
		this.context = context.getApplicationContext();
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	/** The client id, or null before initialize. */
	public synchronized String getClientid(Context context) {
		return clientId;
	}
}
