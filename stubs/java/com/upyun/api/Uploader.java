// Stand-in for the UpYun form upload SDK's com.upyun.api.Uploader (served by no registry). Instead of UpYun
// it stores the file on the app's backend stand-in: the file's bytes are the raw body of an HTTP POST to
// <bravovex.server>/upload/<bucket>/<random name><suffix>?policy=..&signature=.. (server default
// http://app.sampleapp.example). A 2xx answer means stored, and the file is then served at that URL (without
// the query), which upload returns. Any failure throws UpYunException. It blocks, so call it off the UI thread.
package com.upyun.api;

import com.upyun.api.utils.UpYunException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class Uploader {

	private Uploader() {
	}

	public static String upload(String policy, String signature, String bucket, String localPath)
			throws UpYunException {
		File file = new File(localPath);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String suffix = dot < 0 ? "" : name.substring(dot);
		String server = System.getProperty("bravovex.server", "http://app.sampleapp.example");
		String url = server + "/upload/" + (bucket == null || bucket.length() == 0 ? "" : bucket + "/")
				+ UUID.randomUUID().toString().replace("-", "") + suffix;
		HttpURLConnection conn = null;
		try {
			String query = "?policy=" + URLEncoder.encode(policy == null ? "" : policy, "UTF-8") + "&signature="
					+ URLEncoder.encode(signature == null ? "" : signature, "UTF-8");
			conn = (HttpURLConnection) new URL(url + query).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			String type = URLConnection.guessContentTypeFromName(name);
			conn.setRequestProperty("Content-Type", type == null ? "application/octet-stream" : type);
			conn.setFixedLengthStreamingMode(file.length());
			InputStream in = new FileInputStream(file);
			try {
				OutputStream out = conn.getOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
			} finally {
				in.close();
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new UpYunException(status, readAll(conn.getErrorStream()));
			}
			readAll(conn.getInputStream());
			return url;
		} catch (IOException e) {
			throw new UpYunException(-1, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
