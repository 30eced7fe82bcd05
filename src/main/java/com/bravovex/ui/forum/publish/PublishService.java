/*
 * Carries a post from the screen to the server and reports back. startUpload copies a
 * PublishRequest into intent extras. onHandleIntent runs on the IntentService worker thread: it
 * shows an ongoing notification, sends the multipart body through post, and treats the upload as a
 * success only when the HTTP status is 2xx and the JSON reply has code 1. Progress, completion and
 * errors go out as BROADCAST_ACTION intents, and a failure notification carries an intent that
 * reopens the originating activity with the same fields and files.
 */
package com.bravovex.ui.forum.publish;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bravovex.model.Forum;
import com.bravovex.net.Api;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a PublishRequest in the background: a multipart/form-data POST of its parameters and
 * files with the user's session cookie. A notification shows the progress, then the success or
 * the failure; tapping the failure reopens the screen that wrote the post, filled in again. Each
 * step is also broadcast under BROADCAST_ACTION (see AbstractUploadServiceReceiver).
 */
public class PublishService extends IntentService {
	/**
	 * Action and extra keys read by AbstractUploadServiceReceiver; changing a value here breaks
	 * every receiver.
	 */
	public static final String BROADCAST_ACTION = "com.bravovex.ui.forum.publish.PublishService.broadcast.status";
	public static final String STATUS = "status";
	public static final int STATUS_IN_PROGRESS = 1;
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_ERROR = 3;
	public static final String PROGRESS = "progress";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";

	/**
	 * Private extra keys. PARAMETERS_KEY, FILES_KEY and FORUM_KEY are also used for the retry
	 * intent, so the reopened screen finds its data under these same strings.
	 */
	private static final String URL_KEY = "url";
	private static final String PARAMETERS_KEY = "requestParameters";
	private static final String FILES_KEY = "files";
	private static final String FORUM_KEY = "forum";
	private static final String ORIGIN_KEY = "origin";
	private static final String ICON_KEY = "notificationIcon";
	private static final String TITLE_KEY = "notificationTitle";
	private static final String MESSAGE_KEY = "notificationMessage";
	private static final String COMPLETED_KEY = "notificationCompleted";
	private static final String ERROR_KEY = "notificationError";
	private static final String AUTO_CLEAR_KEY = "autoClearOnSuccess";

	/**
	 * Used in the Content-Type header, in every part header and in the closing line, so all three
	 * must agree.
	 */
	private static final String BOUNDARY = "----BravoVexPublishBoundary";
	/**
	 * The first upload gets id 1001 and each later one the next number, so notifications from
	 * successive uploads do not replace each other. The id also serves as the retry
	 * PendingIntent's request code.
	 */
	private static final AtomicInteger notificationIds = new AtomicInteger(1000);

	public PublishService() {
		super("PublishService");
	}

