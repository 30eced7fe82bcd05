package com.bravovex.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A small key/value cache of strings, one file a key in the app's cache directory "ACache". The
 * lists keep their last first page here, so a list can show it before the network answers.
 */
public class ACache {
	private static final String DIR = "ACache";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	/** The cache of the app; the same instance for the same directory. */
	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), DIR);
		synchronized (instances) {
			ACache cache = instances.get(dir.getAbsolutePath());
			if (cache == null) {
				cache = new ACache(dir);
				instances.put(dir.getAbsolutePath(), cache);
			}
			return cache;
		}
	}

	/** Stores value under key, replacing what was there. */
	public synchronized void put(String key, String value) {
		dir.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file(key));
			out.write(value.getBytes(UTF8));
		} catch (IOException e) {
			file(key).delete();
		} finally {
			close(out);
		}
	}

	/** The value stored under key, or null when there is none. */
	public synchronized String getAsString(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, UTF8);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private File file(String key) {
		return new File(dir, String.valueOf(key).replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
