/*
 * Stand-in for the Getui push SDK (not served by any registry): the push service of this device.
 * initialize starts it. It makes the device's client id once, hands it to the app's receiver each
 * time the service starts, and then keeps asking the push server for the payloads queued for that
 * client id, handing each to the receiver as a pass-through message. On this machine the push
 * server is the app's backend stand-in (its address is the system property bravovex.server), which
 * answers GET /getui/pull?clientid=... with a JSON array of payload texts. The receiver is the
 * app's BroadcastReceiver for the action "com.igexin.sdk.action." + the manifest's PUSH_APPID
 * meta-data, called on the main thread.
 */
package com.igexin.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PushManager {

	private static final PushManager instance = new PushManager();

	private Context context;
	private String clientId;
	private Thread service;

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Starts the push service: makes the client id on the first call, hands it to the receiver,
	 * and starts pulling the payloads (once per process).
	 */
	public synchronized void initialize(Context context) {
		this.context = context.getApplicationContext();
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
		Bundle extras = new Bundle();
		extras.putInt(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID);
		extras.putString(PushConsts.KEY_CLIENT_ID, clientId);
		deliver(extras);
		if (service == null) {
			service = new Thread(new Runnable() {
				@Override
				public void run() {
					pullForever();
				}
			}, "getui-push");
			service.setDaemon(true);
			service.start();
		}
	}

	/** The client id, or null before initialize. */
	public synchronized String getClientid(Context context) {
		return clientId;
	}

	private void pullForever() {
		while (true) {
			String server = System.getProperty("bravovex.server");
			try {
				if (server == null) {
					Thread.sleep(200);
					continue;
				}
				JSONArray payloads = pull(server);
				for (int i = 0; i < payloads.length(); i++) {
					Bundle extras = new Bundle();
					extras.putInt(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA);
					extras.putByteArray(PushConsts.KEY_PAYLOAD, payloads.getString(i).getBytes(StandardCharsets.UTF_8));
					deliver(extras);
				}
			} catch (InterruptedException e) {
				return;
			} catch (IOException | JSONException | RuntimeException e) {
				// the push server is out of reach: try again in a while
				try {
					Thread.sleep(500);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private JSONArray pull(String server) throws IOException, JSONException {
		String id;
		synchronized (this) {
			id = clientId;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server + "/getui/pull?clientid="
				+ URLEncoder.encode(id, "UTF-8")).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			return new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	/** Broadcasts the extras to the app's receiver, from the main thread. */
	private void deliver(Bundle extras) {
		final Context app;
		synchronized (this) {
			app = context;
		}
		String appId = null;
		try {
			Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			appId = meta == null ? null : meta.getString("PUSH_APPID");
		} catch (PackageManager.NameNotFoundException e) {
			// no app to deliver to
		}
		if (appId == null) {
			return;
		}
		final Intent intent = new Intent("com.igexin.sdk.action." + appId);
		intent.setPackage(app.getPackageName());
		intent.putExtras(extras);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				app.sendBroadcast(intent);
			}
		});
	}
}
