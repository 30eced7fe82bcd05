/*
 * Base activity for screens that show a web page inside a pull-to-refresh view. initWebView copies
 * the API cookie store into the WebView's cookie manager for the target URL, then sets up the
 * WebView with JavaScript on and zoom off. It wires a progress bar and the activity title to page
 * loading and then loads the URL. Subclasses must set a content view containing R.id.webview
 * before calling initWebView.
 */
package com.bravovex.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bravovex.R;
import com.bravovex.net.Api;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class WebBaseUI extends CommonUI {

	protected static final String TAG = "WebBaseUI";
	private static final String DOMAIN = "service.example";
	protected ProgressDialog progressDialog;
	protected PullToRefreshWebView pullToRefreshWebView;
	protected WebView webView;
	protected String url;
	protected String toName;
	protected int toId;
	protected int threadId;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void initWebView(final String url, final ProgressBar loadProgressBar) {
		// Copy the API session cookies into the WebView
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		PersistentCookieStore cookieStore = Api.getCookieStore(this);
		List<Cookie> cookies = cookieStore.getCookies();
		if(cookies != null && cookies.size() > 0) {
			// Each pass sets one pair plus the domain attribute, so every cookie
			// reaches the WebView. Syncing happens before loadUrl below.
			for(Cookie cookie : cookies) {
				// A cookie named sid with value abc becomes "sid=abc;domain=service.example;".
				// Every cookie gets the fixed DOMAIN rather than its own domain.
				cookieManager.setCookie(url, cookie.getName()+"="+cookie.getValue()+";domain="+DOMAIN+";");
				CookieSyncManager.getInstance().sync();
			}
		}
		// findViewById returns null unless the subclass's layout has this id, which would fail on
		// the next line.
		pullToRefreshWebView = (PullToRefreshWebView)findViewById(R.id.webview);
		webView = pullToRefreshWebView.getRefreshableView();
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setWebViewClient(new CommonWebViewClient());
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int progress) {
				Log.d(TAG, "onProgressChanged begin - " + progress);
				// A new load that starts after the bar was hidden makes it visible again.
				if(progress < 100 && loadProgressBar.getVisibility() == ProgressBar.GONE){
					loadProgressBar.setVisibility(View.VISIBLE);
				}
				loadProgressBar.setProgress(progress);
				// On completion the bar is hidden and a pending pull-to-refresh is ended, so the
				// refresh spinner stops.
				if (progress == 100) {
					loadProgressBar.setVisibility(View.GONE);
					pullToRefreshWebView.onRefreshComplete();
					webView.scrollTo(0, 1);
				}
				Log.d(TAG, "onProgressChanged finish - " + progress);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d(TAG, "onReceivedTitle begin");
				// The activity title follows the page title as soon as it is received.
				setTitle(title);
				Log.d(TAG, "onReceivedTitle finish");
			}
		});
		webView.loadUrl(url);
		loadProgressBar.setProgress(0);
	}

	private class CommonWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView; returning true stops the system from
			// handling the URL itself.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The title is set again when loading ends, in case onReceivedTitle did not supply it.
			setTitle(view.getTitle());

		}

	}
}
