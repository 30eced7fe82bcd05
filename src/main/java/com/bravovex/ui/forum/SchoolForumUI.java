/*
 * Shows one school forum's thread list, with pull-to-refresh and load-more paging. When the
 * fragment is shown with an empty adapter, it reads a cached JSON array of threads stored in
 * ACache under the forum id. If that yields nothing it fetches from the network; otherwise it
 * refreshes only when the unread-feed preference is set. fetchThreadList is guarded by the shared
 * loading flag, and renderResponse appends each non-empty page and advances page. For page 1 it
 * first resets the adapter and rewrites the cache. The page counter, the loading flag and the
 * footer view are state shared by refresh, load-more and rendering.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravovex.R;
import com.bravovex.base.ACache;
import com.bravovex.base.Preference;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;

public class SchoolForumUI extends ThreadListUI {
    public static final String KEY_FOR_SCHOOLLIST_IN_STATE = "school-list";
    /**
     * Used both as the forum argument of every API request made here and as the ACache key for the
     * cached first page.
     */
    private String forumId = "9999";
    /**
     * Stays true until one non-empty page has rendered, so an empty response shows the empty-list
     * status only before any threads were ever shown.
     */
    private boolean firstLoad = true;
    private ImageView publishButton;
    /**
     * Set at the start of each fetch so onComplete can keep the refresh indicator up for at least
     * 800 ms.
     */
    private long loadStartTime;

    /**
     * The context stored here is used until the fragment is attached; onCreateView then replaces
     * it with the activity.
     */
    public static SchoolForumUI getInstance(Context context) {
        SchoolForumUI fileViewFragment = new SchoolForumUI();
        fileViewFragment.context = context;
        return fileViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isAdded()) {
            context = getActivity();
        }
        contentView = (ViewGroup) inflater
                .inflate(getContentViewResId(), container, false);
        rootView = (RelativeLayout) contentView.findViewById(R.id.root);
        loadingView = contentView.findViewById(R.id.loading_view);
        //软键盘弹出时平移窗口
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        pullToRefreshListView = (PullToRefreshLoadMoreListView) contentView.findViewById(R.id.thread_list);
        threadListView = pullToRefreshListView.getRefreshableView();
        threadListView.setCacheColorHint(0);
        threadListView.enableLoadMore();
        threadListAdapter = new ThreadListAdapter(context);
        threadListView.setAdapter(threadListAdapter);
        threadListView.setOnItemClickListener(this);
        threadListView.setOnLoadMoreListener(SchoolForumUI.this); // for load more

        threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                View c = threadListView.getChildAt(0);
                //滑动位置记录
                int scrolly = -c.getTop() + threadListView.getFirstVisiblePosition() * c.getHeight();
                if (ForumUI.toTop != null) {
                    if (threadListView != null) {
                        // At 2500 or more it calls scrollToTop, and at 1000 or less it hides the
                        // shared top button. Between those values the button is left as it is.
                        if (scrolly >= 2500) {
                            scrollToTop(threadListView);
                        } else if (scrolly <= 1000) {
                            ForumUI.toTop.setVisibility(View.GONE);
                        }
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
                    public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {

                        // Clearing loading lets this fetch run even while another is in flight.
                        // Resetting page to 1 makes renderResponse reset the adapter and rewrite
                        // the cache.
                        threadListView.disableLoadMore();
                        loading = false;
                        page = 1;
                        fetchThreadList(forumId);
                        Log.d(TAG, "==oo==start refresh, " + pullToRefreshListView);
                    }
                });

        // Page 1 is requested on every view creation. A saved list below fills the adapter
        // meanwhile, and the page-1 response then replaces it.
        page = 1;
        fetchThreadList(forumId);

        if (savedInstanceState != null) {
            ArrayList<ForumThread> cachedList = savedInstanceState.getParcelableArrayList(SchoolForumUI.KEY_FOR_SCHOOLLIST_IN_STATE);
            if (cachedList != null && cachedList.size() > 0) {
                // 读取缓存
                threadListAdapter.setForumThreadList(cachedList);
                threadListAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }

        }
        publishButton =(ImageView) contentView.findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThreadListUI.openPublish(getActivity());
            }
        });
        return contentView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the views and adapter makes a late network callback harmless, because
        // renderResponse returns early when the list view or adapter is null.
        loading = false;
        currentSessionId = 0;
        threadListAdapter = null;
        contentView = null;
        rootView = null;
        pullToRefreshListView = null;
        loadingView = null;
        newStatusLayout = null;
        loadingText = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the user can see re-renders or refreshes on resume. The page is tracked
        // with Umeng analytics between onResume and onPause.
        if (getUserVisibleHint()) {
            onSwitchThreadTo(forumId);
        }
        MobclickAgent.onPageStart("SchoolForum"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SchoolForum"); // 统计页面
    }

    /** ThreadListUI.onResume switches to this list: its own forum and cache. */
    @Override
    public void onSwitchTo() {
        onSwitchThreadTo(forumId);
    }

    /**
     * 在ForumUI界面切换
     */
    public void onSwitchThreadTo(String threadId) {
        // With no rows yet it tries the cache first, which itself falls back to the network. With
        // rows already shown it refreshes only when there is unread feed.
        if (threadListAdapter == null || threadListAdapter.getCount() == 0) {
            tryRenderThreadFromCache(threadId);
        } else {
            refreshIfNeeded();
        }
    }

    @Override
    public void refreshIfNeeded() {
        // 有未读新帖时刷新
        if (Preference.getForumFeedUnread()) {
            refreshListView();
        }
    }

    public void refreshListView() {
        // An empty list shows the full loading view and fetches directly. Otherwise it starts the
        // pull-to-refresh animation, which leads to the refresh listener's page-1 fetch, unless a
        // load is already running.
        if (threadListAdapter != null
                && threadListAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            fetchThreadList(forumId);
        } else if (!loading && pullToRefreshListView != null) {
            pullToRefreshListView.setRefreshing();
        }
    }

    /**
     * 离开当前页面时结束刷新
     */
    public void onSwitchThreadOff() {
        if (pullToRefreshListView != null) {
            // Stops a refresh indicator that is still spinning when the user leaves this list.
            pullToRefreshListView.onRefreshComplete();
        }
    }

    /**
     * 尝试从本地缓存读取数据
     */
    protected void tryRenderThreadFromCache(final String threadId) {
        AsyncTask<String, Integer, ForumThread[]> task = new AsyncTask<String, Integer, ForumThread[]>() {
            @Override
            protected ForumThread[] doInBackground(String... params) {
                ForumThread[] threads = null;
                // A missing key, unreadable JSON or any other exception leaves threads null, which
                // the post step treats as a cache miss.
                try {
                    String key = params[0];
                    ACache cache = ACache.get(context);
                    String json = cache.getAsString(key);
                    threads = Model.gson().fromJson(json, ForumThread[].class);
                } catch (Exception e) {
                    // Ignore
                }
                return threads;
            }

            @Override
            protected void onPostExecute(ForumThread[] result) {
                if (result != null) {
                    ArrayList<ForumThread> list = new ArrayList<ForumThread>(Arrays.asList(result));

                    if (threadListAdapter != null && result != null && result.length > 0) {
                        // 用缓存数据填充列表
                        threadListAdapter.setForumThreadList(list);
                        threadListAdapter.notifyDataSetChanged();
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }
                // Runs on the main thread after the read. If the adapter is still empty it fetches
                // from the network; otherwise it may refresh.
                if (threadListAdapter == null || threadListAdapter.getCount() <= 0) {
                    fetchThreadList(threadId);
                } else {
                    refreshIfNeeded();
                }
            }
        };
        task.execute(threadId);
    }

    @Override
    protected void saveThreadListCache(final String threadId, final ForumThread[] threads) {
        // 缓存列表数据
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


    /**
     * 获取帖子列表
     */
    @Override
    public void fetchThreadList(final String id) {
        // A second fetch while one is in flight is dropped, not queued. The flag is cleared in
        // onComplete.
        if (loading) {
            return;
        }
        loading = true;

        loadStartTime = System.currentTimeMillis();
        Api api = Api.get();
        // The id argument is not used: the base class's status-text retry passes its own forum id.
        api.getThreadList(forumId, page, new ApiHandler() {

            @Override
            public void onSuccess(ApiResponse resp) {
                renderResponse(resp, forumId);
            }

            @Override
            public void onError(ApiResponse resp) {
                setStatusText(resp.getErrorMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                setStatusText(R.string.server_error);
            }

            @Override
            public void onNetworkFailre() {
                setStatusText(R.string.network_error);
            }

            @Override
            public void onComplete() {
                long interval = System.currentTimeMillis() - loadStartTime;
                // Pads the load to 800 ms: a 300 ms request delays the completion by 500 ms, and
                // one over 800 ms is not delayed at all.
                long delayed = 800 - interval;
                if (delayed < 0) {
                    delayed = 0;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pullToRefreshListView != null) {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        onLoadComplete();
                    }
                }, delayed);
                // The flag is cleared right away, before the delayed runnable, so a new fetch may
                // start during the padding delay.
                loading = false;
            }
        });

    }


    @Override
    protected void renderResponse(ApiResponse resp, String threadId) {
        // Guards against responses that arrive after onDestroyView has nulled the list.
        if (threadListView == null || threadListAdapter == null) {
            return;
        }
        String json = resp.getResultString("threads");
        ForumThread[] threads = Model.gson().fromJson(json, ForumThread[].class);

        if (threads != null && threads.length > 0) {
            threadListView.setVisibility(View.VISIBLE);
            // Only the first page replaces the adapter contents, updates the cache and reads the
            // page notification. Later pages are only appended.
            if (page == 1) {
                threadListAdapter.reset();
                saveThreadListCache(threadId,threads);
                pageNotification = resp.getResultString("pageNotification");
                onRefreshComplete();
            }
            threadListAdapter.addThreads(threads);
            threadListView.enableLoadMore();
            if (listFooterView != null) {
                listFooterView.setVisibility(View.GONE);
            }
            // Page advances only after a non-empty page, so an empty or failed response leaves the
            // same page to be requested again.
            page++;
            firstLoad = false;
        } else if (firstLoad) {
            // With rows already shown, an empty response leaves them in place. Only before the
            // first successful load is the list hidden and the empty message shown.
            threadListView.setVisibility(View.GONE);
            if (threadListView != null) {
                setStatusText(R.string.thread_list_empty);
            }
        }

        int pageCount = resp.getResultInt("pageCount");
        // With pageCount 3, rendering page 3 moves page to 4, which is greater than 3, so
        // load-more stops and the no-more footer appears. The footer is inflated once and
        // afterwards only shown or hidden.
        if (threads == null || threads.length == 0 || page > pageCount) {
            // no more!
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

    /**
     * 滚动到列表尾部的时候执行
     */
    @Override
    public void onLoadMore() {
        // Requests whatever page the last render left in page, through the same loading guard as
        // every other fetch.
        fetchThreadList(forumId);
    }

}