	/** Starts sending req; throws when its url is not an http address. */
	public static void startUpload(PublishRequest req) throws Exception {
		// Validation runs before anything is queued, so a bad url throws to the caller and no
		// service is started.
		req.validate();
		Context context = req.getContext();
		Intent intent = new Intent(context, PublishService.class);
		intent.putExtra(URL_KEY, req.getUrl());
		intent.putParcelableArrayListExtra(PARAMETERS_KEY, req.getParameters());
		intent.putParcelableArrayListExtra(FILES_KEY, req.getFilesToUpload());
		intent.putExtra(FORUM_KEY, req.getForum());
		// Only an Activity context yields an origin. Without one, the failure notification gets no
		// tap action.
		if (req.getOriginClass() != null) {
			intent.putExtra(ORIGIN_KEY, req.getOriginClass().getName());
		}
		intent.putExtra(ICON_KEY, req.getNotificationIconResourceId());
		intent.putExtra(TITLE_KEY, req.getNotificationTitle());
		intent.putExtra(MESSAGE_KEY, req.getNotificationMessage());
		intent.putExtra(COMPLETED_KEY, req.getNotificationCompleted());
		intent.putExtra(ERROR_KEY, req.getNotificationError());
		intent.putExtra(AUTO_CLEAR_KEY, req.isAutoClearOnSuccess());
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		int notificationId = notificationIds.incrementAndGet();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ArrayList<NameValue> parameters = intent.getParcelableArrayListExtra(PARAMETERS_KEY);
		ArrayList<FileToUpload> files = intent.getParcelableArrayListExtra(FILES_KEY);
		// Missing lists become empty, so post still sends a valid body made of only the closing
		// boundary.
		if (parameters == null) {
			parameters = new ArrayList<NameValue>();
		}
		if (files == null) {
			files = new ArrayList<FileToUpload>();
		}

		manager.notify(notificationId, notification(intent, intent.getStringExtra(MESSAGE_KEY), true, null));
		broadcastProgress(0);
		int responseCode = 0;
		String responseBody = null;
		String error = null;
		try {
			// Any exception (bad URL, I/O, JSON parsing) lands in the catch below, so the failure
			// notification and error broadcast still follow.
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(URL_KEY)).openConnection();
			try {
				responseCode = post(connection, parameters, files);
				// For statuses of 400 and above HttpURLConnection throws on getInputStream, so the
				// error stream is read instead; read turns a null stream into "".
				responseBody = read(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
			} finally {
				connection.disconnect();
			}
			// Only 2xx passes. For example, 302 / 100 gives 3, which becomes the error "HTTP 302".
			if (responseCode / 100 != 2) {
				error = "HTTP " + responseCode;
			} else {
				JSONObject json = new JSONObject(responseBody);
				// Even a 2xx reply fails unless its JSON has code 1. The error text is
				// error.description when an error object exists, otherwise the whole body. A body
				// that is not JSON throws and is caught below.
				if (json.optInt("code") != 1) {
					JSONObject e = json.optJSONObject("error");
					error = e != null ? e.optString("description") : responseBody;
				}
			}
		} catch (Exception e) {
			// String.valueOf keeps error non-null even when the exception has no message, so a
			// failure can never be taken for a success.
			error = String.valueOf(e.getLocalizedMessage());
		}

		if (error == null) {
			if (intent.getBooleanExtra(AUTO_CLEAR_KEY, false)) {
				manager.cancel(notificationId);
			} else {
				manager.notify(notificationId, notification(intent, intent.getStringExtra(COMPLETED_KEY), false, null));
			}
			Intent status = new Intent(BROADCAST_ACTION).putExtra(STATUS, STATUS_COMPLETED)
					.putExtra(SERVER_RESPONSE_CODE, responseCode).putExtra(SERVER_RESPONSE_MESSAGE, responseBody);
			sendBroadcast(status);
		} else {
			// The retry PendingIntent is null when there is no origin activity, and the
			// notification then has no tap action.
			manager.notify(notificationId, notification(intent, intent.getStringExtra(ERROR_KEY), false,
					retryIntent(intent, parameters, files, notificationId)));
			sendBroadcast(new Intent(BROADCAST_ACTION).putExtra(STATUS, STATUS_ERROR).putExtra(ERROR_MESSAGE, error));
		}
	}

