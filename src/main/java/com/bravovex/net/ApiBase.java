/*
 * Sends API requests through an asynchronous HTTP client and turns each JSON reply into ApiHandler
 * callbacks. The execute overloads fill in defaults (no progress listener, the configured server,
 * a 30-second timeout) and all funnel into one method. That method builds a new client per request
 * with the shared cookie store, retry limit, user agent and connection cap. Replies are parsed
 * into ApiResponse and routed by result code, while transport failures are split by status into
 * onFailure or onNetworkFailre.
 */
package com.bravovex.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravovex.base.Preference;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

class ApiBase {
	/**
	 * Static and created with whichever context asks first, so every ApiBase shares its cookies
	 * and clearCookie empties them for all.
	 */
	private static PersistentCookieStore cookieStore;
	private static String userAgent;
	public static final String TAG = ApiBase.class.getSimpleName();
	/**
	 * Read once at class load from a JVM system property, with a built-in default when it is
	 * unset.
	 */
	private static String SERVER = System.getProperty("bravovex.server", "http://app.sampleapp.example");
	/**
	 * 30 * 1000 = 30000 ms, i.e. 30 seconds, used when no timeout is passed.
	 */
	public static int NetworkConnectionTimeout_ms = 30 * 1000;

	/**
	 * Applied to each new client: up to 3 retries and 8 parallel connections.
	 */
	private int maxRetries = 3;
	private int maxConnections = 8;

	private Context context;

	public ApiBase(Context context) {
		this.context = context;
	}

	public ApiBase(Context context, boolean sendError) {
		this.context = context;
	}

	public static PersistentCookieStore getCookieStore(Context context) {
		if (cookieStore == null) {
			cookieStore = new PersistentCookieStore(context);
		}
		return cookieStore;
	}


	public static String getServer() {
		return SERVER;
	}

	public RequestHandle execute(ApiRequest request) {
		return execute(request, null);
	}

	public RequestHandle execute(ApiRequest request,
			HttpEntityWithProgress.ProgressListener responseListener) {
		return execute(request, getServer(), responseListener);
	}
	
	public RequestHandle execute(ApiRequest request,
			HttpEntityWithProgress.ProgressListener responseListener, int ConnectionTimeout)
			throws ClientProtocolException, IOException {
		return execute(request, getServer(), responseListener,
				ConnectionTimeout);
	}

	public RequestHandle execute(ApiRequest request, String server,
			HttpEntityWithProgress.ProgressListener responseListener) {
		return execute(request, server, responseListener,
				NetworkConnectionTimeout_ms);
	}

