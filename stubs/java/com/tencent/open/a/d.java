// Stand-in for the QQ Open SDK's obfuscated com.tencent.open.a.d (served by no registry): the settings of
// the SDK's file logger, with the members that the fragments b.java and e.java read.
package com.tencent.open.a;

public class d {

	/** Log tag of the SDK. */
	public static final String a = "openSDK_LOG";
	/** Levels written to the log file (bits 4, 8 and 16: info, warning, error). */
	public static final int c = 4 | 8 | 16;
	/** Name of the writer thread. */
	public static final String h = "Tracer.File";
	/** Folder of the log files, under the SD card or the files dir. */
	public static final String i = "tencent" + java.io.File.separator + "msflogs";
	/** File name suffix. */
	public static final String k = ".log";
	/** Free SD card bytes needed to log there. */
	public static final long l = 8 * 1024 * 1024;
	/** Largest size of one log file. */
	public static final int m = 256 * 1024;
	/** Buffered characters that trigger a write. */
	public static final int n = 8 * 1024;
	/** Age after which log files are deleted. */
	public static final long o = 7L * 24 * 60 * 60 * 1000;
	/** Most log files kept. */
	public static final int s = 24;
	/** Most bytes kept in all log files. */
	public static final long t = 2 * 1024 * 1024;
}
