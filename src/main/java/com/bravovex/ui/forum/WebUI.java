/*
 * Shows a forum web page in the base class's WebView and lets it post replies, open the publish
 * screen and open threads. The target thread and reply target are kept in threadId and toId, which
 * replyThread or setReplyBarHidden set. The reply button and ForumApiHandler read those fields
 * later. A reply goes out through Api, and its returned HTML is pushed back into the page as a
 * JavaScript call. The back key either asks the page to pop a section or leaves, depending on the
 * count set through setSectionCount.
 */
package com.bravovex.ui.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Forum;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.WebBaseUI;
import com.bravovex.ui.forum.publish.PublishUI;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

public class WebUI extends WebBaseUI {

	/**
	 * Request code passed to startActivityForResult by both the title-bar write button and
	 * publishThread.
	 */
	protected static final int REQ_CODE_PUBLISH = 1;
	protected static final String TAG = "WebUI";
	public static final int REPLY_SUCCESS = 1;

	protected int visibility;
	protected int keyBoardHeight = 0;

	/**
	 * Sent as the first argument of every reply request; this class never reassigns it.
	 */
	private String usename = "nickname";
	private RelativeLayout replyBar;
	private EditText replyEdit;
	private Button replyButton;
	private ProgressBar loadProgressBar;
	/**
	 * Holds the page's section count; onBack treats a value above 1 as "pop inside the page"
	 * rather than "leave the screen".
	 */
	private AtomicInteger sectionCount;
	private Bundle bundle;

	/**
	 * Target of the pending reply, shared by the reply button, ForumApiHandler and
	 * renderReplyResult; updated by replyThread and setReplyBarHidden.
	 */
	private int threadId;
	private int toId;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		this.replyButton = (Button) findViewById(R.id.btn_reply);
		this.replyEdit = (EditText) findViewById(R.id.edit);
		this.loadProgressBar = (ProgressBar) findViewById(R.id.load_progress);

		// The screen needs mounted external storage; without it, it shows a toast and closes
		// before reading any extras.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.web_external_storage_unavailable, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			this.bundle = getIntent().getExtras();