	/**
	 * Returns the library's RequestHandle, or null if building or sending the request threw; that
	 * exception is only logged.
	 */
	public RequestHandle execute(ApiRequest request, String server,
			HttpEntityWithProgress.ProgressListener responseListener, int ConnectionTimeout) {
		RequestHandle handle = null;
		try {
			RequestParams params = request.getRequestParams();
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(getCookieStore(context));
			httpClient.setMaxRetriesAndTimeout(maxRetries, ConnectionTimeout);
			httpClient.setUserAgent(getUserAgent(context));
			httpClient.setMaxConnections(maxConnections);

			// Plain concatenation adds no separator, so with the path "/service/recorderror" the
			// URL is the server string followed directly by it.
			String url = server + request.getPath();

			final ApiHandler apiHandler = request.getHandler();
			AsyncHttpResponseHandler responseHandler;
			if (apiHandler != null) {
				responseHandler = new AsyncHttpResponseHandler() {
					// The library's own handler holds this one only weakly until the calling
					// thread takes each message, so a garbage collection in between lost the
					// answer; a message posted here holds it until it is handled.
					private final Handler poster = Looper.myLooper() == null ? null : new Handler();

					// Runs on the library's worker thread. When the thread that called execute had
					// a Looper, the message is posted there and handled on that thread; otherwise,
					// or once the worker is interrupted, the library's own delivery is used.
					@Override
					protected void sendMessage(final android.os.Message msg) {
						if (poster == null || Thread.currentThread().isInterrupted()) {
							super.sendMessage(msg);
						} else {
							poster.post(new Runnable() {
								@Override
								public void run() {
									handleMessage(msg);
								}
							});
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] body) {
						// Any exception from decoding, parsing or the handler callbacks lands in
						// onFailure with the HTTP status; for example, a 200 reply whose body is
						// not a JSON object yields onFailure(200, ...).
						try {
							String responseBody = new String(body);
							JSONObject resp = new JSONObject(responseBody);
							ApiResponse response = new ApiResponse(resp);
							int rc = response.getCode();
							// code 1 marks a successful API call
							if (rc == 1) {
								apiHandler.onSuccess(response);
								// Only code-1 replies update the last-active time, and only after
								// the handler has run.
								Preference.setLastActive();
							} else {
								apiHandler.onError(response);
							}
						} catch (Exception e) {
							apiHandler.onFailure(statusCode, headers, body,
									e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] body, Throwable t) {
						// status codes below 100 mean no HTTP response arrived
						if (statusCode >= 100) {
							// Only real HTTP errors are logged; a network failure goes straight to
							// onNetworkFailre without logging.
							Log.e(TAG, body != null ? new String(body) : "", t);
							apiHandler.onFailure(statusCode, headers, body, t);
						} else {
							apiHandler.onNetworkFailre();
						}
					}

					@Override
					public void onRetry() {

					}

					@Override
					public void onFinish() {
						// The library calls this after success or failure, so onComplete follows
						// the other callbacks of the request.
						apiHandler.onComplete();
					}

					@Override
					public void onProgress(int current, int total) {

					}
				};
			} else {
				// Without an ApiHandler the request still runs, but this empty handler discards
				// the reply.
				responseHandler = new AsyncHttpResponseHandler() {
				};
			}

			// Method code 1 selects GET; any other value, such as the 2 used in sendError, is sent
			// as POST.
			if (request.getMethod() == 1) {
				handle = httpClient.get(url, params, responseHandler);
			} else {
				handle = httpClient.post(url, params, responseHandler);
			}

		} catch (Exception e) {
			Log.e(TAG, "ApiBase.execute", e);
		}
		return handle;
	}

	/**
	 * Builds a plain-text report of the URL, status, body, each header and the exception. It posts
	 * the report to the recorderror service through a fresh ApiBase with no handler, so its own
	 * outcome is ignored.
	 */
	protected void sendError(String url, int statusCode, Header[] headers,
			byte[] body, Throwable t) {
		ApiBase api = new ApiBase(context, false);
		ApiRequest request = new ApiRequest(2,
				"/service/recorderror", null);
		StringBuilder builder = new StringBuilder();
		builder.append("ApiRequest Failure\n");
		builder.append("URL:" + url + "\n");
		builder.append("statusCode:" + statusCode + "\n");
		if (body != null) {
			builder.append("responseBody:" + new String(body) + "\n");
		}
		if (headers != null) {
			for (Header h : headers) {
				builder.append("header-" + h.getName() + ":" + h.getValue());
			}
		}
		builder.append("Exception:" + t.toString() + "\n");
		request.addParameter("info", builder.toString());
		api.execute(request);
	}

	public void clearCookie() {
		getCookieStore(context).clear();
	}

	/**
	 * Computed once into the static field as an app-name prefix, the versionName and " Android",
	 * so the context matters only on the first call. If the package is not found, the system
	 * "http.agent" property is used instead.
	 */
	public String getUserAgent(Context context) {
		if (userAgent == null) {
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				userAgent = pInfo.versionName;
				userAgent = "SampleApp/" + userAgent + " Android";
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (userAgent == null)
			userAgent = System.getProperty("http.agent");
		return userAgent;
	}

}
