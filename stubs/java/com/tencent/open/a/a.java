// Stand-in for the QQ Open SDK's obfuscated com.tencent.open.a.a (served by no registry): the level test and
// the SD card space query that the logger fragment b.java uses.
package com.tencent.open.a;

import android.os.Environment;
import android.os.StatFs;

public class a {

	/** Free bytes of a storage. */
	public static class a_2 {
		private long free;

		public a_2(long free) {
			this.free = free;
		}

		public long c() {
			return free;
		}
	}

	public static class b {
		/** Whether level is one of the bits in levels. */
		public static boolean a(int levels, int level) {
			return (levels & level) == level;
		}
	}

	public static class c_2 {
		/** The external storage's space, or null when it is not mounted. */
		public static a_2 b() {
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return null;
			}
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return new a_2((long) fs.getBlockSize() * fs.getAvailableBlocks());
		}
	}
}
