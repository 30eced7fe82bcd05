// Stand-in for the QQ Open SDK's obfuscated log line formatter com.tencent.open.a.f (served by no registry).
package com.tencent.open.a;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class f {

	public static final f a = new f();

	/** One line: level, time, [thread][tag] message, then the stack trace if any. */
	public String a(int level, Thread thread, long ts, String tag, String msg, Throwable tr) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(ts));
		StringBuilder sb = new StringBuilder();
		sb.append(name(level)).append('/').append(time).append(" [").append(thread.getName()).append("][")
				.append(tag).append("] ").append(msg).append('\n');
		if (tr != null) {
			sb.append(Log.getStackTraceString(tr)).append('\n');
		}
		return sb.toString();
	}

	private static String name(int level) {
		switch (level) {
		case 1:
			return "V";
		case 2:
			return "D";
		case 4:
			return "I";
		case 8:
			return "W";
		default:
			return "E";
		}
	}
}
