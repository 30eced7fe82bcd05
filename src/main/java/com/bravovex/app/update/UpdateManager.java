package com.bravovex.app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.bravovex.model.Model;
import com.bravovex.model.UpdateInfo;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server for the latest version and offers it when it is newer than the installed one.
 * The server answers {"code":1,"result":{"version":{UpdateInfo}}}; without "version" there is no
 * update.
 */
public class UpdateManager {

	private static final String TAG = UpdateManager.class.getSimpleName();

	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * The installed versionCode, or 0 when it cannot be read.
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return 0;
		}
	}

	/**
	 * Fetches options' checkUrl; the answer is handled on the calling thread's looper. A failed
	 * request or an unreadable answer ends the check silently.
	 */
	public void check(final Context context, UpdateOptions options, final DefaultUpdateListener listener) {
		listener.context = context;
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(options.getCheckUrl(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				UpdateInfo info = null;
				try {
					ApiResponse resp = new ApiResponse(new JSONObject(new String(body)));
					if (!resp.isSuccess()) {
						return;
					}
					String json = resp.getResultString("version");
					if (json != null) {
						info = Model.gson().fromJson(json, UpdateInfo.class);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					return;
				}
				listener.onStart();
				if (info != null && info.getVersionCode() > getVerCode(context)) {
					showUpdateDialog(context, info);
				} else {
					listener.onShowNoUpdateUI();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				Log.e(TAG, "update check failed: " + statusCode, error);
			}
		});
	}

	private void showUpdateDialog(final Context context, final UpdateInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(info.title);
		builder.setMessage(info.description);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
