/*
 * Shows a paged, pull-to-refresh list of confession threads, with a search box that swaps in a
 * second list of search results. fetchThreadList asks for one page at a time and renderResponse
 * appends it and moves page forward. A static session id, stamped on each request, lets only the
 * newest request render its data and close the loading indicators. Search runs in parallel through
 * searchConfession, searchPage and the searchingName guard, and onLoadMore sends load-more to
 * whichever list the current search text selects. A phone-binding header, a first-run refresh
 * guide and a fading page notice are layered over the list.
 */
package com.bravovex.ui.forum.confession;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumUI;
import com.bravovex.ui.forum.ThreadListAdapter;
import com.bravovex.ui.forum.ThreadListUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 表白墙UI
 */
public class ConfessionListUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener{
    public static final String TAG = ThreadListUI.class.getSimpleName();
    /**
     * Bundle key under which onCreate looks for a previously saved thread list to show before the
     * network answers.
     */
    public static final String KEY_FOR_THRELIST_IN_STATE = "confession-list";
    public static final int REQ_CODE_PUBLISH = 1;
    public static final int REQ_BIND_PHONE = 2333;//绑定手机的请求码

    public PullToRefreshLoadMoreListView pullToRefreshListView;
    /**
     * Static, so every instance writes the same field; onDestroy clears it only while it still
     * holds this activity's view.
     */
    public static TextView toTop;
    public LoadMoreListView threadListView;//的listView
    public static TextView title;
    public LinearLayout titleBackBtn;
    /**
     * Set when fetchThreadList starts a request and cleared in onFetchComplete, so a second fetch
     * cannot start while one is in flight.
     */
    protected boolean loading;
    /**
     * Number of the next page to request. Page 1 means a fresh load: renderResponse then clears
     * the adapter before adding.
     */
    public int page = 1;//当前页
    /**
     * Stays true until the first non-empty page renders. While it is true, an empty answer hides
     * the list and shows the empty-list status text.
     */
    private boolean firstLoad = true;
    public View listFooterView;//没有更多的提示
    protected View loadingView;
    private SearchConfessionListAdapter searchConfessionListAdapter;
    public TextView loadingText;
    /**
     * Start time in milliseconds of the newest fetch. Callbacks compare their captured copy with
     * it to drop stale answers, and the 800 ms minimum display time counts from it.
     */
    public static long currentSessionId;//更新的时候标示...
    public  ThreadListAdapter threadListAdapter;
    public RelativeLayout rootView;
    public boolean isWifi;
    private TextView statusTextView;
    private RelativeLayout statusLayout;
    public View newStatusLayout;
    public long time;
    public int times;
    public TextView publishText;//发表动态
    public BroadcastReceiver connectionReceiver;
    public Bundle bundle;
    public View showGuide;//第一次显示刷新的动画
    /**
     * In-memory copy of the guide preference, so once it is true onLoadComplete stops reading the
     * preference.
     */
    public static boolean firstShowGuideShown;
    private String name;//联系人姓名
    private String number;//联系人号码
    private Cursor c;//得到contactId
    private Cursor phone;//得到phone
    /**
     * Receives the contacts list serialized by getContact.
     */
    private String json;
    /**
     * Taken from a page-1 response and shown once by onLoadComplete, which then sets it back to
     * null.
     */
    public String pageNotification;//页面的通知
    private EditText searchText;
    private String id ;
    private ContentResolver contentResolver;
    private Uri uri = ContactsContract.Contacts.CONTENT_URI;//得到content中的uri
    private LoadMoreListView searchListView;//搜索
    private ImageView searchIcon;
    private ImageView closeImg;
    private ProgressBar searchProgressBar;
    private String searchingName;
    /**
     * Search request in flight. It is cancelled when a different query starts or the activity is
     * destroyed, and set to null in the request's onComplete.
     */
    private RequestHandle searchingHandle;
    /**
     * Next search page to request; reset to 1 whenever the query text changes or search mode is
     * left.
     */
    private int searchPage = 1;//搜索结果当前页
    public View searchStatusView;//搜索没有更多提示
    /**
     * Counts ACTION_DOWN touches on the to-top button; it goes back to 0 after every second touch,
     * whatever the gap between the two.
     */
    private int onceClickTimes;//一定时间内点击次数
    private long firClick;//第一次点击的时间
    private long secClick;//第二次点击的时间
    /**
     * Returned by getCacheKey and used by saveThreadListCache as the key for the cached first
     * page.
     */
    private static final String CACHE_KEY = "confession-list";//表白的缓存名称
    /**
     * Created only for a logged-in user with no phone number; onActivityResult removes it after
     * binding succeeds.
     */
    private View bindPhoneView;

