/*
 * Shows feed notifications in a pull-to-refresh list that fetches further pages when its footer is
 * tapped, and lets the user reply to a feed from an inline reply bar. getTrendNotification is the
 * single fetch path. onCreate, the refresh listener, the footer and the retry status layout all
 * call it, and it shares page, lastId and unreadCount with its callback. That callback advances
 * page and records the last item's id after each accepted response. replyFeed builds the reply bar
 * lazily through initReplyBar, replyButtonOnClick sends the text through Api.replyFeed, and
 * ReplyApiHandler reports the result and dismisses the progress dialog.
 */
package com.bravovex.ui.feed;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.FeedNotification;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class FeedNotificationUI extends CommonUI {
	protected static final String TAG = null;

	private FeedNotificationAdapter trendNotificationAdapter;
	private LoadMoreListView notificationListView;
	/**
	 * 1-based number of the next page to request. Pull-to-refresh resets it to 1, and a handled
	 * response increments it, even when that page came back empty.
	 */
	private int page = 1;
	/**
	 * Id of the last notification in the adapter after a load. Pages after the first send it as
	 * the cursor, and 0 means no cursor.
	 */
	private int lastId;
	private TextView noNotification;
	private LinearLayout loadingView;
	/**
	 * Unread count from the latest response. While it is nonzero, every request sends lastId 0.
	 */
	protected int unreadCount;
	private PullToRefreshLoadMoreListView pullToRefreshListView;
	private RelativeLayout statusLayout;
	private TextView statusTextView;
	private View listFooterView;
	private TextView text;
	private ProgressBar mProgressBarLoadMore;

	private LinearLayout replyBar;
	private EditText replyEdit;
	private Button replyButton;
	private CustomProgressDialog progressDialog;
	private View replyBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend_notification);
		setTitle(R.string.notification);
		pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.trend_notification_list);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		noNotification = (TextView) findViewById(R.id.no_notification);

		notificationListView = pullToRefreshListView.getRefreshableView();
		notificationListView.setCacheColorHint(0);
		notificationListView.enableLoadMore();

		trendNotificationAdapter = new FeedNotificationAdapter(this);
		notificationListView.setAdapter(trendNotificationAdapter);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<LoadMoreListView> refreshView) {
						// Page is reset to 1 so the response replaces the list instead of
						// appending. Load-more is turned off while the refresh runs.
						notificationListView.disableLoadMore();
						page = 1;
						getTrendNotification();
						Log.d(TAG, "==oo==start refresh, "
								+ pullToRefreshListView);
					}
				});

		notificationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// hideReplyBar also hides the keyboard, so settling or flinging the list
					// dismisses both.
					hideReplyBar();
					System.out.println("停止...");
					break;
				// 正在滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					System.out.println("正在滑动...");
					break;
				// 即将飞的爽时
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					hideReplyBar();
					System.out.println("开始滚动...");
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// This requests page 1 at once. The loading view stays until the callback hides it.
		getTrendNotification();
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onBack() {
		// replyEdit stays null until replyFeed has built the reply bar.
		hideKeyboard(replyEdit);
		super.onBack();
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
	 * Chooses the cursor. Page 1 sends lastId 0, and later pages send the stored lastId. A nonzero
	 * unreadCount from the last response forces 0. Example: if page 1 ended with id 250 and
	 * unreadCount was 0, the next call sends (250, 2); with unreadCount 3 it sends (0, 2).
	 */
	private void getTrendNotification() {
		Api api = Api.get();
		final long startTime = System.currentTimeMillis();
		int lastId = 0;
		if (page == 1) {
			lastId = 0;
		} else {
			if (this.lastId != 0) {
				lastId = this.lastId;
			} else {
				lastId = 0;
			}

		}
		if (unreadCount != 0) {
			lastId = 0;
		}
		// Snapshot of the page at send time, which the callback compares against the current page.
		final int requestPage = page;
		api.getTrendNotificationList(lastId, page, new ApiHandler() {
			@Override
			 public void onSuccess(ApiResponse resp) {
				// A page asked for before a pull-to-refresh is dropped.
				if (requestPage != page) {
					return;
				}
				// If parsing gives null, nothing on screen changes and page does not advance.
				// Parse errors are caught and logged below.
				String json = resp.getResultString("news");
				try {
					FeedNotification[] trendNotifications = Model.gson().fromJson(
							json, FeedNotification[].class);
					if (trendNotifications != null) {
						if (trendNotifications.length != 0) {
							noNotification.setVisibility(View.GONE);
						} else {
							// The empty placeholder appears only for an empty first page. An empty
							// later page leaves the list as it is.
							if (page == 1) {
								noNotification.setVisibility(View.VISIBLE);
							}
						}
						notificationListView.setVisibility(View.VISIBLE);
						if (page == 1) {
							// 第一页，新的通知 组
							trendNotificationAdapter.reset();
							// Also cancels the system notification and zeroes the stored count.
							clearNotification();
						}
						trendNotificationAdapter
								.addNotifications(trendNotifications);
						// Only a non-empty adapter updates lastId. Otherwise the previous cursor
						// is kept.
						if (trendNotificationAdapter.getCount() > 0)
							FeedNotificationUI.this.lastId = trendNotificationAdapter.trendNotificationList
									.get(trendNotificationAdapter.trendNotificationList
											.size() - 1).id;
						page = page + 1;
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						int count = resp.getResultInt("count");
						unreadCount = resp.getResultInt("unreadCount");
						// The footer offers to fetch more only when this response had items and a
						// positive count. Otherwise it shows the no-more text.
						if (trendNotifications.length > 0 && count > 0) {
							showStatusText(true,
									R.string.click_to_fetch_notification);
						} else {
							showStatusText(false,
									R.string.no_more_notification);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "failed to handle notifications", e);
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				// setStatusText shows a tappable retry screen when the list is empty, and a toast
				// otherwise.
				setStatusText(resp.getErrorMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				setStatusText(getString(R.string.server_error));
			}

			@Override
			public void onNetworkFailre() {
				setStatusText(getString(R.string.network_error));
			}

			@Override
			public void onComplete() {
				loadingView.setVisibility(View.GONE);
				if (mProgressBarLoadMore != null) {
					mProgressBarLoadMore.setVisibility(View.GONE);
				}
				notificationListView.onLoadMoreComplete();
				// The refresh animation lasts at least one second. A response after 300 ms posts
				// onRefreshComplete with a 700 ms delay, and one after 1500 ms posts it with no
				// delay.
				long currentTime = System.currentTimeMillis();
				long timeDiff = currentTime - startTime;
				long delayDiff = 0;
				// 刷新动画至少显示 1 秒
				if (timeDiff < 1000L) {
					delayDiff = 1000L - timeDiff;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshListView.onRefreshComplete();
					}
				}, delayDiff);
			}

		});
	}

	/**
	 * 加载新消息之前，清空消息数据
	 */

	protected void clearNotification() {
		// Cancels the system notification posted under this fixed id and zeroes the stored photo
		// notification count.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(8);
		Preference.setPhotoNotificationNum(0);
	}

	/**
	 * The footer is inflated and added to the list on the first call, and later calls only change
	 * its text. When isloading is true, a tap shows the progress bar, hides the text and fetches
	 * the next page. The visibility check ignores taps while that bar is showing, and onComplete
	 * hides it again.
	 */
	private void showStatusText(boolean isloading, int textId) {
		if (listFooterView == null) {
			listFooterView = LayoutInflater.from(this).inflate(
					R.layout.view_no_more, null);
			text = (TextView) listFooterView.findViewById(R.id.no_more);
			mProgressBarLoadMore = (ProgressBar) listFooterView
					.findViewById(R.id.load_more_progressBar);
			mProgressBarLoadMore.setVisibility(View.GONE);
			notificationListView.addFooterView(listFooterView);
		}
		text.setText(textId);
		text.setVisibility(View.VISIBLE);
		if (isloading) {
			listFooterView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mProgressBarLoadMore.getVisibility() == View.VISIBLE) {
						return;
					}
					mProgressBarLoadMore.setVisibility(View.VISIBLE);
					text.setVisibility(View.GONE);
					getTrendNotification();
				}
			});
		}
	}

	/**
	 * With an empty adapter, this shows the status layout and looks its views up once. A tap on it
	 * hides it and refetches. With rows present, a toast reports the message and the list stays.
	 */
	protected void setStatusText(String text) {
		if (trendNotificationAdapter.getCount() == 0) { // 如果没有数据，则要求重新载入
			if (statusLayout == null) {
				statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
			}

			if (statusTextView == null) {
				statusTextView = (TextView) findViewById(R.id.status_text);
			}

			statusLayout.setVisibility(View.VISIBLE);
			statusTextView.setText(text);

			statusLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { // 重新获取通知
					statusLayout.setVisibility(View.GONE);
					getTrendNotification();
				}
			});
		} else {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	private void initReplyBar(final int toId, final int pictureId,
			final String toName) {
		// The bar is inflated and attached only on the first call; replyEdit, replyButton and
		// replyBar stay null until then. The send button is bound on every call, to its target.
		if (replyBar == null) {
			replyBar = (LinearLayout) findViewById(R.id.view_reply_bar);
			replyBarView = LayoutInflater.from(this).inflate(
					R.layout.view_reply_bar, null);
			ImageView isAnonymity = (ImageView) replyBarView
					.findViewById(R.id.isAnonymity);
			isAnonymity.setVisibility(View.GONE);
			replyEdit = (EditText) replyBarView.findViewById(R.id.edit);
			replyButton = (Button) replyBarView.findViewById(R.id.btn_reply);
			replyBar.setVisibility(View.VISIBLE);
			replyBar.addView(replyBarView);
		}
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println(toId + pictureId + toName);
				replyButtonOnClick(toId, pictureId, toName);
			}
		});
	}

	/**
	 * Trims the text. Empty text gives a length hint and reopens the keyboard. Text that
	 * StringUtil.containsAskContact matches is refused unless User.isFemale() is true. Any other
	 * text shows a progress dialog and sends the reply, with toId carried by ReplyApiHandler.
	 */
	private void replyButtonOnClick(int toId, int pictureId, String toName) {
		String content = replyEdit.getEditableText().toString().trim();
		if (content.length() != 0 && replyEdit != null) {
			if (StringUtil.containsAskContact(content)
					&& !User.isFemale()) {
				Toast.makeText(FeedNotificationUI.this,
						R.string.reply_ask_contact_tip, Toast.LENGTH_LONG)
						.show();
				showKeyboard(replyEdit);
				return;
			}
			progressDialog = new CustomProgressDialog(this);
			String message = this.getString(R.string.replying);
			progressDialog.setMessage(message);
			progressDialog.show();

			Api api = Api.get();
			api.replyFeed(pictureId, content,
					toId, new ReplyApiHandler(toId));

		} else {
			Toast.makeText(this,
					R.string.confession_content_length_hint,
					Toast.LENGTH_SHORT).show();
			showKeyboard(replyEdit);
			return;
		}
	}

	/**
	 * Toasts the outcome of a reply request. onComplete dismisses the shared progressDialog and
	 * sets it to null, so a later reply creates a fresh one.
	 */
	public class ReplyApiHandler extends ApiHandler {
		private int toId;

		public ReplyApiHandler(int toId) {
			this.toId = toId;
		}

		@Override
		 public void onSuccess(ApiResponse resp) {
			Toast.makeText(FeedNotificationUI.this,
					getString(R.string.reply_success),
					Toast.LENGTH_SHORT).show();
			onReplySuccess(resp, toId);

		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(FeedNotificationUI.this, resp.getErrorMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(FeedNotificationUI.this,
					getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(FeedNotificationUI.this,
					getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	/**
	 * Needs initReplyBar to have run first, since replyEdit and replyBar are null until then. The
	 * string is used directly as the hint text.
	 */
	public void showReplyBar(String resId) {
		if (resId != null) {
			replyEdit.setHint(resId);
		}
		replyBar.setVisibility(View.VISIBLE);
	}

	public void hideReplyBar() {
		if (replyBar != null) {
			hideKeyboard(replyEdit);
			replyBar.setVisibility(View.GONE);
		}
	}

	public void onReplySuccess(ApiResponse resp, final int toId) {
		// Posted to replyEdit's queue. It clears the text and hint, hides the keyboard and drops
		// focus. The bar is hidden only when toId is above 0, so a reply with toId 0 leaves it
		// open.
		replyEdit.post(new Runnable() {
			@Override
			public void run() {
				replyEdit.setText("");
				replyEdit.setHint("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEdit.getWindowToken(
						), 0);
				replyEdit.clearFocus();
				if (toId > 0) {
					replyBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds or rebinds the bar for this target and sets the hint to "回复<name>:" when a name is
	 * given, or clears it otherwise. It then shows the bar and the keyboard.
	 */
	public void replyFeed(int toId, final int pictureId, String toName) {
		initReplyBar(toId, pictureId, toName);
		if (replyEdit != null) {
			if (toName != null) {
				replyEdit.setHint("回复" + toName + ":");
			} else {
				replyEdit.setHint("");
			}
		}
		replyBar.setVisibility(View.VISIBLE);
		showKeyboard(replyEdit);
	}
}
