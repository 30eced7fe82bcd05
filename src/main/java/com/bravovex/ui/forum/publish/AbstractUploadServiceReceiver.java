/*
 * Turns each status broadcast from PublishService into one of three callbacks. The action is
 * checked first, then the STATUS extra picks progress, completion or error, and the matching
 * extras are passed on. Subclasses implement the three abstract methods and are registered for
 * BROADCAST_ACTION.
 */
package com.bravovex.ui.forum.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives PublishService's status broadcasts (register it for PublishService.BROADCAST_ACTION)
 * and hands each to onProgress, onError or onCompleted.
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with another action, or none, are ignored, so a receiver that is registered more
		// widely drops them.
		if (intent == null || !PublishService.BROADCAST_ACTION.equals(intent.getAction())) {
			return;
		}
		// A missing STATUS reads as 0, which no case matches, so the default branch drops the
		// intent.
		int status = intent.getIntExtra(PublishService.STATUS, 0);
		switch (status) {
		case PublishService.STATUS_IN_PROGRESS:
			onProgress(intent.getIntExtra(PublishService.PROGRESS, 0));
			break;
		case PublishService.STATUS_COMPLETED:
			// The response code falls back to 0 when the extra is absent, and the message may be
			// null.
			onCompleted(intent.getIntExtra(PublishService.SERVER_RESPONSE_CODE, 0),
					intent.getStringExtra(PublishService.SERVER_RESPONSE_MESSAGE));
			break;
		case PublishService.STATUS_ERROR:
			onError(intent.getStringExtra(PublishService.ERROR_MESSAGE));
			break;
		default:
			break;
		}
	}

	/** progress: 0 to 100. */
	public abstract void onProgress(int progress);

	/**
	 * message is the exception text, the server's error description or raw reply, or "HTTP "
	 * followed by the status.
	 */
	public abstract void onError(String message);

	public abstract void onCompleted(int serverResponseCode, String serverResponseMessage);
}
