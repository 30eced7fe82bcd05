/*
 * Shows a web page and, when share() is called with an id, fetches share data for it and acts on
 * that data. share() copies the response's url, image, title, descriptions and key into instance
 * fields, and both share paths read them from there. shareToRenren() sends the key through Api,
 * while shareToWX() builds a timeline message from the other fields on a background thread. The
 * renrenAutoShare value picks the path: 1 runs both automatic shares, 0 opens ShareUI, and any
 * other value only shows a success message. Each network call shows its own progress dialog, which
 * is dismissed in onComplete.
 */
package com.bravovex.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.WebBaseUI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;

/**
 * Web page screen opened with a "url" extra, or the user's statistics page without one. share(id),
 * which the page reaches through AppInterface, fetches share data, then either shares
 * automatically or opens ShareUI.
 */
public class StatisticsUI extends WebBaseUI {

	private ProgressBar loadProgressBar;
	
	/**
	 * Holds the page address from onCreate until a successful share() replaces it; shareToWX sends
	 * whichever value is current.
	 */
	private String url;
	private String imageUrl;
	private String title;
	private String descriptionForRenren;
	private String description;
	/**
	 * Read by shareToRenren, so it is only meaningful after share() has succeeded.
	 */
	private String key;
	
	/**
	 * The WeChat API handle used by shareToWX; the local Api variables in share() and
	 * shareToRenren are a different type and leave this field untouched.
	 */
	private IWXAPI api;
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		setTitle(R.string.app_name);
		
		loadProgressBar = (ProgressBar) findViewById(R.id.load_progress);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		
		// The page address comes from the "url" extra, else it is the user's statistics page. A
		// successful share() later overwrites this field with the server's url.
		url = getIntent().getStringExtra("url");
		if (url == null) url = Api.getServer() + "/statistics";
		
		initWebView(this.url, loadProgressBar);
		// Page scripts reach the object under the name "AppInterface"; the @SuppressLint on
		// onCreate covers this call.
		webView.addJavascriptInterface(new AppInterface(this), "AppInterface");
	}
	
	public void share(String id){
		Api api = new Api(this);
		// The dialog is a final local, so each call's onComplete dismisses only the dialog that
		// this call opened.
		final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.loading);
		progressDialog.setMessage(message);
		progressDialog.show();
		api.getShareInfo(id, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				StatisticsUI.this.url = resp.getResultString("url");
				StatisticsUI.this.imageUrl = resp.getResultString("image");
				StatisticsUI.this.title = resp.getResultString("title");
				StatisticsUI.this.descriptionForRenren = resp.getResultString("descriptionForRenren");
				StatisticsUI.this.description = resp.getResultString("description");
				StatisticsUI.this.key = resp.getResultString("key");

				// With an empty or missing url, no share action or message follows; only the
				// dialog is dismissed.
				if(!TextUtils.isEmpty(StatisticsUI.this.url)){
					// For example, 1 runs both automatic shares, 0 opens ShareUI, and 2 only shows
					// the auto_share_success toast.
					int autoShare = resp.getResultInt("renrenAutoShare");
					if(autoShare == 1){
						//自动分享到人人网
						shareToRenren();

						//自动分享到朋友圈
						new Thread(new Runnable() {
					        @Override  
					        public void run() {
					           // shareToWX opens a network connection to fetch the thumbnail, so
					           // it runs on its own thread, while shareToRenren goes through Api's
					           // callback.
					           shareToWX(); 
					        }
					    }).start();;
					}
					else if(autoShare == 0){
						//打开分享页面
						Intent i = new Intent(StatisticsUI.this, ShareUI.class);
						// Each extra carries the value just read from the response, under the same
						// key name.
						i.putExtra("url", StatisticsUI.this.url);
						i.putExtra("image", StatisticsUI.this.imageUrl);
						i.putExtra("title", StatisticsUI.this.title);
						i.putExtra("descriptionForRenren", StatisticsUI.this.descriptionForRenren);
						i.putExtra("description", StatisticsUI.this.description);
						i.putExtra("key", StatisticsUI.this.key);
						startActivity(i);
					}
					else{
						Toast.makeText(StatisticsUI.this, R.string.auto_share_success, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onNetworkFailre() {
				Toast.makeText(StatisticsUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// For example, a 404 shows network_error and a 503 shows server_error.
				if(statusCode < 500){
					Toast.makeText(StatisticsUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(StatisticsUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onError(ApiResponse resp) {
				String message = resp.getErrorMessage();
				// When the server sends no message text, the generic server_error string is shown
				// instead.
				if(message == null){
					Toast.makeText(StatisticsUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(StatisticsUI.this, message, Toast.LENGTH_SHORT).show();
				}
				
				// LauncherUI is opened only when the response asks for login and a current user
				// exists.
				if(resp.needLogin() && User.current() != null){
					Intent intent = new Intent(StatisticsUI.this, LauncherUI.class);
					intent.putExtra("justlogin", true);
					startActivity(intent);
				}
			}
			
			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
			
		});
	}
	
	/**
	 * Sends the key field stored by share(), and unlike share() it reports every HTTP failure as
	 * server_error whatever the status.
	 */
	private void shareToRenren(){
		Api api = Api.get();
		final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.shareing);
		progressDialog.setMessage(message);
		progressDialog.show();
		api.renrenShare(key, null, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				Toast.makeText(StatisticsUI.this, R.string.auto_share_success, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(StatisticsUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(StatisticsUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onNetworkFailre() {
				Toast.makeText(StatisticsUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Downloads imageUrl, compresses the image as JPEG at quality 80 into thumbData, and sends the
	 * page to the timeline scene. If the image cannot be decoded, or a MalformedURLException or
	 * IOException occurs, nothing is sent and no message is shown.
	 */
	private void shareToWX(){
		WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = this.url;
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = title;
	    msg.description = description;
	    try {
			URL pictureUrl = new URL(imageUrl);
			Bitmap thumb = null;
			if (thumb == null) {
				InputStream in = pictureUrl.openConnection().getInputStream();
				try {
					thumb = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			if (thumb == null) {
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			msg.thumbData = baos.toByteArray();

			SendMessageToWX.Req req= new SendMessageToWX.Req();
			// Each request takes an identifier from the current time in milliseconds.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		} catch (MalformedURLException e) {
			
		} catch (IOException e) {
			
		}
	}
}
