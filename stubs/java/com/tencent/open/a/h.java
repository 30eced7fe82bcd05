// Stand-in for the QQ Open SDK's obfuscated logcat tracer com.tencent.open.a.h (served by no registry):
// h.a writes every level to android.util.Log.
package com.tencent.open.a;

import android.util.Log;

public class h extends i {

	public static final h a = new h();

	private h() {
		super(1 | 2 | 4 | 8 | 16, true, f.a);
	}

	@Override
	protected void a(int level, Thread thread, long ts, String tag, String msg, Throwable tr) {
		int priority;
		switch (level) {
		case 1:
			priority = Log.VERBOSE;
			break;
		case 2:
			priority = Log.DEBUG;
			break;
		case 4:
			priority = Log.INFO;
			break;
		case 8:
			priority = Log.WARN;
			break;
		default:
			priority = Log.ERROR;
		}
		Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
	}
}
