/* Stand-in for the Umeng update SDK (not served by any registry): the update service is not rebuilt, so no update is ever offered. */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
