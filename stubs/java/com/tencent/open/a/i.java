// Stand-in for the QQ Open SDK's obfuscated tracer base class com.tencent.open.a.i (served by no registry):
// b(...) passes an entry whose level is among the tracer's levels to a(...) when the tracer is enabled.
package com.tencent.open.a;

public abstract class i {

	private int level;
	private boolean enabled;
	private f formatter;

	public i(int level, boolean enabled, f formatter) {
		this.level = level;
		this.enabled = enabled;
		this.formatter = formatter;
	}

	public void b(int level, Thread thread, long ts, String tag, String msg, Throwable tr) {
		if (enabled && a.b.a(this.level, level)) {
			a(level, thread, ts, tag, msg, tr);
		}
	}

	protected abstract void a(int level, Thread thread, long ts, String tag, String msg, Throwable tr);

	protected f e() {
		return formatter;
	}
}
