/*
 * Reads the page data from the launching intent in onCreate; a tap on send then runs each checked
 * share and finishes the screen at once, so results come back only as toasts on the application
 * context. The Renren share and the saved setting go through the asynchronous Api with Answer
 * handlers. The WeChat share runs on its own thread because shareToWX opens a network connection,
 * and it posts its success toast back to the main looper.
 */
package com.bravovex.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.Header;

/**
 * Shares a page that StatisticsUI opened it with (extras url, image, title, descriptionForRenren,
 * description, key): to Renren (Api.renrenShare with the editable text, which starts as
 * descriptionForRenren) and/or to the WeChat timeline (a web page message with the image as its
 * thumbnail). "Next time automatically" stores the choice with Api.setShareSetting(1).
 */
public class ShareUI extends CommonUI {
	/**
	 * Used as both width and height, so a thumbnail source of any shape is stretched to a 100 by
	 * 100 square.
	 */
	private static final int THUMB_SIZE = 100;

	/**
	 * Each of these is read once in onCreate; an extra that is absent leaves its field null.
	 */
	private String url;
	private String image;
	private String title;
	private String description;
	private String key;
	/**
	 * Holds the Renren text, which the user may edit before sending; the WeChat message ignores it
	 * and uses description.
	 */
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_ui);
		setTitle(R.string.title_activity_share_ui);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		image = intent.getStringExtra("image");
		title = intent.getStringExtra("title");
		description = intent.getStringExtra("description");
		key = intent.getStringExtra("key");
		edit = (EditText) findViewById(R.id.edit);
		edit.setText(intent.getStringExtra("descriptionForRenren"));
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	/**
	 * The three checkboxes are read independently, so any combination runs and none just closes
	 * the screen. The application context is used because the activity is already finishing when
	 * the callbacks arrive.
	 */
	private void share() {
		final Context app = getApplicationContext();
		if (((CheckBox) findViewById(R.id.torenren_checkbox)).isChecked()) {
			Api.get().renrenShare(key, edit.getText().toString(), new Answer(app) {
				@Override
				public void onSuccess(ApiResponse resp) {
					Toast.makeText(app, R.string.auto_share_success, Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (((CheckBox) findViewById(R.id.toWX_checkbox)).isChecked()) {
			// A separate thread is needed because shareToWX blocks on the image download, and
			// Android rejects network access on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The toast appears only when sendReq returned true; a false result is silent.
					if (shareToWX(app)) {
						// A Toast needs a looper thread, so the success message is posted to the
						// main looper instead of being shown from the worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(app, R.string.auto_share_success_to_weixin, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
		if (((CheckBox) findViewById(R.id.nextauto_checkbox)).isChecked()) {
			// The empty onSuccess means only failures are reported, through Answer.
			Api.get().setShareSetting(1, new Answer(app) {
				@Override
				public void onSuccess(ApiResponse resp) {
				}
			});
		}
		// Runs right after the requests start, without waiting for any of them.
		finish();
	}

	/** Sends the page to the WeChat timeline; blocks while the thumbnail downloads. */
	private boolean shareToWX(Context app) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		try {
			// A URL that cannot be opened or read throws IOException, and the message then goes
			// out without thumbData.
			InputStream in = new URL(image).openConnection().getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data it cannot decode; thumbData then stays unset, as
			// on an IOException.
			if (bitmap != null) {
				Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Quality 80 on the 0 to 100 JPEG scale keeps the thumbnail bytes small.
				thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
				msg.thumbData = out.toByteArray();
			}
		} catch (IOException e) {
			// shared without a thumbnail
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// The boolean returned by sendReq decides whether share() shows the WeChat success toast.
		return WXAPIFactory.createWXAPI(app, "YOUR_WEIXIN_APP_ID").sendReq(req);
	}

	/** Failure answers: a toast (the screen is gone by then). */
	private abstract static class Answer extends ApiHandler {
		/**
		 * The application context is kept, not the activity, so these toasts still show after
		 * ShareUI has finished.
		 */
		private final Context app;

		Answer(Context app) {
			this.app = app;
		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(app, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Any HTTP failure gets the same generic server error text, whatever its status code.
			Toast.makeText(app, R.string.server_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(app, R.string.network_error, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Nothing runs on completion because success and failure each show their own toast.
		 */
		@Override
		public void onComplete() {
		}
	}
}
