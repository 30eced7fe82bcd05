/*
 * Shows one forum's thread feed as a pull-to-refresh list that loads more pages as the user
 * scrolls, with header banners and topics on the first page, an unread-notification badge, a
 * publish button and a double-tap jump-to-top bar. fetchThreadList stamps each request with its
 * start time in currentSessionId, and callbacks from a superseded request are ignored.
 * renderResponse fills the adapter and advances page, then onFetchComplete and onLoadComplete end
 * the spinners no earlier than 800 ms after the request began. EventBus is registered only between
 * onResume and onPause, so notification counts reach the badge only while the screen is in front.
 */
package com.bravovex.ui.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.event.ForumFeedStateChanged;
import com.bravovex.event.NewForumNotification;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumBanner;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.publish.PublishUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

public class ForumUI extends Activity implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
    protected static final String TAG = ForumUI.class.getSimpleName();
    protected static final int REQ_CODE_PUBLISH = 1;
    public static final int TAB_INDEX = 3;
    public static final String KEY_FOR_LIST_IN_STATE = "list";
    /**
     * Sent as a string with every thread-list request.
     */
    private int forumId = 9996;
    /**
     * Next page to request: reset to 1 on create and on pull-to-refresh, and advanced only after a
     * non-empty page is rendered.
     */
    private int page;
    public LoadMoreListView threadListView;
    private PullToRefreshLoadMoreListView pullToRefreshListView;
    private ProgressBar loadingBar;
    public View listFooterView;
    private ForumAllAdapter forumAllAdapter;
    /**
     * firClick, secClick and onceClickTimes together detect a double tap on the jump-to-top bar.
     */
    private long firClick;
    private long secClick;
    /**
     * Static, so onDestroy clears it only when it still belongs to the instance being destroyed.
     */
    public static TextView toTop;
    private TextView forum;
    private TextView statusTextView;
    private LinearLayout titleBackBtn;
    protected View loadingView;
    private ImageView notificationButton;
    /**
     * Set to 1 here and not read or written anywhere else in this class.
     */
    public static int publishState = 1;
    public static boolean firstShowGuideShown;
    private TextView notificationText;
    private int onceClickTimes;
    public RelativeLayout rootView;
    public View showGuide;
    private ImageView publishButton;
    /**
     * Start time of the latest request, used both as its identity and as the base for the 800 ms
     * minimum spinner time.
     */
    private long currentSessionId;
    /**
     * Checked by fetchThreadList and cleared in onFetchComplete and before a refresh; no method
     * here sets it to true.
     */
    private boolean loading;
    private RelativeLayout statusLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        toTop = (TextView) findViewById(R.id.click_to_top);
        forum = (TextView) findViewById(R.id.forum);
        rootView = (RelativeLayout) findViewById(R.id.root);
        // The title opens the school, all and hot lists side by side.
        forum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ForumUI.this, ForumActivityUI.class));
            }
        });
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.thread_all_list);
        threadListView = pullToRefreshListView.getRefreshableView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        notificationText = (TextView) findViewById(R.id.notification_unread_text);
        notificationButton = (ImageView) findViewById(R.id.notification_button);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationUI(ForumUI.this);
            }
        });
        loadingView = findViewById(R.id.loading_view);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        titleBackBtn = (LinearLayout) findViewById(R.id.title_left_image_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumUI.this.finish();
            }
        });
        publishButton = (ImageView) findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ForumUI.this, PublishUI.class);
                startActivity(intent);
            }
        });
        page = 1;
        // The request starts before the adapter exists, but its result arrives later through a
        // callback, and renderResponse returns early if the list or adapter is still null.
        fetchThreadList();
        threadListView.setCacheColorHint(0);
        threadListView.enableLoadMore();
        forumAllAdapter = new ForumAllAdapter(this);
        threadListView.setAdapter(forumAllAdapter);
        threadListView.setOnItemClickListener(this);
        threadListView.setOnLoadMoreListener(this);
        loadingView.setVisibility(View.VISIBLE);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                // Load-more is turned off during a refresh so a page-2 request cannot run while
                // page 1 is reloading; renderResponse turns it back on.
                threadListView.disableLoadMore();
                // Clears the flag so the guard in fetchThreadList lets the refresh request
                // through.
                loading = false;
                page = 1;
                fetchThreadList();
                Log.d(TAG, "==oo==" + "start refresh, " + pullToRefreshListView);
            }
        });
        threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                View c = threadListView.getChildAt(0);
                // Estimates the scroll offset as if every row were as tall as the first visible
                // one. For example, first visible position 10, row height 240 and top -100 give
                // 100 + 2400 = 2500, which shows the jump-to-top bar.
                int scrolly = -c.getTop() + threadListView.getFirstVisiblePosition() * c.getHeight();
                if (toTop != null && threadListView != null) {
                    // The bar appears at 2500 or more and hides at 1000 or less. Between the two
                    // nothing changes, so the bar does not flicker near a single threshold.
                    if (scrolly >= 2500) {
                        scrollToTop(threadListView);

                    } else if (scrolly <= 1000) {
                        toTop.setVisibility(View.GONE);
                        forum.setVisibility(View.VISIBLE);

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }
        });

    }


    /**
     * Swaps the title for the jump-to-top bar and installs a fresh touch listener on each call,
     * replacing the previous one. Two presses less than 1000 ms apart jump to row 0. For example,
     * presses at 0 and 600 ms jump to the top. Presses at 0 and 1500 ms only reset the counters,
     * so the next press starts a new pair.
     */
    public void scrollToTop(final LoadMoreListView threadListView) {
        toTop.setVisibility(View.VISIBLE);
        forum.setVisibility(View.GONE);
        toTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)//按下
                {
                    //按几次
                    onceClickTimes += 1;
                    //第一次按的事件
                    if (onceClickTimes == 1) {
                        firClick = System.currentTimeMillis();
                        //第二次按的事件
                    } else if (onceClickTimes == 2) {
                        secClick = System.currentTimeMillis();
                        System.out.println(firClick + "~~~~" + secClick);
                        if (secClick - firClick < 1000) {
                            forumAllAdapter.notifyDataSetChanged();
                            threadListView.setSelection(0);
                            toTop.setVisibility(View.GONE);
                            forum.setVisibility(View.VISIBLE);
                        }
                        //将所有中间变量置0，等待下一次双击事件
                        onceClickTimes = 0;
                        firClick = 0;
                        secClick = 0;
                    }
                }
                // Consuming every touch keeps the bar from passing presses on to views beneath it.
                return true;
            }
        });


    }


    private void fetchThreadList() {
        // When the guard allows a request, each new request replaces currentSessionId. Its
        // callbacks compare against the sessionId captured here, so results of an older request
        // that finishes late are dropped.
        if (!loading) {
            currentSessionId = System.currentTimeMillis();
            final long sessionId = currentSessionId;
            Api api = Api.get();
            api.getThreadList(forumId + "", page, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    if (sessionId == currentSessionId) {
                        ForumUI.this.renderResponse(resp);
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    // Unlike onSuccess and onComplete, the error callbacks show their message
                    // without checking the session.
                    setStatusText(resp.getErrorMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    setStatusText(getString(R.string.server_error));
                }

                @Override
                public void onNetworkFailre() {
                    setStatusText(getString(R.string.network_error));
                    // Only this failure path hides the full-screen loading view itself. The other
                    // paths rely on onComplete reaching onFetchComplete.
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onComplete() {
                    if (sessionId == currentSessionId) {
                        onFetchComplete();
                    }
                }
            });
        }
    }

    protected void renderResponse(ApiResponse resp) {
        if (threadListView == null || forumAllAdapter == null) {
            return;
        }
        String json = resp.getResultString("threads");

        // A missing or empty threads array leaves page unchanged and falls through to the
        // end-of-list handling below.
        ForumThread[] threads = Model.gson().fromJson(json, ForumThread[].class);
        if (threads != null && threads.length > 0) {
            threadListView.setVisibility(View.VISIBLE);
            if (page == 1) {
                // Page 1 replaces everything. The banner and topic header is set only when both
                // arrays are non-empty, so if either is empty the page shows threads without a
                // header.
                forumAllAdapter.reset();
                String banner = resp.getResultString("banners");
                String forum = resp.getResultString("topics");
                ForumBanner[] banners = Model.gson().fromJson(banner, ForumBanner[].class);
                Forum[] forums = Model.gson().fromJson(forum, Forum[].class);
                if (banners != null && banners.length > 0 && forums != null && forums.length > 0) {
                    forumAllAdapter.setList(banners);
                    forumAllAdapter.setList(forums);
                }
                // Marks the feed as read and tells other screens, but only after a page-1 load
                // that returned threads.
                onRefreshComplete();
            }
            forumAllAdapter.addThreads(threads);
            threadListView.enableLoadMore();
            if (listFooterView != null) {
                listFooterView.setVisibility(View.GONE);
            }

            // Incremented after rendering, so page always names the next page to fetch.
            page++;
        }
        int pageCount = resp.getResultInt("pageCount");
        // Ends paging when a page comes back empty or the next page is past pageCount. For
        // example, with pageCount 3, rendering page 3 sets page to 4, and 4 > 3 disables load-more
        // and shows the no-more footer.
        if (threads == null || threads.length == 0 || page > pageCount) {
            threadListView.disableLoadMore();
            if (listFooterView == null) {
                // The footer is inflated and added once, then only shown or hidden on later pages.
                listFooterView = LayoutInflater.from(this).inflate(R.layout.view_no_more, null);
                threadListView.addFooterView(listFooterView);
            } else {
                listFooterView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void onRefreshComplete() {
        Preference.setForumFeedUnread(false);
        EventBus.getDefault().post(new ForumFeedStateChanged());
    }

    protected void onFetchComplete() {
        // Keeps the spinner visible for at least 800 ms from the request start. For example, a
        // request that took 300 ms waits 500 ms more, and one that took 900 ms waits 0.
        long interval = System.currentTimeMillis() - currentSessionId;
        long delayed = 800 - interval;
        if (delayed < 0) {
            delayed = 0;
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        final long sessionId = currentSessionId;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ForumUI.this.onLoadComplete();
                // The pull-to-refresh header is closed only if no newer request started during the
                // delay, so it is not stopped while a later refresh is still running.
                // onLoadComplete runs either way.
                if (pullToRefreshListView != null && currentSessionId == sessionId) {
                    pullToRefreshListView.onRefreshComplete();
                }
                Log.d(TAG, "==oo==" + "currentSessionId: " + currentSessionId + ", sessionId:" + sessionId + pullToRefreshListView);
            }
        }, delayed);
        loading = false;
    }

    /**
     * Here the delay is the time left of 800 ms, clamped at 0. Called from the 800 ms timer, a
     * fast request gives about 0, and a 1200 ms request ends load-more at once.
     */
    public void onLoadComplete() {
        long interval = System.currentTimeMillis() - currentSessionId;
        long delayed = 800 - interval;
        if (delayed < 0) {
            delayed = 0;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                threadListView.onLoadMoreComplete();
            }
        }, delayed);
        // The static flag caches the stored preference across instances, so the guide is shown at
        // most once per install. It is marked as shown before it is displayed.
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
            // The overlay is inflated and added to the root once, filling it completely. Later
            // calls reuse the same view.
            if (showGuide == null) {
                showGuide = LayoutInflater.from(this).inflate(R.layout.view_refresh_guide, null);
                rootView.addView(showGuide, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            showGuide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showGuide.setVisibility(View.GONE);
                    // Returning false lets the touch that hides the guide also reach the views
                    // underneath.
                    return false;
                }
            });
        }

    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
    }

    @Override
    public void onLoadMore() {
        fetchThreadList();
    }

    protected void setStatusText(String text) {
        // With an empty list, the status layout fills the screen and a tap on it retries the
        // fetch. Once threads are shown, errors appear only as a toast so the list stays visible.
        if (forumAllAdapter.getCount() == 0) {
            if (statusLayout == null) {
                statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
            }
            if (statusTextView == null) {
                statusTextView = (TextView) findViewById(R.id.status_text);
            }
            statusLayout.setVisibility(View.VISIBLE);
            statusTextView.setText(text);
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusLayout.setVisibility(View.GONE);
                    fetchThreadList();
                }
            });
        }
        else{
            Toast.makeText(ForumUI.this, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int num = Preference.getForumNotificationNum();
        showNotificaionNum(num);
        // Registration here and unregistration in onPause must stay paired, or EventBus would keep
        // a reference to a paused or destroyed activity.
        EventBus.getDefault().register(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (toTop != null && toTop.getContext() == this) {
            toTop = null;
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebUI.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openForum(Context context, Forum forum) {
        Intent intent = new Intent(context, ForumTopicUI.class);
        intent.putExtra("forum", forum);
        context.startActivity(intent);

    }

    public static void openThread(Context context, int id) {
        Intent intent = new Intent(context, ForumThreadUI.class);
        intent.putExtra("id", id);
        context.startActivity(intent);

    }

    public void onEvent(final NewForumNotification event) {
        // Under this EventBus version's naming, onEvent runs on the thread that posted the event,
        // so the badge update is moved onto the main looper.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showNotificaionNum(event.num);
            }
        });
    }

    private void showNotificaionNum(int num) {
        // A count of zero or below hides the badge. The main tab badge is updated in both cases.
        if (num > 0) {
            notificationText.setVisibility(View.VISIBLE);
            notificationText.setText(String.valueOf(num));
        } else {
            notificationText.setVisibility(View.GONE);
        }
        MainTabUI.showForumUnreadText(num);
    }

    public static void openNotificationUI(Context context) {
        Intent intent = new Intent(context, ForumNotificationUI.class);
        context.startActivity(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }
}