			// No extras means there is no URL to load, so the screen closes.
			if (bundle == null) {
				finish();
			} else {
				url = bundle.getString("url");

				// 初始化webview
				initWebView(url, loadProgressBar);

				// Exposes an AppInterface instance to page JavaScript under the global name
				// "AppInterface"; the lint suppression on onCreate covers this call.
				webView.addJavascriptInterface(new AppInterface(this), "AppInterface");

				final Forum forum = bundle.getParcelable("forum");

				User user = User.current();

				if (forum != null) {
					setTitle(forum.name);
				} else {
					setTitle(R.string.app_name);
				}

				// The write button appears only when a forum was passed, its type is zero or more,
				// a user is signed in, and that user's gender field equals 2.
				if (forum != null && forum.type >= 0 && user != null && user.gender == 2) {
					enableRightImageButton(R.drawable.titlebar_write_icon, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WebUI.this, PublishUI.class);
							intent.putExtra("forum", forum);
							startActivityForResult(intent, WebUI.REQ_CODE_PUBLISH);
						}
					});
				}

				// Starts at 0, so back leaves the screen until the page reports more than one
				// section.
				this.sectionCount = new AtomicInteger();

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * Looks up the bar once and installs the send handler. Blank trimmed text shows a length hint
	 * and reopens the keyboard. Otherwise it shows a non-cancelable progress dialog and sends the
	 * reply with the current threadId and toId.
	 */
	public void initReplyBar() {
		replyBar = (RelativeLayout) findViewById(R.id.reply_bar);
		this.replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = replyEdit.getEditableText().toString().trim();
				if (content.length() != 0 && replyEdit != null) {
					progressDialog = ProgressDialog.show(WebUI.this, "", getString(R.string.replying), true);
					Api api = Api.get();

					api.replyThread(usename, threadId, toId, content, new ForumApiHandler());

				} else {
					Toast.makeText(WebUI.this, R.string.publish_content_length_hint, Toast.LENGTH_SHORT).show();
					keyBroad();
				}

			}
		});
	}

	/**
	 * The ids are stored even when hiding; onBack passes 0, 0 here. The bar is created only on a
	 * show, so hiding before any show changes nothing on screen.
	 */
	public void setReplyBarHidden(boolean hidden, int threadId, int toId) {

		if (replyBar == null && !hidden) {
			initReplyBar();
		}

		this.threadId = threadId;
		this.toId = toId;

		if (hidden) {
			if (replyBar != null) {
				replyBar.setVisibility(View.GONE);
				replyEdit.setText("");
				startAnimationDown();
			}
		} else {
			if (replyBar != null) {
				replyBar.setVisibility(View.VISIBLE);
			}

			replyEdit.setHint("");
			startAnimationUp();
		}

	}

	private void startAnimationDown() {
		// With RELATIVE_TO_SELF, a toY of 15f slides the bar down 15 of its own heights over 300
		// ms, starting after a 200 ms delay.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 15f);

		translateAnimation.setDuration(300);
		translateAnimation.setStartOffset(200);
		this.replyBar.startAnimation(translateAnimation);
	}

	private void startAnimationUp() {
		AnimationSet animationSet = new AnimationSet(true);
		// Slides the bar up from 5 of its own heights below into place in 100 ms.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 5f, Animation.RELATIVE_TO_SELF, 0f);

		translateAnimation.setDuration(100);
		animationSet.addAnimation(translateAnimation);

		this.replyBar.startAnimation(animationSet);
	}

	@Override
	protected void onBack() {
		if (this.sectionCount.get() > 1) {
			setReplyBarHidden(true, 0, 0);
			// The "window.popSection &&" guard makes this a no-op on pages that define no
			// popSection function.
			webView.loadUrl("javascript:window.popSection && popSection()");
		} else {
			super.onBack();
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Runs on the edit's message queue: clears the text and hint, hides the soft keyboard and
	 * drops focus.
	 */
	public void onReplySuccess(ApiResponse resp) {
		replyEdit.post(new Runnable() {
			@Override
			public void run() {
				replyEdit.setText("");
				replyEdit.setHint("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
				replyEdit.clearFocus();
			}
		});
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		final boolean f = enabled;

		// Posting to the view queues the change on the UI thread, so callers on any thread can use
		// this method.
		pullToRefreshWebView.post(new Runnable() {

			@Override
			public void run() {
				pullToRefreshWebView.setPullToRefreshEnabled(f);
			}
		});

	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Passing false clears only the in-memory cache and keeps the WebView's disk cache
			// files.
			webView.clearCache(false);
		}
		super.onDestroy();
	}

	/**
	 * Reports each outcome with a toast. On success it renders the reply into the page and resets
	 * the input. onComplete dismisses the progress dialog and nulls it, so a repeat call finds
	 * nothing to dismiss.
	 */
	public class ForumApiHandler extends ApiHandler {

		@Override
		public void onSuccess(ApiResponse resp) {
			Toast.makeText(WebUI.this, getString(R.string.reply_success), Toast.LENGTH_SHORT).show();

			// The ids are read when the response arrives, so a replyThread call made while the
			// request is in flight changes where the result is rendered.
			renderReplyResult(threadId, toId, resp.getResultString("html"));
			onReplySuccess(resp);

		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(WebUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(WebUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(WebUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

	}

	/**
	 * Sets the hint to "回复" plus the name and a colon. It makes the pull-to-refresh view
	 * non-focusable, shows the bar without animation, and raises the keyboard on the edit.
	 */
	public void replyThread(final int threadId, int toId, int forumId, final String toName) {
		this.threadId = threadId;
		this.toId = toId;
		replyEdit.setHint("回复" + toName + ":");
		pullToRefreshWebView.setFocusable(false);

		if (replyBar == null) {
			initReplyBar();
		}

		replyBar.setVisibility(View.VISIBLE);

		keyBroad();
	}

	/**
	 * Waits 100 ms before focusing the edit and forcing the soft keyboard open.
	 */
	private void keyBroad() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				replyEdit.requestFocus();
				inputMethodManager.showSoftInput(replyEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}

	private void renderReplyResult(int threadId, int toId, String htmlJSON) {
		// htmlJSON is spliced in unquoted, so it must already be a JavaScript literal. For
		// example, threadId 12, toId 0 and "\"<p>hi</p>\"" give
		// javascript:onReplySuccess(12,0,"<p>hi</p>").
		String js = "javascript:onReplySuccess(" + threadId + "," + toId + "," + htmlJSON + ")";

		webView.loadUrl(js);
	}

	public void setSectionCount(int count) {
		this.sectionCount.set(count);
	}

	/**
	 * Builds a Forum from the arguments. id becomes a string, and description fills both hint and
	 * description.
	 */
	public void publishThread(int id, String url, String name, int status, String description, int type) {
		Intent intent = new Intent(this, PublishUI.class);

		Forum forum = new Forum();
		forum.id = String.valueOf(id);
		forum.url = url;
		// The page passes its background image here, not the forum's name.
		forum.image = name;
		forum.hint = description;
		forum.status = status;
		forum.description = description;
		forum.type = type;

		intent.putExtra("forum", forum);
		startActivityForResult(intent, WebUI.REQ_CODE_PUBLISH);
	}

	public void viewThread(int id) {
		// Opens ForumThreadUI with the thread id as an int extra named "id".
		Intent intent = new Intent(this, ForumThreadUI.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}
}
