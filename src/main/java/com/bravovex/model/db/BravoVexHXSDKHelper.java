package com.bravovex.model.db;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * Starts and stops the Easemob chat SDK for the app.
 */
public class BravoVexHXSDKHelper {

	public BravoVexHXSDKHelper() {
	}

	/**
	 * Initialises the chat SDK; true when it can be used.
	 */
	public boolean onInit(Context context) {
		EMChat.getInstance().init(context);
		return true;
	}

	/**
	 * Logs out of the chat server; the callback reports the result.
	 */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
