// Stand-in for the Tencent QQ Open SDK's com.tencent.open.utils.Global (the SDK is served by no registry):
// the application context the SDK keeps (set by the stand-in QQAuth.createInstance), as the SDK's file
// logger com.tencent.open.a.b reads it.
package com.tencent.open.utils;

import android.content.Context;

import java.io.File;

public final class Global {

	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	public static String getPackageName() {
		return context == null ? "" : context.getPackageName();
	}

	public static File getFilesDir() {
		return context == null ? null : context.getFilesDir();
	}
}
