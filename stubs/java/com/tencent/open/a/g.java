// Stand-in for the QQ Open SDK's obfuscated file logger settings com.tencent.open.a.g (served by no registry):
// the folder, file size and count limits, buffer size and writer thread that the fragment e.java uses.
// Log files are named <yyyy-MM-dd>.<n><suffix> in the folder.
package com.tencent.open.a;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class g {

	private File dir;
	private int maxFiles;
	private int maxFileSize;
	private int bufferSize;
	private String threadName;
	private long keepPeriod;
	private int priority;
	private String suffix;
	private long maxTotalSize;

	public g(File dir, int maxFiles, int maxFileSize, int bufferSize, String threadName, long keepPeriod,
			int priority, String suffix, long maxTotalSize) {
		this.dir = dir;
		this.maxFiles = maxFiles;
		this.maxFileSize = maxFileSize;
		this.bufferSize = bufferSize;
		this.threadName = threadName;
		this.keepPeriod = keepPeriod;
		this.priority = priority;
		this.suffix = suffix;
		this.maxTotalSize = maxTotalSize;
	}

	/** The file to write now: today's last file, or a new one when it is full. Null if the folder can't be made. */
	public File a() {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		int n = 0;
		File f = new File(dir, day + "." + n + suffix);
		while (f.exists() && f.length() >= maxFileSize) {
			n++;
			f = new File(dir, day + "." + n + suffix);
		}
		return f;
	}

	/** Deletes log files older than the keep period, then the oldest ones past the count or size limit. */
	public void b() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File x, File y) {
				return Long.compare(y.lastModified(), x.lastModified());
			}
		});
		long now = System.currentTimeMillis();
		long total = 0;
		int kept = 0;
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(suffix)) {
				continue;
			}
			total += f.length();
			if (now - f.lastModified() > keepPeriod || kept >= maxFiles || total > maxTotalSize) {
				f.delete();
			} else {
				kept++;
			}
		}
	}

	public String c() {
		return threadName;
	}

	public int f() {
		return bufferSize;
	}

	public int h() {
		return priority;
	}
}
