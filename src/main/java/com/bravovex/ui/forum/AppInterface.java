/*
 * Bridge object for a WebView's JavaScript, forwarding each call to the WebUI it was built with.
 * viewThread, publishThread, setReplyBarHidden and replyThread post their work to the main looper,
 * because WebView delivers JavascriptInterface calls off the UI thread. setPullToRefreshEnabled
 * and setSectionCount call WebUI directly on the caller's thread.
 */
package com.bravovex.ui.forum;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class AppInterface {

	private WebUI webUI;
	public AppInterface(WebUI webUI){
		this.webUI = webUI;
	}
	@JavascriptInterface
	public void setPullToRefreshEnabled(boolean pullToRefreshEnabled) {
		webUI.setPullToRefreshEnabled(pullToRefreshEnabled);
	}

	@JavascriptInterface
	public void setSectionCount(int sectionCount){
		webUI.setSectionCount(sectionCount);
	}

	@JavascriptInterface
	public void viewThread(final int nextThreadId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				webUI.viewThread(nextThreadId);
			}
		});
	}

	@JavascriptInterface
	public void publishThread(final int forumId, final String url, final String bgImageUrl,
			final int isBanner, final String content, final int topicId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				webUI.publishThread(forumId, url, bgImageUrl, isBanner, content, topicId);
			}
		});
	}

	@JavascriptInterface
	public void setReplyBarHidden(final boolean hidden, final int threadId, final int replyId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				webUI.setReplyBarHidden(hidden, threadId, replyId);
			}
		});
	}

	@JavascriptInterface
	public void replyThread(final int threadId, final int replyToUserId, final int replyId,
			final String replyToUserName) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// JavaScript passes replyToUserId before replyId; WebUI.replyThread receives
				// replyId first.
				webUI.replyThread(threadId, replyId, replyToUserId, replyToUserName);
			}
		});
	}
	
}