	/** Writes the multipart body, broadcasting the share sent; returns the HTTP status. */
	private int post(HttpURLConnection connection, ArrayList<NameValue> parameters, ArrayList<FileToUpload> files)
			throws IOException {
		// Text parts are built in memory first so their exact byte count is known before sending.
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (NameValue parameter : parameters) {
			String value = parameter.getValue() == null ? "" : parameter.getValue();
			head.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parameter.getName()
					+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
		}
		// total must be the exact body length for fixed-length streaming. For example, with 200
		// bytes of text parts, one file with a 150-byte header and 1000 bytes plus 2 for its CRLF,
		// and the 33-byte tail, total is 1385.
		long total = head.size();
		for (FileToUpload file : files) {
			// The length is read from disk here, and the bytes written later must add up to total,
			// so the file must not change size before the copy below.
			total += fileHeader(file).length + new File(file.getPath()).length() + 2;
		}
		byte[] tail = ("--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
		total += tail.length;

		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setFixedLengthStreamingMode((int) total);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		connection.setRequestProperty("User-Agent", Api.get().getUserAgent(this));
		// Sends only the stored cookies whose domain matches the url's host, and sends no Cookie
		// header when none match.
		String cookies = cookieHeader(connection.getURL().getHost());
		if (cookies.length() > 0) {
			connection.setRequestProperty("Cookie", cookies);
		}
		OutputStream out = connection.getOutputStream();
		long sent = 0;
		out.write(head.toByteArray());
		sent += head.size();
		for (FileToUpload file : files) {
			byte[] header = fileHeader(file);
			out.write(header);
			sent += header.length;
			InputStream in = new FileInputStream(file.getPath());
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					// The percentage counts the whole body, including the text parts, and is
					// broadcast once per 8 KB chunk. For example, 700 of 1385 bytes gives 70000 /
					// 1385 = 50.
					broadcastProgress((int) (sent * 100 / total));
				}
			} finally {
				in.close();
			}
			// Closing CRLF of each file part, matching the + 2 counted in total.
			out.write("\r\n".getBytes("UTF-8"));
			sent += 2;
		}
		out.write(tail);
		out.close();
		// 100 is broadcast once the body is written, even when there are no files, and before the
		// response is read.
		broadcastProgress(100);
		// Blocks until the server answers.
		return connection.getResponseCode();
	}

	private static byte[] fileHeader(FileToUpload file) throws IOException {
		return ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getParameterName()
				+ "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType()
				+ "\r\n\r\n").getBytes("UTF-8");
	}

	/** The session cookies of the app's server for host, as a Cookie header. */
	private String cookieHeader(String host) {
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : Api.getCookieStore(this).getCookies()) {
			String domain = cookie.getDomain();
			// Suffix match after dropping a leading dot, so domain .a.b matches both host a.b and
			// host x.a.b. A cookie with no domain is always sent.
			if (domain == null || host.endsWith(domain.startsWith(".") ? domain.substring(1) : domain)) {
				if (header.length() > 0) {
					header.append("; ");
				}
				header.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return header.toString();
	}

	private static String read(InputStream in) throws IOException {
		// A null stream, which getErrorStream can return, yields an empty body.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private void broadcastProgress(int progress) {
		sendBroadcast(new Intent(BROADCAST_ACTION).putExtra(STATUS, STATUS_IN_PROGRESS).putExtra(PROGRESS, progress));
	}

	/** Reopens the screen that wrote the post, with its fields, files and forum. */
	private PendingIntent retryIntent(Intent intent, ArrayList<NameValue> parameters, ArrayList<FileToUpload> files,
			int requestCode) {
		String origin = intent.getStringExtra(ORIGIN_KEY);
		// No origin activity means no retry intent.
		if (origin == null) {
			return null;
		}
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a notification
		// rather than from an activity.
		Intent retry = new Intent().setComponent(new ComponentName(this, origin))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		retry.putParcelableArrayListExtra(PARAMETERS_KEY, parameters);
		retry.putParcelableArrayListExtra(FILES_KEY, files);
		retry.putExtra(FORUM_KEY, (Forum) intent.getParcelableExtra(FORUM_KEY));
		// Using the notification id as the request code gives each failed upload its own
		// PendingIntent; a shared code with FLAG_UPDATE_CURRENT would overwrite the extras of an
		// earlier retry.
		return PendingIntent.getActivity(this, requestCode, retry, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Notification notification(Intent intent, String text, boolean ongoing, PendingIntent contentIntent) {
		// The icon falls back to the system upload icon when none was set. The ongoing
		// notification cannot be dismissed, and the final ones clear when tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(intent.getIntExtra(ICON_KEY, android.R.drawable.ic_menu_upload))
				.setContentTitle(intent.getStringExtra(TITLE_KEY)).setContentText(text).setTicker(text)
				.setWhen(System.currentTimeMillis()).setOngoing(ongoing).setAutoCancel(!ongoing);
		if (ongoing) {
			// Indeterminate bar, so the 0 is ignored; actual percentages reach listeners only
			// through the broadcasts.
			builder.setProgress(100, 0, true);
		}
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		return builder.build();
	}
}
