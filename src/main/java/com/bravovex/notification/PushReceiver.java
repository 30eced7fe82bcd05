package com.bravovex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushConsts;

import java.nio.charset.StandardCharsets;

/**
 * Receives the Getui push service's broadcasts: the client id, handed to NotificationPushManager to
 * bind it to the account, and each pass-through payload, handed to NotificationConsumer.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		switch (bundle.getInt(PushConsts.CMD_ACTION)) {
			case PushConsts.GET_MSG_DATA:
				byte[] payload = bundle.getByteArray(PushConsts.KEY_PAYLOAD);
				if (payload != null) {
					NotificationConsumer.consumeMessage(new String(payload, StandardCharsets.UTF_8));
				}
				break;
			case PushConsts.GET_CLIENTID:
				NotificationPushManager.instance().onGetClientId(bundle.getString(PushConsts.KEY_CLIENT_ID));
				break;
			default:
				break;
		}
	}
}
