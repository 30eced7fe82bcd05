/*
 * Shows a pull-to-refresh, load-more list of forum threads, fetched page by page, with a cached
 * JSON copy that fills the list before the network answers. onCreateView wires the list, adapter,
 * scroll, refresh and publish listeners, then starts a page-1 fetch. onResume and onSwitchTo
 * either render from cache, when the adapter is empty, or refresh when the feed is marked unread.
 * fetchThreadList allows one request at a time through the shared loading flag. renderResponse
 * resets and caches on page 1, appends threads, advances page, and turns load-more off with a
 * footer once no pages remain.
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

public class HotForumUI extends ThreadListUI {
    /**
     * Forum id passed to every fetch call here and used as the cache key when the list is read
     * back from cache.
     */
    private String forumId = "9997";

    /**
     * Set when a request starts; onComplete uses it to keep the refresh indicator up for at least
     * 800 ms in total.
     */
    private long loadStartTime;
    /**
     * True until a response brings threads; while it is true, an empty response hides the list and
     * shows the empty-list status.
     */
    private boolean firstLoad;
    private ImageView publishButton;

    /**
     * Bundle key from which onCreateView reads a saved thread list.
     */
    public static final String KEY_FOR_HOTLIST_IN_STATE = "hot-list";

    public HotForumUI() {
    }

    /**
     * Sets a context before the fragment is attached; onCreateView replaces it with the activity
     * once isAdded is true.
     */
    public static HotForumUI getInstance(Context context) {
        HotForumUI hotForumUI = new HotForumUI();
        hotForumUI.context = context;
        return hotForumUI;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        if (isAdded()) {
            context = getActivity();
        }

        contentView = (ViewGroup) inflater.inflate(getContentViewResId(), container, false);
        rootView = (RelativeLayout) contentView.findViewById(R.id.root);
        loadingView = contentView.findViewById(R.id.loading_view);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        pullToRefreshListView = (PullToRefreshLoadMoreListView) contentView
                .findViewById(R.id.thread_list);
        threadListView = pullToRefreshListView.getRefreshableView();
        threadListView.setCacheColorHint(0);// disable color hint
        // Load-more starts enabled; onRefresh turns it off, and renderResponse turns it back on
        // whenever a page brings threads.
        threadListView.enableLoadMore();
        threadListAdapter = new ThreadListAdapter(context);
        threadListView.setAdapter(threadListAdapter);
        threadListView.setOnItemClickListener(this);
        threadListView.setOnLoadMoreListener(this);
        threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                View c = threadListView.getChildAt(0);
                // Estimates the pixel offset as the rows above the first visible one times the
                // first child's height, plus how far that child is scrolled off. Example: position
                // 10, height 200, top -50 gives 50 + 2000 = 2050. The estimate assumes equal row
                // heights.
                int scrolly = -c.getTop() + threadListView.getFirstVisiblePosition()*c.getHeight();
                if(ForumUI.toTop!=null&&threadListView!=null){
                    // At 2500 or more, scrollToTop handles the button; at 1000 or less the button
                    // is hidden; in between, such as 2050, it is left as it is.
                    if(scrolly>=2500){
                        scrollToTop(threadListView);
                    }else if(scrolly<=1000){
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
                    public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                        // Load-more is disabled so a bottom fetch can't start mid-refresh, and
                        // loading is cleared so this fetch isn't skipped. Page goes back to 1 so
                        // renderResponse resets the adapter and re-caches.
                        threadListView.disableLoadMore();
                        loading = false;
                        HotForumUI.this.page = 1;
                        HotForumUI.this.fetchThreadList(forumId);
                        Log.d(ThreadListUI.TAG, "==oo==start refresh, " + pullToRefreshListView);
                    }
                });
        // The fetch is asynchronous, so rows restored from saved state below show first; the
        // page-1 response then resets and replaces them.
        page = 1;
        firstLoad = true;
        HotForumUI.this.fetchThreadList(forumId);
        // restore cached data
        if (savedInstanceState != null) {
            ArrayList<ForumThread> list = savedInstanceState
                    .getParcelableArrayList(KEY_FOR_HOTLIST_IN_STATE);
            // Only a non-empty saved list replaces the adapter content and hides the loading view.
            if (list != null && list.size() > 0) {
                threadListAdapter.setForumThreadList(list);
                threadListAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        }

        publishButton=(ImageView) contentView.findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPublish(getActivity());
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

        // Clears the shared loading flag so a recreated view can fetch at once. Callbacks that
        // arrive after this find the views nulled and skip them: renderResponse and the cache task
        // check the adapter, and onComplete checks pullToRefreshListView.
        loading = false;
        currentSessionId = 0;

        // release views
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

        // refresh list for first load
        if (getUserVisibleHint()) {
            onSwitchThreadTo(forumId);
        }
        MobclickAgent.onPageStart("HotForum");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HotForum");
    }

    /** ThreadListUI.onResume switches to this list: its own forum and cache. */
    @Override
    public void onSwitchTo() {
        onSwitchThreadTo(forumId);
    }

    /**
     * Called when this list is switched to.
     * 
     * @param threadId
     * 
     */
    public void onSwitchThreadTo(String threadId) {
        // With no adapter or no rows, the cache path runs, and it falls back to a server fetch
        // itself; with rows, the list refreshes only when the feed is unread.
        if (threadListAdapter == null || threadListAdapter.getCount() == 0) {
            tryRenderThreadFromCache(threadId);
        } else {
            refreshIfNeeded();
        }
    }

    /** refresh list only if the forum feed has any unread data */
    @Override
    public void refreshIfNeeded() {
        if (Preference.getForumFeedUnread()) {
            refreshListView();
        }
    }

    /** request refresh at once */
    public void refreshListView() {
        // With an empty adapter, the loading view is shown and the fetch goes out directly.
        // Otherwise the pull-to-refresh indicator is shown, unless a fetch is already running. A
        // null adapter goes to the second branch.
        if (threadListAdapter != null && threadListAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            fetchThreadList(forumId);
        } else if (!loading && pullToRefreshListView != null) {
            pullToRefreshListView.setRefreshing();
        }
    }

    public void onSwitchThreadOff() {
        // Stops any refresh indicator when this list is switched away from.
        if (pullToRefreshListView != null) {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    protected void tryRenderThreadFromCache(final String threadId) {
        // Reads and parses the cache on a background thread; any exception leaves the result null.
        AsyncTask<String, Integer, ForumThread[]> asyncTask = new AsyncTask<String, Integer, ForumThread[]>() {
            @Override
            protected ForumThread[] doInBackground(String... data) {
                ForumThread[] threadArray = null;
                try {
                    String key = data[0];
                    ACache mCache = ACache.get(context);
                    String value = mCache.getAsString(key);
                    threadArray = Model.gson().fromJson(value, ForumThread[].class);
                } catch (Exception e) {
                    // no usable cache, fall through with null
                }
                return threadArray;
            }

            @Override
            protected void onPostExecute(ForumThread[] result) {
                if (result != null) {
                    ArrayList<ForumThread> list = new ArrayList<ForumThread>(
                            Arrays.asList(result));
                    // Cached rows are applied only while the view still exists and the array is
                    // non-empty.
                    if (threadListAdapter != null
                            && result != null && result.length > 0) {
                        threadListAdapter.setForumThreadList(list);
                        threadListAdapter.notifyDataSetChanged();
                        if(loadingView!=null){
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }
                // nothing cached, load from server
                if (threadListAdapter == null || threadListAdapter.getCount() <= 0) {
                    fetchThreadList(threadId);
                } else {
                    refreshIfNeeded();
                }
            }
        };
        asyncTask.execute(threadId);
    }

    @Override
    protected void saveThreadListCache(final String threadId, final ForumThread[] items) {
            // The one-element array lets the anonymous task keep the cache instance. The threads
            // are serialized to JSON off the main thread and stored under threadId; renderResponse
            // calls this for page 1 only.
            final ACache[] cache=new ACache[1];
            AsyncTask<ForumThread[], Integer, Void> task = new AsyncTask<ForumThread[], Integer, Void>() {
                @Override
                protected Void doInBackground(ForumThread[]... params) {
                    ForumThread[] threads = params[0];
                    cache[0] = ACache.get(context);
                    String value = Model.gson().toJson(threads, ForumThread[].class);
                    cache[0].put(threadId, value);
                    return null;
                }
            };
            task.execute(items);
    }

    @Override
    public void fetchThreadList(String id) {
        // While a request is in flight, calls return without doing anything, so a load-more during
        // a fetch is dropped.
        if (!loading) {
            loading = true;
            loadStartTime = System.currentTimeMillis();
            // A response is rendered only if page is unchanged since it was sent. Example: a
            // page-3 request is out, a pull-to-refresh sets page to 1, and the late page-3 answer
            // is ignored.
            final int requestPage = page;
            Api api = Api.get();
            api.getThreadList("9997", page,
                    new ApiHandler() {
                        @Override
                        public void onSuccess(ApiResponse resp) {
                            if (requestPage == page) {
                                renderResponse(resp, "9997");
                            }
                        }

                        @Override
                        public void onError(ApiResponse resp) {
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
                        }

                        @Override
                        public void onComplete() {
                            // keep the refresh indicator visible for at least 800ms
                            long delay = System.currentTimeMillis() - loadStartTime;
                            // Example: a request that took 300 ms waits 500 ms more; one that took
                            // 1200 ms waits 0.
                            delay = 800 - delay < 0 ? 0 : 800 - delay;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (pullToRefreshListView != null) {
                                        pullToRefreshListView.onRefreshComplete();
                                    }
                                    onLoadComplete();
                                }
                            }, delay);
                            // Loading is cleared at once, before the delayed runnable, so a new
                            // fetch may start while the indicator is still showing.
                            loading = false;
                        }
                    });
        }
    }

    @Override
    protected void renderResponse(ApiResponse resp, String threadId) {
        // Drops responses that arrive after onDestroyView released the views.
        if (threadListView == null || threadListAdapter == null) {
            return;
        }

        String threadListString = resp.getResultString("threads");
        ForumThread[] threads = Model.gson().fromJson(threadListString,
                ForumThread[].class);
        if (threads != null && threads.length > 0) {
            threadListView.setVisibility(View.VISIBLE);
            // Page 1 replaces the rows instead of appending: the adapter resets, the threads are
            // cached, and pageNotification is stored before the rows are added.
            if (page == 1) {
                threadListAdapter.reset();
                // put to cache
                saveThreadListCache(threadId, threads);
                pageNotification = resp.getResultString("pageNotification");
                onRefreshComplete();
            }
            threadListAdapter.addThreads(threads);
            threadListView.enableLoadMore();
            if (listFooterView != null) {
                listFooterView.setVisibility(View.GONE);
            }
            // Page advances only when a response has threads, so an empty response leaves it
            // unchanged and load-more stops below.
            page++;
            firstLoad = false;
        } else {
            // Only an empty first result shows the empty-list status; later empty pages keep the
            // rows already shown.
            if (firstLoad) {
                // no data case
                threadListView.setVisibility(View.GONE);
                if (threadListView != null) {
                    setStatusText(R.string.thread_list_empty);
                }
            }
        }
        // check no more
        int pageCount = resp.getResultInt("pageCount");
        // Load-more stops when a response is empty or page has passed pageCount.
        if (threads == null || threads.length == 0 || page > pageCount) {
            // Example: with pageCount 3, rendering page 3 moves page to 4, which is more than 3,
            // so load-more stops. The footer is inflated once, then shown here again or hidden
            // when more threads arrive.
            threadListView.disableLoadMore();
            if (listFooterView == null) {
                listFooterView = LayoutInflater.from(context).inflate(R.layout.view_no_more, null);
                threadListView.addFooterView(listFooterView);
            } else {
                listFooterView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Requests the next page using the current page counter; it is skipped while another fetch
        // is in flight.
        fetchThreadList(forumId);
    }

}
