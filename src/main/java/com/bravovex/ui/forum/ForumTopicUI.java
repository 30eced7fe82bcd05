/*
 * Shows a paged list of forum threads for the forum or id passed in the launching intent's extras,
 * with pull-to-refresh at the top and load-more at the bottom. onCreate wires the list and adapter
 * and starts the first fetch; refresh, load-more and the error bar all call fetchThreadList too.
 * The shared page counter and loading flag allow one request at a time and decide whether a result
 * replaces the list or extends it. After each request, the spinners close no sooner than 800 ms
 * after it started, and onLoadComplete may then show a fading page notification and a one-time
 * pull-to-refresh guide.
 */
package com.bravovex.ui.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.publish.PublishUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.apache.http.Header;

/**
 * Acts as its own list listener: an item click opens that thread, and reaching the bottom asks
 * fetchThreadList for the next page.
 */
public class ForumTopicUI extends CommonUI implements AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {
    
    public static final String TAG = ThreadListUI.class.getSimpleName();
    protected Context context;
    
    public PullToRefreshLoadMoreListView pullToRefreshListView;
    public LoadMoreListView threadListView;
    public ThreadListAdapter threadListAdapter;
    
    protected static final String CACHE_PREFIX = "thread-list-";
    /**
     * Request code passed when the publish screen is started for a result.
     */
    protected static final int REQ_CODE_PUBLISH = 1;
    
    public Forum forum;
    public String id;
    public User user;
    private ImageView publishButton;
    public TextView loadingText;
    /**
     * Next page to request. It starts at 1, goes back to 1 on refresh, and goes up by one after
     * each page that returns threads.
     */
    public int page = 1;
    /**
     * True from the start of a fetch until its onComplete; while set, new fetches and refreshes
     * return at once.
     */
    private boolean loading = false;
    /**
     * Stays true until some page returns threads; while true, an empty result hides the list and
     * shows the empty-list status.
     */
    private boolean firstLoad = true;
    public Bundle bundle;
    
    /**
     * Static start time of the latest fetch, used to keep the spinners open for at least 800 ms.
     */
    public static long loadStartTime;
    public int times;
    public long time;
    public boolean isWifi;
    public BroadcastReceiver connectionReceiver;
    /**
     * Read only from a page-1 response; onLoadComplete shows it once and then clears it.
     */
    public String pageNotification;
    /**
     * Footer made the first time paging ends, then only shown or hidden.
     */
    public View noMoreView;
    public RelativeLayout rootView;
    public View newStatusLayout;
    private RelativeLayout statusLayout;
    private TextView statusTextView;

    public Forum getForum() {
        return forum;
    }
    
    /**
     * Static, so within one process the stored preference is read only until it reports the guide
     * as shown.
     */
    public static boolean firstShowGuideShown;
    public View showGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(getContentViewResId());
        setTitle(R.string.thread);
        
