// Stand-in for the QQ Open SDK's obfuscated log buffer class, named c_2 by the decompiled fragment e.java
// that uses it (served by no registry): a thread-safe text buffer that is written out to a Writer.
package com.tencent.open.a;

import java.io.IOException;
import java.io.Writer;

public class c_2 {

	private final StringBuilder text = new StringBuilder();

	public synchronized void a(String line) {
		text.append(line);
	}

	/** Buffered characters. */
	public synchronized int a() {
		return text.length();
	}

	/** Writes the buffer through chunk to w (nothing when w is null). */
	public synchronized void a(Writer w, char[] chunk) throws IOException {
		if (w == null) {
			return;
		}
		for (int start = 0; start < text.length(); start += chunk.length) {
			int end = Math.min(text.length(), start + chunk.length);
			text.getChars(start, end, chunk, 0);
			w.write(chunk, 0, end - start);
		}
		w.flush();
	}

	public synchronized void b() {
		text.setLength(0);
	}
}