    protected int getContentViewResId() {
        return R.layout.activity_confession_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());
        rootView = (RelativeLayout) findViewById(R.id.root);
        toTop = (TextView) findViewById(R.id.click_to_top);
        title = (TextView) findViewById(R.id.title);
        titleBackBtn = (LinearLayout) findViewById(R.id.title_left_image_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        publishText = (TextView)findViewById(R.id.title_right_text);
        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfessionListUI.this, ConfessionUI.class);
                startActivity(intent);
            }
        });
		loadingView = findViewById(R.id.loading_view);

		// Pans the window instead of resizing it when the soft keyboard opens over the search box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.thread_list);
        // Headers, footers, the adapter and the listeners all go on this inner list, not on the
        // pull-to-refresh wrapper.
        threadListView = pullToRefreshListView.getRefreshableView();
        // A user without a phone number is offered to bind one (REQ_BIND_PHONE), to be found by it.
        User user = User.current();
        if (user != null && StringUtil.isEmpty(user.phoneNum)) {
            bindPhoneView = LayoutInflater.from(this).inflate(R.layout.view_forum_bind_phone_number, null);
            bindPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(ConfessionListUI.this, BindPhoneNumUI.class), REQ_BIND_PHONE);
                }
            });
            threadListView.addHeaderView(bindPhoneView);
        }
        // Zero makes the cache colour hint transparent, so the list is not painted over with a
        // solid colour while it scrolls.
        threadListView.setCacheColorHint(0);
        threadListView.enableLoadMore();
        threadListAdapter = new ThreadListAdapter(this);
        threadListView.setAdapter(threadListAdapter);
        threadListView.setOnItemClickListener(this);
        threadListView.setOnLoadMoreListener(this);
        threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Offset assumes equal row heights. With first visible position 10, rows 200 px
                // high and top at -50, scrolly is 50 + 2000 = 2050, which lies between 1000 and
                // 2500, so nothing changes.
                View c = threadListView.getChildAt(0);
                int scrolly = -c.getTop() + threadListView.getFirstVisiblePosition() * c.getHeight();
                if (ConfessionListUI.toTop != null && threadListView != null) {
                    if (scrolly >= 2500) {
                        scrollToTop(threadListView);
                    } else if (scrolly <= 1000) {
                        ForumUI.toTop.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {//下拉刷新
            @Override
            public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                // Load-more is turned off, loading is forced false and page is reset, so a pull
                // works even while a load-more is in flight. The new session id makes that older
                // request's callbacks do nothing.
                threadListView.disableLoadMore();
                loading = false;
                page = 1;//默认值
                fetchThreadList();
                Log.d(TAG, "==oo==start refresh, " + pullToRefreshListView);
            }
        });
        // The first fetch always runs, even when a saved list is about to be restored below.
        loadingView.setVisibility(View.VISIBLE);
        page = 1;
        fetchThreadList();
        // A saved list is shown at once and the loading view hidden; when page 1 arrives,
        // renderResponse resets the adapter and replaces it.
        if (savedInstanceState != null) {
            ArrayList<ForumThread> cachedList =savedInstanceState.getParcelableArrayList(KEY_FOR_THRELIST_IN_STATE);
            if (cachedList != null && cachedList.size() > 0) {
                threadListAdapter.setForumThreadList(cachedList);
                threadListAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        }
        searchText = (EditText) findViewById(R.id.search);
        // Attaches the text watcher that builds the search views on first input and starts
        // searches.
        showSearchBar();
        // Besides the to-top check, every scroll state change hides the keyboard, so scrolling
        // closes the search input.
        threadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        View c = threadListView.getChildAt(0);
                        int scrolly = -c.getTop() + threadListView.getFirstVisiblePosition() * c.getHeight();
                        if (ConfessionListUI.toTop != null && threadListView != null) {
                            if (scrolly >= 2500) {
                                scrollToTop(threadListView);
                            } else if (scrolly <= 1000) {
                                ConfessionListUI.toTop.setVisibility(View.GONE);
                                ConfessionListUI.title.setVisibility(View.VISIBLE);
                            }
                        }
                        // All three scroll states do the same thing: hide the keyboard opened by
                        // the search box.
                        switch(scrollState){
                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                hideKeyboard(searchText);
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                hideKeyboard(searchText);
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                hideKeyboard(searchText);
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result reporting successful binding removes the prompt; cancelling or failing
        // leaves the header in place.
        if (requestCode == REQ_BIND_PHONE && resultCode == BindPhoneNumUI.RESULT_BOUND_SUCCESS) {
            threadListView.removeHeaderView(bindPhoneView);
        }
    }

    public void onSwitchTo() {

        // An empty list is left to the running initial fetch; only a list that already has rows
        // may be refreshed.
        if (threadListAdapter != null && threadListAdapter.getCount() != 0) {
            refreshIfNeeded();
        }
    }

    public void onSwitchOff() {
        // Ends a refresh animation that may still be showing.
        if (pullToRefreshListView != null) {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen runs the same check, so an unread feed flag set elsewhere
        // triggers a refresh.
        onSwitchTo();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void refreshListView() {
        // With no rows, the full-screen loading view and a plain fetch are used. With rows and no
        // fetch running, the pull-to-refresh indicator is shown instead.
        if (threadListAdapter != null && threadListAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            fetchThreadList();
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

    @Override
    public void enableRightImageButton(int resId, View.OnClickListener listener) {
        // Does nothing when the layout has no right image button.
        ImageButton btn = (ImageButton) findViewById(R.id.title_right_image_btn);
        if (btn != null) {
            btn.setOnClickListener(listener);
            btn.setImageResource(resId);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示通告
     */
    public void showNewStatus(String text) {
        // The notice view is inflated and added to the root once, then reused and only re-shown
        // with new text.
        if (newStatusLayout == null) {
            newStatusLayout = LayoutInflater.from(this).inflate(R.layout.view_get_friend_onffession_count, null);
            rootView.addView(newStatusLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        newStatusLayout.setVisibility(View.VISIBLE);
        TextView newStatus = (TextView) newStatusLayout.findViewById(R.id.new_status);
        newStatus.setText(text);
    }

    /**
     * 检测当前的网络类型
     */
    public void checkWifi() {
        if (threadListAdapter != null) {
            // Reads only the Wi-Fi network's state and passes it to the adapter as a flag; other
            // network types count as not on Wi-Fi.
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!wifiNetInfo.isConnected()) {
                threadListAdapter.setInWifi(false);
            } else {
                threadListAdapter.setInWifi(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered only if something set it; this class never assigns it.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        searchText = null;
        searchingName = null;
        // An unfinished search is cancelled so its callbacks do not act on views being torn down.
        if (searchingHandle != null) {
            searchingHandle.cancel(true);
        }
        searchingHandle = null;
        searchConfessionListAdapter = null;
        closeImg = null;
        searchListView = null;
        searchProgressBar = null;
        // A newer instance may already have put its own views in the static fields; they are
        // cleared only when they still hold this activity's view.
        if (toTop == findViewById(R.id.click_to_top)) {
            toTop = null;
            title = null;
        }
        super.onDestroy();
    }

    public void refreshIfNeeded() {
        // Refreshes only while the feed is flagged unread; onRefreshComplete clears that flag
        // after a page-1 load.
        if (Preference.getConfessionFeedUnread()) {
            pullToRefreshListView.setRefreshing();
        }
    }

    public static String getTitle(Context ctxt, int position) {
        // The position is 0-based and the title number 1-based: position 0 is formatted with 1.
        return String.format(ctxt.getString(R.string.confession_name), position + 1);
    }

    protected String getCacheKey() {
        return CACHE_KEY;
    }

    /**
     * 取消搜索状态
     */
    protected void quitSearchMode() {
        // Clearing the text fires afterTextChanged with empty text, which hides the close icon and
        // gives the search list the main adapter again.
        searchText.setText("");
        hideKeyboard(searchText);
        searchPage = 1;
        searchListView.setVisibility(View.GONE);
        searchConfessionListAdapter.reset();
        // After leaving search mode, tapping the box opens the keyboard again.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(searchText);
            }
        });
    }

    protected void initSearch() {
        // searchListView doubles as the marker that search is set up, so every text change can
        // call this cheaply.
        if (searchListView == null) {
            searchConfessionListAdapter = new SearchConfessionListAdapter(this, this);
            searchListView = (LoadMoreListView) findViewById(R.id.search_list);
            searchListView.enableLoadMore();
            searchIcon = (ImageView) findViewById(R.id.icon_search);
            searchProgressBar = (ProgressBar) findViewById(R.id.search_loadng);
            closeImg = (ImageView) findViewById(R.id.close);
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   quitSearchMode();//取消搜索状态
                }
            });
            searchProgressBar = (ProgressBar) findViewById(R.id.search_loadng);
            searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Same offset estimate and thresholds as the main list, applied to the search
                    // results.
                    View c = searchListView.getChildAt(0);
                    int scrolly = -c.getTop() + searchListView.getFirstVisiblePosition() * c.getHeight();
                    if (ConfessionListUI.toTop != null && searchListView != null) {
                        if (scrolly >= 2500) {
                            scrollToTop(searchListView);
                        } else if (scrolly <= 1000) {
                            ConfessionListUI.toTop.setVisibility(View.GONE);
                            ConfessionListUI.title.setVisibility(View.VISIBLE);
                        }
                    }
                    switch(scrollState){
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            hideKeyboard(searchText);
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            hideKeyboard(searchText);
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            hideKeyboard(searchText);
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        // Reads from whichever adapter the search list has at the moment, which is
                        // the main adapter when the box is empty. A wrong cast or a bad position
                        // is caught and printed.
                        ForumThread thread = (ForumThread) searchListView.getAdapter()
                                .getItem(position);
                        if (thread != null) {
                            Intent intent = new Intent(ConfessionListUI.this, ForumThreadUI.class);
                            intent.putExtra("id", thread.id);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Shares onLoadMore with the main list; that method decides by the search text which
            // list to extend.
            searchListView.setOnLoadMoreListener(this);
        }
    }

    protected void showSearchBar() {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Builds the search views on the first change; later calls return at once.
                initSearch();
                if (searchText.getText().toString().trim().length() != 0) {
                    // Non-blank text restarts the search from page 1 on the search adapter.
                    searchListView.setAdapter(searchConfessionListAdapter);
                    searchPage = 1;
                    closeImg.setVisibility(View.VISIBLE);
                    searchConfession();
                } else {
                    closeImg.setVisibility(View.GONE);
                    // Blank text makes the search list show the main thread adapter.
                    searchListView.setAdapter(threadListAdapter);
                    searchListView.enableLoadMore();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing before each edit keeps results of the old query from mixing with those
                // of the new one.
                if(searchConfessionListAdapter != null) {
                    searchConfessionListAdapter.reset();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public void scrollToTop(final LoadMoreListView threadListView) {
        // Shows the to-top button in place of the title. Each call installs a new touch listener,
        // but the click counters live in fields and carry over.
        toTop.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        toTop.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches at 0 ms and 600 ms are 600 ms apart, under 1000, so the list jumps to
                // the top. At 1200 ms apart nothing happens, and the next touch starts a new pair.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onceClickTimes++;
                    if (onceClickTimes == 1) {
                        firClick = System.currentTimeMillis();
                    } else if (onceClickTimes == 2) {
                        secClick = System.currentTimeMillis();
                        System.out.println(firClick + "~~~~" +secClick);
                        if (secClick - firClick < 1000) {//双击事件
                            threadListAdapter.notifyDataSetChanged();
                            threadListView.setSelection(0);
                            ConfessionListUI.toTop.setVisibility(View.GONE);
                            ConfessionListUI.title.setVisibility(View.VISIBLE);
                        }
                        onceClickTimes = 0;
                        firClick = 0;
                        secClick = 0;
                    }
                }
                // Consumes every touch, so the button reacts only through this listener.
                return true;
            }
        });
    }

    protected void fetchThreadList() {
        // A call while loading is true does nothing; the running request's page, or the next
        // load-more, covers it.
        if (!loading) {
            loading = true;
            // Stamped before the request so the handler can capture it and later tell whether a
            // newer fetch replaced it.
            currentSessionId = System.currentTimeMillis();
            final long sessionId = currentSessionId;
            Api api = Api.get();
            // Asks for the current page; page moves forward only in renderResponse, after a
            // non-empty answer.
            api.getThreadList("2", page, new ApiHandler() {
                public void onSuccess(ApiResponse resp) {
                    // An answer from a replaced request is dropped, so a refresh cannot be mixed
                    // with an older page.
                    if (sessionId == currentSessionId) {
                        renderResponse(resp);
                    }
                }

                public void onError(ApiResponse resp) {
                    Log.e(TAG, "ThreadListUI fetchThreadList exception");
                    // Error messages are not filtered by session; setStatusText shows them
                    // full-screen or as a toast depending on whether the list has rows.
                    setStatusText(resp.getErrorMessage());
                }

                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e(TAG, responseBody == null ? "" : new String(responseBody));
                    setStatusText(R.string.server_error);
                }

                public void onNetworkFailre() {
                    setStatusText(R.string.network_error);
                }

                public void onComplete() {
                    // Only the newest request ends the loading state; a stale request leaves
                    // loading alone for the current one to clear.
                    if (sessionId == currentSessionId) {
                        onFetchComplete();
                    }
                }
            });
        }
    }

    protected void saveThreadListCache(final ForumThread[] threads) {
        final String key = getCacheKey();
        // Serializing to JSON and writing to the cache happen on a background thread, away from
        // the UI thread.
        AsyncTask<ForumThread[], Integer, Void> task = new AsyncTask<ForumThread[], Integer, Void>() {
            @Override
            protected Void doInBackground(ForumThread[]... params) {
                ForumThread[] threads = params[0];
                ACache cache = ACache.get(ConfessionListUI.this);
                String json = Model.gson().toJson(threads, ForumThread[].class);
                cache.put(key, json);
                return null;
            }
        };
        task.execute(threads);
    }

    protected void renderResponse(ApiResponse resp) {
        if (threadListView != null && threadListAdapter != null) {
            // The threads array is read from the response's threads field; a missing or empty
            // value makes both branches below skip adding.
            String json = resp.getResultString("threads");
            ForumThread[] threads = Model.gson().fromJson(json, ForumThread[].class);
            if (threads != null && threads.length > 0) {
                threadListView.setVisibility(View.VISIBLE);
                // A first page replaces the list, updates the cache and the notice, and marks the
                // feed read; later pages are only appended.
                if (page == 1) {
                    threadListAdapter.reset();
                    saveThreadListCache(threads);
                    pageNotification = resp.getResultString("pageNotification");
                    onRefreshComplete();
                }
                threadListAdapter.addThreads(threads);//增加返回的信息到列表
                threadListView.enableLoadMore();
                if (listFooterView != null) {
                    listFooterView.setVisibility(View.GONE);
                }
                page++;
                firstLoad = false;
            } else if (firstLoad) {
                threadListView.setVisibility(View.GONE);
                setStatusText(R.string.thread_list_empty);
            }
            int pageCount = resp.getResultInt("pageCount");
            // Page has already been advanced to the next page number here. With pageCount 3,
            // rendering page 3 moves page to 4 and turns load-more off.
            if (threads == null || threads.length == 0 || page > pageCount) {
                threadListView.disableLoadMore();
                // The no-more footer is inflated and added once, then only hidden or shown again.
                if (listFooterView == null) {
                    listFooterView = LayoutInflater.from(this).inflate(R.layout.view_no_more, null);
                    threadListView.addFooterView(listFooterView);
                } else {
                    listFooterView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void onRefreshComplete() {
        // Clears the unread flag and posts an event so other screens watching the feed state can
        // update.
        Preference.setConfessionFeedUnread(false);
        EventBus.getDefault().post(new ForumFeedStateChanged());
    }

    protected void onFetchComplete() {
        // Keeps indicators up at least 800 ms from the request's start: a 200 ms request waits 600
        // ms more, a 900 ms one waits 0.
        long interval = System.currentTimeMillis() - currentSessionId;
        long delayed = 800 - interval;
        if (delayed < 0)
            delayed = 0;
        final long sessionId = currentSessionId;
        // The session is checked again inside the delayed task, since a newer refresh may begin
        // during the wait and must keep its own indicator.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadComplete();//加载更多结束
                if (pullToRefreshListView != null && currentSessionId == sessionId) {
                    pullToRefreshListView.onRefreshComplete();
                }
                Log.d(TAG, "==oo==currentSessionId: " + currentSessionId + ", sessionId:" + sessionId
                        + pullToRefreshListView);
            }
        }, delayed);
        // Cleared at once, not after the delay, so a new fetch may start while the indicators
        // finish.
        loading = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void alphaAnimation() {
        // Fades the notice from full to no opacity over 1 s, starting 3 s after the call.
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setDuration(1000);
        animation1.setStartOffset(3000);
        newStatusLayout.startAnimation(animation1);
        // hidden once the fade has run (3 s, then 1 s), not before it starts
        newStatusLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                newStatusLayout.setVisibility(View.GONE);
            }
        }, 4000);
    }

    public void onLoadComplete() {//加载更多完成
        // The delay is the time left of 800 ms since the session started, never below zero. For
        // example, 300 ms elapsed gives 500, and 1000 ms elapsed gives 0.
        long delayed = 800 - (System.currentTimeMillis() - currentSessionId);
        if (delayed < 0)
            delayed = 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the load-more footer state after the same 800 ms minimum used by
                // onFetchComplete.
                threadListView.onLoadMoreComplete();
                // A pending notice is shown once and cleared, then faded out 500 ms later.
                if (StringUtil.isNotEmpty(pageNotification)) {
                    showNewStatus(pageNotification);
                    pageNotification = null;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {//show after 0.5 second..
                            alphaAnimation();
                        }
                    }, 500);
                }
            }
        }, delayed);
        // show guide
        if (!firstShowGuideShown) {// first time did not show, check preference
            // The preference is read only while the static flag is false; once the guide has been
            // shown, both stay true.
            firstShowGuideShown = Preference.getFirstTimeGuideShownForPullToRefresh();
            if (!firstShowGuideShown) {
                Preference.setFirstTimeGuideShownForPullToRefresh(true);
                firstShowGuideShown = true;
                showGuide();
            }
        }
    }

    public void showGuide() {//显示刷新的效果
        if (rootView != null) {
            if (showGuide == null) {
                // The guide covers the whole root view and is inflated only once.
                showGuide = LayoutInflater.from(this).inflate(R.layout.view_refresh_guide, null);
                rootView.addView(showGuide, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            showGuide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch hides the guide; returning false lets that touch go on to
                    // the views below.
                    showGuide.setVisibility(View.GONE);
                    return false;
                }
            });
        }
    }

    public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
        try {
            // When the bind-phone header is present, positions count it. Position 3 with one
            // header reads adapter item 2; the header itself, position 0, is ignored.
            int headerCount = ((ListView) listView).getHeaderViewsCount();
            if (position >= headerCount) {
                ForumThread thread = (ForumThread) threadListAdapter.getItem(position - headerCount);
                if (thread != null) {
                    // A thread that has buttons acts on its first button instead of opening the
                    // thread page.
                    if (thread.buttons != null && thread.buttons.size() > 0) {
                        ThreadListAdapter.respondToButton(this, thread.buttons.get(0));
                    } else {
                        Intent intent = new Intent(this, ForumThreadUI.class);
                        intent.putExtra("id", thread.id);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatusText(int textId) {
        setStatusText(getString(textId));
    }

    protected void setStatusText(String text) {
        // With no rows the message takes the status area, and tapping it hides the area and
        // fetches again; with rows it is only a short toast.
        if (threadListAdapter.getCount() == 0) {//如果下面列表已经有了...不显示...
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
        } else {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadMore() {
        // The trimmed length decides which list loads more, so text made only of spaces routes
        // here to fetchThreadList.
        if (searchText.getText().toString().trim().length() > 0) {
            searchConfession();
        } else {
            fetchThreadList();
        }
    }

    private void searchConfession() {
        Api api = Api.get();
        final String name = searchText.getText().toString().trim();//获得输入框的信息
        // The same query is not sent twice while it is in flight. onComplete clears searchingName,
        // so load-more for the same text can send the next page.
        if (!name.equals(searchingName)) {//避免重复调用
            searchProgressBar.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);
            if (searchingHandle != null) {//这之前有搜索...如果前面的信息与现在剩下的不一样，就取消前面的搜索
                searchingHandle.cancel(true);
            }
            searchingName = name;
            searchingHandle = api.searchBiaobai(name, searchPage, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    if (searchText != null && searchText.getText().toString().trim().equals(name)
                            && searchListView != null && searchConfessionListAdapter != null) {//搜索条件没有变的时候更新
                        String json = resp.getResultString("threads");
                        int pageCount = resp.getResultInt("pageCount");
                        ForumThread[] threads = Model.gson().fromJson(json, ForumThread[].class);
                        if (threads != null && threads.length > 0) {
                            searchListView.setVisibility(View.VISIBLE);
                            searchConfessionListAdapter.addThreads(threads);
                            searchListView.enableLoadMore();
                            // Advances only after a non-empty page, so an empty answer leaves
                            // searchPage on the page that came back empty.
                            searchPage = searchPage + 1;
                            if (searchStatusView != null) {
                                searchStatusView.setVisibility(View.GONE);
                            }
                        } else if (threads == null || threads.length == 0 || pageCount <= searchPage) {
                            searchListView.setVisibility(View.VISIBLE);
                            searchListView.disableLoadMore();
                            if (searchStatusView == null) {
                                searchStatusView = getLayoutInflater().inflate(R.layout.view_no_more, null);
                                searchListView.addFooterView(searchStatusView);
                            }
                            searchStatusView.setVisibility(View.VISIBLE);
                            TextView text = (TextView) searchStatusView.findViewById(R.id.no_more);
                            // On page 1 an empty answer means the query found nothing; on a later
                            // page it means the results are used up.
                            if (searchPage == 1) {
                                text.setText(R.string.biaobai_search_no_results);
                            } else {
                                text.setText(R.string.biaobai_search_no_more_results);
                            }
                        }
                    }
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(ConfessionListUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(ConfessionListUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(ConfessionListUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                    // Once the request ends, the spinner is swapped back for the search icon and
                    // the query guard is released.
                    if (searchListView != null && searchProgressBar != null) {
                        searchListView.onLoadMoreComplete();
                        searchingName = null;
                        searchingHandle = null;
                        searchProgressBar.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 获取所有联系人
     */
    private void getContact() {
        // Each inner list holds one contact: the display name first, then each of its phone
        // numbers.
        ArrayList<List<String>> tlist = new ArrayList<List<String>>();
        /**得到联系人ID**/
        contentResolver = getContentResolver();
        // Queries every contact with all columns and walks the rows one by one.
        c = contentResolver.query(uri, null, null, null, null);
        while (c.moveToNext()) {
            List<String> phoneNums = new ArrayList<String>();
            id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));//用于查找该联系人的电话，注意：联系人有可能有多个号码
            /**得到联系人信息**/
            name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // A second query per contact fetches its phone rows by contact id; a contact may have
            // none, one or many numbers.
            phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            phoneNums.add(name);
            while (phone.moveToNext()) {
                number = phone.getString
                        (phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                // Spaces are removed from each number before it is added after the name.
                number = number.replace(" ", "");
                phoneNums.add(number);
            }
            phone.close();
            tlist.add(phoneNums);
        }
        c.close();
        // The whole list is serialized to the json field and written to the log.
        json = Model.gson().toJson(tlist);
        Log.d(TAG, json);
    }

    /**
     * Runs getContact on a background thread; any exception is printed and the task returns null.
     */
    class PageTask extends AsyncTask<String, Integer, String> {//获取联系人
        @Override
        protected String doInBackground(String... params) {
            try {
                getContact();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
