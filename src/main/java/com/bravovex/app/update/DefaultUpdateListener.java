package com.bravovex.app.update;

import android.content.Context;
import android.widget.Toast;

/**
 * Hears how an update check goes. By default nothing happens when the check starts, and "no
 * update" is told with a toast; a background check overrides that to stay silent.
 */
public abstract class DefaultUpdateListener {

	/** Set by UpdateManager.check before any call. */
	Context context;

	/**
	 * The server's answer has arrived and is being compared with the installed version.
	 */
	public void onStart() {
	}

	/**
	 * The installed version is the latest.
	 */
	public void onShowNoUpdateUI() {
		Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
	}

	public abstract void ExitApp();
}
