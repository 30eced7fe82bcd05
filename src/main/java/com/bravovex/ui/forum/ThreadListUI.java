/*
 * Shows a forum's threads as a paged, pull-to-refresh list inside a tab, backed by a disk cache of
 * the newest page. onCreateView, a pull, a load-more or a tap on the status panel all call
 * fetchThreadList. It starts at most one request at a time, guarded by the loading flag, and tags
 * each request with a session id. renderResponse then appends the threads and advances page. For
 * page 1 it also resets the list, saves the cache and marks the feed read. onFetchComplete and
 * onLoadComplete end the refresh and load-more indicators no sooner than 800 ms after the request
 * began. When the tab opens with an empty list, tryRenderFromCache shows the cached page before it
 * refreshes or fetches.
 */
package com.bravovex.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.ACache;
import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.ForumFeedStateChanged;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.publish.PublishUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;

public class ThreadListUI extends Fragment implements
		AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

	/**
	 * Key under which the JSON of page 1 is stored in ACache and read back by tryRenderFromCache,
	 * reached through getCacheKey so that a subclass can swap it.
	 */
	private static final String CACHE_KEY = "thread-list";
	/**
	 * Bundle key of the parcelable thread list that onCreateView reads back from saved state.
	 */
	public static final String KEY_FOR_THRELIST_IN_STATE = "thread-list";
	public static final int REQ_CODE_PUBLISH = 1;
	public static final String TAG = ThreadListUI.class
			.getSimpleName();
	public static final int TAB_FORUM_INDEX = 1;
	/**
	 * Static, so once the pull-to-refresh guide has been shown, or found recorded in Preference,
	 * no instance in the process checks again.
	 */
	public static boolean firstShowGuideShown;
	public PullToRefreshLoadMoreListView pullToRefreshListView;
	public ThreadListAdapter threadListAdapter;

	// 广播接受者
	public BroadcastReceiver connectionReceiver;
	public boolean isWifi;

	// state
	public int page = 1;
	public long time;
	public int times;

	/**
	 * True from the start of a request until onFetchComplete. While it is set, fetchThreadList
	 * returns without a request, so a pull, a load-more and a retry cannot overlap.
	 */
	protected boolean loading;
	protected ViewGroup contentView;
	protected View loadingView;
	public View newStatusLayout;
	public LoadMoreListView threadListView;
	public Bundle bundle;
	public RelativeLayout rootView;
	public TextView loadingText;
	public View showGuide;
	public String pageNotification;
	/**
	 * Start time in ms of the latest request, shared by all instances. Callbacks compare their own
	 * captured copy with it, so results of a superseded request are dropped. onDestroyView sets it
	 * to 0.
	 */
	public static long currentSessionId;
	private String forumId = "9996";
	/**
	 * Stays true until a non-empty page has been rendered; only while it is true does an empty
	 * response hide the list.
	 */
	private boolean firstLoad = true;
	private RelativeLayout statusLayout;
	private TextView statusTextView;
	public View listFooterView;
	protected Context context;
	/**
	 * firClick, secClick and onceClickTimes hold the two-press detection for the top button set up
	 * in scrollToTop.
	 */
	private long firClick;
	private long secClick;
	private int onceClickTimes;
	private ImageView publishButton; // 浮空发布按钮

	public ThreadListUI() {
	}

	/**
	 * Used by newInstance; onCreateView replaces this context with the host activity once the
	 * fragment is added.
	 */
	public ThreadListUI(Context context) {
		this.context = context;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (isAdded()) {
			context = getActivity();
		}
		contentView = (ViewGroup) inflater.inflate(getContentViewResId(),
				container, false);
		rootView = (RelativeLayout) contentView.findViewById(R.id.root);

		loadingView = contentView.findViewById(R.id.loading_view);

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		pullToRefreshListView = (PullToRefreshLoadMoreListView) contentView
				.findViewById(R.id.thread_list);
		threadListView = pullToRefreshListView.getRefreshableView();
		threadListView.setCacheColorHint(0);
		threadListView.enableLoadMore();
		threadListAdapter = new ThreadListAdapter(context);
		threadListView.setAdapter(threadListAdapter);
		threadListView.setOnItemClickListener(this);
		threadListView.setOnLoadMoreListener(this);
		threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(
					AbsListView view, int scrollState) {
				// Estimates the scroll offset as the hidden part of the first visible row plus the
				// rows above it times that row's height. For example, with item 20 first, rows 150
				// px high and a top of -30, the offset is 30 + 3000 = 3030, which is at least
				// 2500, so the top button is shown. Between 1000 and 2500 its visibility is left
				// as it is.
				View c = threadListView.getChildAt(0);
				@SuppressWarnings("unused")
				int firstvisibleItem = 0, scrolly = 0;
				firstvisibleItem = threadListView.getFirstVisiblePosition();
				scrolly = -(c.getTop()) + firstvisibleItem * c.getHeight();
				if (ForumUI.toTop != null && threadListView != null) {
					if (scrolly >= 2500) {
						scrollToTop(threadListView);
					} else if (scrolly <= 1000) {
						ForumUI.toTop.setVisibility(View.GONE);
					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<LoadMoreListView> refreshView) {
						// A pull restarts at page 1. Load-more is turned off so it cannot fire
						// during the refresh. loading is cleared so that fetchThreadList does not
						// ignore the pull while an older request runs; the new session id then
						// makes the older request's success and completion callbacks drop out.
						threadListView.disableLoadMore();
						loading = false;
						page = 1;
						fetchThreadList(forumId);
						Log.d(TAG, "==oo==start refresh, "
								+ pullToRefreshListView);
					}
				});

		// Loadingview

		loadingView.setVisibility(View.VISIBLE);
		// Page 1 is requested at once, even when saved state restores a list below. When it
		// arrives, the page-1 path resets the adapter and replaces the restored rows.
		page = 1;
		fetchThreadList(forumId);

		if (savedInstanceState != null) {
			ArrayList<ForumThread> cachedList = savedInstanceState
					.getParcelableArrayList(KEY_FOR_THRELIST_IN_STATE);
			// An empty or missing saved list leaves the loading view up until the network answer.
			if (cachedList != null && cachedList.size() > 0) {
				threadListAdapter.setForumThreadList(cachedList);
				threadListAdapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
		}
		publishButton = (ImageView) contentView.findViewById(R.id.publish_btn);
		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openPublish(getActivity());
			}
		});
		return contentView;
	}

	public static void openPublish(Context context) {
		Intent intent = new Intent(context, PublishUI.class);
		context.startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		loading = false;
		// After this, the success and completion callbacks of a request in flight fail their
		// session check, so they do not render into the views released below.
		currentSessionId = 0;
		threadListAdapter = null;
		contentView = null;
		rootView = null;
		pullToRefreshListView = null;
		loadingView = null;
		newStatusLayout = null;
		loadingText = null;
		listFooterView = null;
		statusLayout = null;
		statusTextView = null;

	}


	/**
	 * Runs when the tab becomes visible, including from onResume. With rows shown it refreshes
	 * only when Preference marks the feed unread; with none it tries the cache first.
	 */
	public void onSwitchTo() {
		if (threadListAdapter != null && threadListAdapter.getCount() != 0) {
			refreshIfNeeded();
		} else {
			tryRenderFromCache();
		}
	}

	/**
	 * Only stops the pull indicator; a request in flight keeps running.
	 */
	public void onSwitchOff() {
		if (pullToRefreshListView != null) {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			onSwitchTo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static Fragment newInstance(Context context) {
		return new ThreadListUI(context);
	}

	/**
	 * The unread flag is cleared by onRefreshComplete once page 1 has been rendered.
	 */
	public void refreshIfNeeded() {
		boolean unread = Preference.getForumFeedUnread();

		if (unread) {
			refreshListView();
		}
	}

	private void refreshListView() {
		// With an empty list it shows the full-screen loading view and fetches directly. Otherwise
		// it starts the pull indicator from code, whose listener fetches page 1; this is skipped
		// while a request runs.
		if (threadListAdapter != null && threadListAdapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
			fetchThreadList(forumId);
		} else if (!loading && pullToRefreshListView != null) {
			pullToRefreshListView.setRefreshing();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Looks the title button up in the content view on each call and does nothing if the layout
	 * has none.
	 */
	public void enableRightImageButton(int resId, View.OnClickListener listener) {
		ImageButton btn = (ImageButton) contentView
				.findViewById(R.id.title_right_image_btn);
		if (btn != null) {
			btn.setOnClickListener(listener);
			btn.setImageResource(resId);
			btn.setVisibility(View.VISIBLE);
		}
	}

	protected int getContentViewResId() {
		return R.layout.activity_forum_thread_list;
	}

	public void showNewStatus(final String text) {

		// Inflated and added to the root layout only once, then reused.
		if (newStatusLayout == null) {
			newStatusLayout = LayoutInflater.from(context).inflate(
					R.layout.view_get_friend_onffession_count, null);
			rootView.addView(newStatusLayout, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		newStatusLayout.setVisibility(View.VISIBLE);
		TextView newStatus = (TextView) newStatusLayout
				.findViewById(R.id.new_status);
		newStatus.setText(text);

	}

	// 实现Wifi检测的函数;

	public void checkWifi() {
		// Copies the current Wi-Fi state into the adapter; it does nothing before the view exists
		// or after it is destroyed.
		if (threadListAdapter != null) {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifiNetInfo.isConnected()) {
				threadListAdapter.setInWifi(false);
			}
			else {
				threadListAdapter.setInWifi(true);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered only if one was assigned.
		if (connectionReceiver != null) {
			context.unregisterReceiver(connectionReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Parses the cached page on a background thread. Any exception, such as a missing or malformed
	 * entry, leaves the result null, which counts as no cache.
	 */
	protected void tryRenderFromCache() {
		AsyncTask<String, Integer, ForumThread[]> task = new AsyncTask<String, Integer, ForumThread[]>() {

			@Override
			protected ForumThread[] doInBackground(String... params) {
				ForumThread[] threads = null;
				try {
					String key = params[0];
					ACache cache = ACache.get(context);
					String json = cache.getAsString(key);
					threads = Model.gson().fromJson(json, ForumThread[].class);
				} catch (Exception e) {
				}
				return threads;
			}

			@Override
			protected void onPostExecute(ForumThread[] result) {
				if (result != null) {
					ArrayList<ForumThread> list = new ArrayList<ForumThread>(
							Arrays.asList(result));

					if (threadListAdapter != null && result != null
							&& result.length > 0) {
						threadListAdapter.setForumThreadList(list);
						threadListAdapter.notifyDataSetChanged();
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
					}
				}
				// If the adapter now has rows, from the cache or from before, the list refreshes
				// only when the feed is unread; otherwise it goes to the network.
				if (threadListAdapter != null && threadListAdapter.getCount() > 0) {
					refreshIfNeeded();
				} else {
					fetchThreadList(forumId);
				}
			}

		};
		task.execute(getCacheKey());
	}

	protected String getCacheKey() {
		return CACHE_KEY;
	}

	/**
	 * The first parameter is the cache key, not a thread id. The one-element array lets the
	 * anonymous task store the cache it opens.
	 */
	protected void saveThreadListCache(final String threadId,
			final ForumThread[] threads) {
		final ACache[] cache = new ACache[1];

		AsyncTask<ForumThread[], Integer, Void> task = new AsyncTask<ForumThread[], Integer, Void>() {

			@Override
			protected Void doInBackground(ForumThread[]... params) {
				ForumThread[] threads = params[0];
				cache[0] = ACache.get(context);

				String json = Model.gson().toJson(threads, ForumThread[].class);
				cache[0].put(threadId, json);
				return null;
			}

		};
		task.execute(threads);
	}

	public void fetchThreadList(String id) {
		if (!loading) {
			loading = true;
			// The session id is also the start time that the 800 ms minimum in onFetchComplete and
			// onLoadComplete is measured from.
			currentSessionId = System.currentTimeMillis();
			final long sessionId = currentSessionId;
			Api api = Api.get();
			// page is read when the request is made, and the request always names forum 9996.
			api.getThreadList("9996", page, new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse resp) {
					// A response is dropped if a newer request has started, or if the view was
					// destroyed and the id set to 0.
					if (sessionId == currentSessionId) {
						renderResponse(resp, "9996");
					}
				}

				@Override
				public void onError(ApiResponse resp) {
					// The error paths show their message without a session check: as the status
					// panel when the list is empty, as a toast otherwise.
					setStatusText(resp.getErrorMessage());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					setStatusText(R.string.server_error);
				}

				@Override
				public void onNetworkFailre() {
					setStatusText(R.string.network_error);
					if (loadingView != null) {
						loadingView.setVisibility(View.GONE);
					}

				}

				@Override
				public void onComplete() {
					// onFetchComplete is the only place that clears loading, so it is cleared only
					// when this request is still the current one.
					if (sessionId == currentSessionId) {
						onFetchComplete();
					}

				}
			});
		}
	}

	protected void renderResponse(ApiResponse resp, String threadId) {
		if (this.threadListView != null && threadListAdapter != null) {
			String json = resp.getResultString("threads");
			ForumThread[] threads = Model.gson().fromJson(json,
					ForumThread[].class);
			if (threads != null && threads.length > 0) {
				threadListView.setVisibility(View.VISIBLE);
				// Page 1 means a first load or a refresh. The list is reset before adding, so a
				// refresh replaces the rows rather than appending. Only page 1 is cached, so the
				// cache always holds the newest page.
				if (page == 1) {
					threadListAdapter.reset();
					saveThreadListCache(getCacheKey(), threads);
					// Top通知
					pageNotification = resp.getResultString("pageNotification");
					onRefreshComplete();
				}
				threadListAdapter.addThreads(threads);
				threadListView.enableLoadMore();
				if (listFooterView != null) {
					listFooterView.setVisibility(View.GONE);
				}
				// page advances only after a non-empty page, so an empty or failed load asks for
				// the same page again.
				page++;
				firstLoad = false;
			} else if (firstLoad) {
				// An empty answer before any content hides the list; the empty status appears only
				// if the adapter has no rows.
				threadListView.setVisibility(View.GONE);
				if (threadListAdapter.getCount() == 0) {
					setStatusText(R.string.thread_list_empty);
				}
			}
			int pageCount = resp.getResultInt("pageCount");
			// Load-more stops on an empty page or once page passes pageCount. With pageCount 3,
			// loading page 3 leaves page at 4, so load-more turns off.
			if (threads == null || threads.length == 0 || page > pageCount) {
				// The "no more" footer is inflated and added once, then only shown again. The next
				// non-empty page hides it.
				threadListView.disableLoadMore();
				if (listFooterView == null) {
					listFooterView = LayoutInflater.from(context).inflate(
							R.layout.view_no_more, null);
					threadListView.addFooterView(listFooterView);
				} else {
					listFooterView.setVisibility(View.VISIBLE);
				}

			}

		}
	}

	/**
	 * Shows the shared top button and counts its presses. Two presses within 1000 ms jump to the
	 * first row and hide the button; presses at 0 and 600 ms jump, at 0 and 1500 ms they do not.
	 * The counter resets after every second press, and every touch is consumed.
	 */
	public void scrollToTop(final LoadMoreListView threadListView) {
		ForumUI.toTop.setVisibility(View.VISIBLE);
		ForumUI.toTop.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onceClickTimes = onceClickTimes + 1;
					if (onceClickTimes == 1) {
						firClick = System.currentTimeMillis();
					} else if (onceClickTimes == 2) {
						secClick = System.currentTimeMillis();
						System.out.println(firClick + "~~~~" + secClick);
						if (secClick - firClick < 1000) {
							threadListAdapter.notifyDataSetChanged();
							threadListView.setSelection(0);
							ForumUI.toTop.setVisibility(View.GONE);
						}

						onceClickTimes = 0;
						firClick = 0;
						secClick = 0;
					}
				}
				return true;
			}
		});

	}

	/**
	 * The EventBus event lets other components update their unread state.
	 */
	protected void onRefreshComplete() {
		Preference.setForumFeedUnread(false);
		EventBus.getDefault().post(new ForumFeedStateChanged());

	}

	protected void onFetchComplete() {
		// A request that began 300 ms ago gets a 500 ms delay; one that began 900 ms ago runs at
		// once.
		long interval = System.currentTimeMillis() - currentSessionId;
		long delayed = 800 - interval;
		if (delayed < 0) {
			delayed = 0;
		}
		// Captured so that the delayed task ends the pull indicator only if no newer request has
		// started.
		final long sessionId = currentSessionId;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoadComplete();
				if (pullToRefreshListView != null
						&& currentSessionId == sessionId) {
					pullToRefreshListView.onRefreshComplete();
				}
				Log.d(TAG, "==oo==currentSessionId: " + currentSessionId
						+ ", sessionId:" + sessionId + pullToRefreshListView);
			}
		}, delayed);
		// loading is cleared now, not after the delay, so a new fetch may start during the wait.
		loading = false;
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}

	}

	// alpha动画
	public void alphaAnimation() {
		// Fades the banner out over 1000 ms after a 3000 ms pause, then the listener sets it to
		// GONE.
		AlphaAnimation animation1 = new AlphaAnimation(1, 0);
		animation1.setDuration(1000);
		animation1.setStartOffset(3000);
		
		if (newStatusLayout != null) {
			final View statusView = newStatusLayout;
			animation1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					statusView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			newStatusLayout.startAnimation(animation1);
		}

	}

	/**
	 * The delay here is the time left of 800 ms since the request started. Called 300 ms after
	 * the request started, it waits 500 ms, and at 1000 ms it runs at once.
	 */
	public void onLoadComplete() {
		// This runs from onFetchComplete's delayed task, which already waited out the 800 ms, so
		// the delay here is usually 0.
		long delayed = 800 - (System.currentTimeMillis() - currentSessionId);
		if (delayed < 0) {
			delayed = 0;
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				threadListView.onLoadMoreComplete();
				// The page-1 notification is shown once and cleared, so later loads do not show it
				// again. The fade starts 500 ms later and has its own 3000 ms pause.
				if (StringUtil.isNotEmpty(pageNotification)) {
					showNewStatus(pageNotification);
					pageNotification = null;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							alphaAnimation();
						}
					}, 500);
				}
			}
		}, delayed);
		// Preference is read only while the static flag is false; once it is true, no later load
		// checks again.
		if (!firstShowGuideShown) {
			firstShowGuideShown = Preference.getFirstTimeGuideShownForPullToRefresh();
			if (!firstShowGuideShown) {
				Preference.setFirstTimeGuideShownForPullToRefresh(true);
				firstShowGuideShown = true;
				showGuide();
			}
		}

	}

	public void showGuide() {
		if (rootView != null) {
			// The guide is inflated once and covers the root. Any touch hides it, and returning
			// false leaves the event unconsumed by this listener.
			if (showGuide == null) {
				showGuide = LayoutInflater.from(context).inflate(
						R.layout.view_refresh_guide, null);
				rootView.addView(showGuide, new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			showGuide.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					showGuide.setVisibility(View.GONE);
					return false;
				}
			});
		}

	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		try {
			// Positions count header views, so they are subtracted to index the adapter, and taps
			// on headers are ignored.
			int headerCount = ((ListView) listView).getHeaderViewsCount();
			if (position >= headerCount) {
				ForumThread thread = (ForumThread) threadListAdapter
						.getItem(position - headerCount);
				if (thread != null) {
					// A thread with buttons performs its first button's action; otherwise the
					// thread screen opens with the thread id as the "id" extra.
					if (thread.buttons != null && thread.buttons.size() > 0) {
						ThreadListAdapter.respondToButton(getActivity(),
								thread.buttons.get(0));
					} else {
						Intent intent = new Intent(context,
								ForumThreadUI.class);
						intent.putExtra("id", thread.id);
						startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			// Any exception is printed and the tap is ignored.
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadMore() {
		// Loads the next page; it is ignored while a request is running.
		fetchThreadList(forumId);
	}

	public void setStatusText(int textId) {
		setStatusText(context.getString(textId));
	}

	protected void setStatusText(String text) {
		if (contentView != null) {
			// With an empty list the message goes in the status panel, and a tap on it hides the
			// panel and retries. With rows present it is a toast, so the rows stay visible.
			if (threadListAdapter.getCount() == 0) {
				if (statusLayout == null) {
					statusLayout = (RelativeLayout) contentView
							.findViewById(R.id.status_layout);
				}
				if (statusTextView == null) {
					statusTextView = (TextView) contentView
							.findViewById(R.id.status_text);
				}
				statusLayout.setVisibility(View.VISIBLE);
				statusTextView.setText(text);
				statusLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						statusLayout.setVisibility(View.GONE);
						fetchThreadList(forumId);
					}

				});
			} else {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