        rootView = (RelativeLayout) this.findViewById(R.id.root);
        publishButton = (ImageView) findViewById(R.id.publish_btn);
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.thread_list);
        threadListView = pullToRefreshListView.getRefreshableView();
        threadListView.setCacheColorHint(0);
        threadListView.enableLoadMore();
        
        threadListAdapter = new ThreadListAdapter(this);
        threadListView.setAdapter(threadListAdapter);
        threadListView.setOnItemClickListener(this);
        
        // Without extras the activity finishes, and no fetch or refresh listener is set up.
        bundle = this.getIntent().getExtras();
        if (bundle == null) {
            this.finish();
        } else {
            // forum may be absent; fetchThreadList then falls back to the string id from the
            // extras.
            forum = (Forum) bundle.getParcelable("forum");
            id = bundle.getString("id");
            user = User.current();
            renderTitle();
            page = 1;
            fetchThreadList();
            threadListView.setOnLoadMoreListener(this);
            pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                    // Load-more is switched off during a refresh, and the page goes back to 1, so
                    // the result replaces the list instead of appending. A refresh while a load
                    // runs is skipped; that load's end closes the spinner.
                    if (loading) {
                        return;
                    }
                    threadListView.disableLoadMore();
                    page = 1;
                    fetchThreadList();
                }
            });
            
            // Read once at creation; the adapter keeps this Wi-Fi flag for its rows.
            checkWifi();
        }
    }
    
    public int getTitleBarResId() {
        return R.layout.titlebar;
    }
    
    protected int getContentViewResId() {
        return R.layout.activity_forum_thread_list;
    }
    
    public void renderTitle() {
        if (forum != null) {
            this.setTitle(forum.name);
        } else {
            this.setTitle(R.string.app_name);
        }
        
        // The publish button gets a listener only when the forum's type is at least 0 and the
        // current user's gender is 2, or when the forum's publish flag is 1. Otherwise it has no
        // listener, so tapping it does nothing.
        if ((forum != null && forum.type >= 0 && user != null && user.gender == 2) || (forum != null && forum.publish == 1) ) {
            publishButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ForumTopicUI.this, PublishUI.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("forum", forum);
                    intent.putExtras(bundle);
                    ForumTopicUI.this.startActivityForResult(intent, REQ_CODE_PUBLISH);
                }
            });
        }
    }
    
    public void showNewStatus(String status) {
        // The banner is inflated and added to the root only once, then reused for later
        // notifications.
        if (newStatusLayout == null) {
            newStatusLayout = getLayoutInflater().inflate(R.layout.view_get_friend_onffession_count, null);
            rootView.addView(newStatusLayout, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        
        newStatusLayout.setVisibility(View.VISIBLE);
        
        TextView newStatus = (TextView) newStatusLayout.findViewById(R.id.new_status);
        newStatus.setText(status);
        
    }
    
    public void checkWifi() {
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A null NetworkInfo, which comes back when the device has no Wi-Fi, counts the same as
        // being off Wi-Fi.
        if (wifiNetInfo == null || !wifiNetInfo.isConnected()) {
            Log.i(TAG, "~~~~~~~~~~~~~~~~~~~unwifi");
            threadListAdapter.setInWifi(false);
        } else {
            threadListAdapter.setInWifi(true);
            Log.i(TAG, "~~~~~~~~~~~~~~~~~~~wifi");
        }
    }
    
    @Override
    protected void onBack() {
        // Drops the image loader's in-memory cache before the screen closes.
        ImageUtil.loader(this).clearMemoryCache();
        finish();
        super.onBack();
    }
    
    @Override
    public void onBackPressed() {
        // Sends the back key through onBack so the cache is cleared there as well.
        onBack();
    }
    
    @Override
    protected void onDestroy() {
        if(connectionReceiver != null )
            unregisterReceiver(connectionReceiver);
        
        super.onDestroy();
    }
    
    protected void fetchThreadList() {
        if (loading) {
            return;
        }
        loading = true;
        loadStartTime = System.currentTimeMillis();
        // A forum's own id replaces id, so the id from the extras is used only when no forum was
        // passed.
        if (forum != null) {
            id = forum.id;
        }
        Api.get().getThreadList(
                id,
                page,
                new ApiHandler() {

                    @Override
                    public void onSuccess(ApiResponse resp) {
                        String json = resp.getResultString("threads");
                        // A null or empty array takes the else branches below and also ends
                        // paging.
                        ForumThread threads[] = Model.gson().fromJson(json, ForumThread[].class);

                        if (threads != null && threads.length > 0) {
                            threadListView.setVisibility(View.VISIBLE);
                            
                            // Only page 1 clears the adapter, so a refresh replaces the rows while
                            // later pages append. The page notification is read only on this page.
                            if (page == 1) {
                                threadListAdapter.reset();
                                pageNotification = resp.getResultString("pageNotification");
                            }
                            threadListAdapter.addThreads(threads);
                            threadListView.enableLoadMore();
                            if (noMoreView != null) {
                                noMoreView.setVisibility(View.GONE);
                            }
                            
                            page++;
                            firstLoad = false;
                        } else if (firstLoad) {
                            threadListView.setVisibility(View.GONE);
                            
                            if(threadListAdapter.getCount() == 0) {
                                setStatusText(R.string.thread_list_empty);
                            }
                        }
                        int pageCount = resp.getResultInt("pageCount");
                        // An empty or missing page, or passing the page count, ends paging. The
                        // check uses the page number already advanced above. For example, with
                        // pageCount 3, a successful page 3 makes page 4, so load-more is turned
                        // off.
                        if (threads == null || threads.length == 0 || page > pageCount) {
                            threadListView.disableLoadMore();
                            if (noMoreView == null) {
                                noMoreView = getLayoutInflater().inflate(R.layout.view_no_more, null);
                                threadListView.addFooterView(noMoreView);
                            } else {
                                noMoreView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiResponse resp) {
                        // Shows the server's message in the status bar; tapping the bar retries.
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
                        long interval = System.currentTimeMillis() - loadStartTime;
                        // Time left of the 800 ms minimum. For example, a 300 ms load closes the
                        // spinner 500 ms later, while a 1200 ms load gives -400, which is clamped
                        // to 0.
                        long delayed = 800 - interval;
                        if(delayed < 0 ) {
                            delayed = 0 ;
                        }
                        
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pullToRefreshListView.onRefreshComplete();
                                onLoadComplete();
                            }
                        }, delayed);
                        // The flag clears right away, before the posted closing runs, so another
                        // fetch can start and reset loadStartTime before then.
                        loading = false;
                    }
                }
        );
    }
    
    /**
     * Fades the banner from full to zero opacity over 1 s, after a 3 s start offset.
     */
    public void alphaAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setStartOffset(3000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Without fillAfter the view would return to full opacity when the fade ends, so
                // it is hidden here.
                newStatusLayout.setVisibility(View.GONE);
            }
        });
        if(newStatusLayout != null) {
            newStatusLayout.startAnimation(animation);
        }

    }
    
    public void onLoadComplete() {
        
        // This runs from the callback above, at least 800 ms after the load started. Only the
        // time left of those 800 ms is waited; a negative result is clamped to 0.
        long delayed = 800 - (System.currentTimeMillis() - loadStartTime);
        if(delayed < 0) {
            delayed = 0;
        }
        
        new Handler().postDelayed(new Runnable( ) {
            public void run() {
                // Ends the load-more footer's loading state.
                threadListView.onLoadMoreComplete();
                if (StringUtil.isNotEmpty(pageNotification)) {
                    showNewStatus(pageNotification);
                    // Cleared so each page-1 notification appears once; the fade is started 500 ms
                    // after the banner shows.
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
        
        if (!firstShowGuideShown) {
            firstShowGuideShown = Preference.getFirstTimeGuideShownForPullToRefresh();
            
            // The preference and the static flag are both set before the guide appears, so it is
            // shown only while the stored preference is still unset.
            if (!firstShowGuideShown) {
                Preference.setFirstTimeGuideShownForPullToRefresh(true);
                firstShowGuideShown = true;
                showGuide();
            }
        }
    }    
    
    public void showGuide() {

        // The guide is a full-size overlay, inflated and added to the root only once.
        if (showGuide == null) {
            showGuide = getLayoutInflater().inflate(R.layout.view_refresh_guide, null);
            rootView.addView(showGuide, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        }

        showGuide.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch hides the guide. Returning false leaves the event unconsumed by
                // this listener.
                showGuide.setVisibility(View.GONE);
                return false;

            }
        });
    }

    /**
     * Stops all forum voice playback first, then opens the thread screen with the thread id as an
     * int extra named id.
     */
    public static void openThread(Context context, int threadId, ForumThread thread) {
        ForumVoicePlayer.stopAll();
        
        Bundle bundle = new Bundle();
        bundle.putInt("id", threadId);
        
        Intent intent = new Intent(context, ForumThreadUI.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    
    /**
     * Same as above, with the id put straight onto the intent instead of through a Bundle.
     */
    public static void openThread(Context context, int threadId) {
        ForumVoicePlayer.stopAll();
        
        Intent intent = new Intent(context, ForumThreadUI.class);
        intent.putExtra("id", threadId);
        context.startActivity(intent);
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
            long arg3) {

        try {
            // Header rows come before the adapter's rows. A click on a row with no adapter item
            // throws, and the exception is only logged, so nothing opens.
            ForumThread thread = (ForumThread) threadListAdapter.getItem(position - threadListView.getHeaderViewsCount());
            // A position that maps to a null item is ignored.
            if (thread != null) {
                Intent intent = new Intent(ForumTopicUI.this, ForumThreadUI.class);
                intent.putExtra("id", thread.id);
                ForumTopicUI.this.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        fetchThreadList();
    }
    
    /**
     * Resolves the string resource and passes the text to the String form below.
     */
    private void setStatusText(int resId) {
        setStatusText(this.getString(resId));
    }
    
    private void setStatusText(String text) {
        
        // The status views are looked up on first use and kept for later calls.
        if (statusLayout == null) {
            statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
        }

        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        statusLayout.setVisibility(View.VISIBLE);
        statusTextView.setText(text);

        // The listener is replaced on each call. A tap hides the bar and retries with the current
        // page, so a failed load-more asks again for the same page.
        statusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statusLayout.setVisibility(View.GONE);
                fetchThreadList();
            }
        });

    }
}
