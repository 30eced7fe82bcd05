/*
 * Shows a paged forum topic list with pull-to-refresh and load-more, plus an unread-notification
 * badge and static helpers that open related screens. getTopicList requests the current page and
 * tags the request with a fresh value in the static currentSessionId. Its callbacks render or
 * finish only while that value still matches. A refresh, or the teardown that sets the value to 0,
 * therefore silences older requests. renderForumResponse appends each page and advances page, and
 * onForumFetchComplete ends the loading indicators at least 800 ms after the request started.
 * Notification events from EventBus update the badge only while the activity sits between onResume
 * and onPause.
 */
package com.bravovex.ui.forum;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.ForumFeedStateChanged;
import com.bravovex.event.NewFeed;
import com.bravovex.event.NewForumNotification;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.forum.confession.ConfessionUI;
import com.bravovex.ui.forum.publish.PublishUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * @description 版块列表
 */
@SuppressLint("ValidFragment")
public class ForumListUI extends FragmentActivity implements AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

    private static final String FORUM_CACHE_KEY = "forum-list";
    private static final String THREAD_CACHE_KEY = "thread-list";

    public static final int REQ_CODE_PUBLISH = 1;
    public static final int TAB_INDEX = 2;
    public static final int TAB_FORUM_INDEX = 1;
    public static final String TAG = ThreadListUI.class.getSimpleName();

   	public static final String KEY_FOR_THRELIST_IN_STATE = "thread-list";
      
    // 全局Session，请求完成时仅当currentSessionId == sessionId才结束下拉刷新
    public static long currentSessionId = 0;

    public Bundle bundle;
    
    public static boolean firstShowGuideShown = false;

    /**
     * Read by openPublish: 2 routes to ConfessionUI, and any other value routes to PublishUI.
     */
    public static int publishState = 1;	// 1 为发布帖子跳转 2为发布校花墙跳转

    public View listFooterView;
    public RelativeLayout rootView;

    // page notification
    public String pageNotification;

    private TextView statusTextView;
    private ImageView publicButton;
    private ImageView notificationButton;
    private TextView notificationText;

    protected Context context;
    
    public View showGuide;

    // List & View
    public LoadMoreListView forumListView;
    public PullToRefreshLoadMoreListView pullToRefreshListView;

    protected View loadingView;
    public TextView loadingText;
    public View newStatusLayout;
    private RelativeLayout statusLayout;
    private ListView listView;
    private LinearLayout layout;

    private ProgressBar loadingBar;
    private TextView itemTv;

    private EditText searchText;

    private ForumListAdapter forumListAdapter;

    // data
    public int page = 1;
    public int times;
    public long time;
    private long stamp;
    private long loadStartTime;
    private boolean firstLoad = true;
    /**
     * Holds only the most recently rendered page, not the accumulated list in the adapter.
     */
    private List<Forum> forumLists;

    /**
     * Guard in getTopicList against overlapping requests; onForumFetchComplete sets it back to
     * false.
     */
    protected boolean forumLoading = false;
    private boolean renderCache = false;
    private Forum forum = null;
    
    private String searchingName;
    private RequestHandle searchingHandle;

    public BroadcastReceiver connectionReceiver;
    public boolean isWifi;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getContentViewResId());
        rootView = (RelativeLayout) findViewById(R.id.root);
        loadingView = findViewById(R.id.loading_view);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);

        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.forum_list);
        
        forumListView = pullToRefreshListView.getRefreshableView();
        // A zero (transparent) cache color hint stops the list drawing a solid background while it
        // scrolls.
        forumListView.setCacheColorHint(0);
        forumListView.enableLoadMore();

        forumListAdapter = new ForumListAdapter(this);
        forumListView.setAdapter(forumListAdapter);

        forumListView.setOnLoadMoreListener(this);

        page = 1;

        // The first page is requested before the loading view is made visible below;
        // onForumFetchComplete hides it when this request's session completes.
        getTopicList();

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                // Clearing forumLoading lets the refresh start even while a load-more is in
                // flight; the new session id makes the older request's callbacks skip rendering
                // and completion. Resetting page to 1 makes renderForumResponse clear the adapter
                // before adding.
                forumListView.disableLoadMore();
                forumLoading = false;
                page = 1;

                getTopicList();

                Log.d(TAG, "==oo==start refresh, " + pullToRefreshListView);
            }
        });

        loadingView.setVisibility(View.VISIBLE);

        notificationText = (TextView) findViewById(R.id.notification_unread_text);
        notificationButton = (ImageView) findViewById(R.id.notification_button);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openNotificationUI(ForumListUI.this);
            }
        });

        final LinearLayout titleBackBtn = (LinearLayout) findViewById(R.id.title_left_image_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }
    
    /**
     * With publishState 2 the forum argument is ignored; otherwise a non-null forum is passed to
     * PublishUI as a parcelable under "forum".
     */
    public static void openPublish(Context context, Forum forum) {
    	Intent intent = null;
    	if(publishState == 2) {
    		intent = new Intent(context, ConfessionUI.class);
    	} else {
    		if (forum != null) {
    			intent = new Intent(context, PublishUI.class);
   			 	Bundle bundle = new Bundle();
           		bundle.putParcelable("forum", forum);
           		intent.putExtras(bundle);
    		} else {
    			intent = new Intent(context, PublishUI.class);
    		}
    	}
    	context.startActivity(intent);
    }

    /**
     * Same teardown as onDestroy, minus the receiver unregistration and the super call. Zeroing
     * currentSessionId makes pending callbacks fail their session check, and any in-flight search
     * request is cancelled.
     */
    public void onDestroyView() {
        forumLoading = false;
        currentSessionId = 0;
        rootView = null;
        pullToRefreshListView = null;
        loadingView = null;
        newStatusLayout = null;
        loadingText = null;
        loadingBar = null;
        forum = null;
        searchText  = null;
        searchingName = null;
        if (searchingHandle != null) {
            searchingHandle.cancel(true);
        }
        searchingHandle = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored count on every resume, because events posted while unregistered are
        // not delivered to this activity.
        int num = Preference.getForumNotificationNum();
        showNotificaionNum(num);
        // Registered only between onResume and onPause, so the onEvent handlers below run only
        // while the activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected int getContentViewResId() {
        return R.layout.activity_forum_list;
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

    /**
     * A positive count shows the badge text; zero or negative hides it. Either way the count is
     * forwarded to the main tab's unread indicator.
     */
    private void showNotificaionNum(int num) {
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

    /**
     * The badge is touched only through the main looper, so the event can be posted from any
     * thread.
     */
    public void onEvent(final NewForumNotification event) {
        // 切换到主线程更新界面
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showNotificaionNum(event.num);
            }
        });
    }

    /**
     * Fired by onRefreshComplete among others; it makes the main tab re-check its unread state.
     */
    public void onEvent(ForumFeedStateChanged event) {
        MainTabUI.refreshForumUnreadState();
    }

    public void onEvent(NewFeed event) {
        MainTabUI.refreshForumUnreadState();
    }

    /**
     * Inflates the banner once and adds it to rootView with wrap-content size, then reuses it and
     * only updates its text. rootView must still be set, so this is not valid after onDestroy.
     */
    public void showNewStatus(String message) {
    	 
    	if (newStatusLayout == null) {
    		newStatusLayout = LayoutInflater.from(context).inflate(R.layout.view_get_friend_onffession_count, null);
            rootView.addView(newStatusLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        newStatusLayout.setVisibility(View.VISIBLE);
        TextView newStatus = (TextView) newStatusLayout.findViewById(R.id.new_status);
        newStatus.setText(message);
    }
   
    @Override
    public void onDestroy() {
    	// The receiver is registered elsewhere; a null field means there is nothing to unregister.
    	if (connectionReceiver != null) {
    		context.unregisterReceiver(connectionReceiver);
    	}
        forumLoading = false;
        currentSessionId = 0;
        rootView = null;
        pullToRefreshListView = null;
        loadingView = null;
        newStatusLayout = null;
        loadingText = null;
        loadingBar = null;
        forum = null;
        searchText  = null;
        searchingName = null;
        if (searchingHandle != null) {
            searchingHandle.cancel(true);
        }
        searchingHandle = null;
        super.onDestroy();
    }

    /**
     * Refreshes only when the stored forum-feed unread flag is true.
     */
    public void refreshIfNeeded() {
        if (Preference.getForumFeedUnread()) {
            refreshListView();
        }
    }

    public void refreshListView() {

    }

    /**
     * Null-checked because onDestroy and onDestroyView clear pullToRefreshListView.
     */
    public void onSwitchThreadOff() {
        if (pullToRefreshListView != null) pullToRefreshListView.onRefreshComplete();
    }
    
    private void getTopicList() {
    	if(!forumLoading) {
    		forumLoading = true;
    		// The id is the current time but strictly greater than the previous id, so two calls
    		// in the same millisecond still differ. For example, with currentSessionId 1000 and a
    		// clock of 1000, the new id is 1001.
    		final long sessionId = Math.max(System.currentTimeMillis(), currentSessionId + 1);
    		currentSessionId = sessionId;
    		Api api = Api.get();
    		api.getTopicList(page, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                	
                	// Responses from a superseded or torn-down session are dropped, so an old page
                	// cannot overwrite a newer refresh.
                	if (sessionId == currentSessionId) {
                		renderForumResponse(resp);
                	}
                }

                @Override
                public void onError(ApiResponse resp) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                        Throwable error) {
                }

                @Override
                public void onNetworkFailre() {
                }

                @Override
                public void onComplete() {
                    // Only the latest session finishes the loading indicators and resets
                    // forumLoading.
                    if (sessionId == currentSessionId) {
                        onForumFetchComplete();
                    }
                }
            }); 
    	}
    }

    protected void renderForumResponse(ApiResponse resp) {
    	// Returns without rendering once the list or adapter is gone.
    	if(forumListView == null || forumListAdapter == null) {
    		return;
    	}
    	String json = resp.getResultString("topics");
		Forum[] forums = Model.gson().fromJson(json, Forum[].class);
    
		if (forums != null && forums.length > 0) {
			forumListView.setVisibility(View.VISIBLE);
			List<Forum> forumList = new ArrayList<Forum>();
			for (Forum forum : forums) {
				forumList.add(forum);
			}
			this.forumLists = forumList;
			// Page 1 means a first load or a refresh, so earlier items are cleared before the new
			// ones are appended.
			if(page == 1) {
				forumListAdapter.reset();
			}
			forumListAdapter.addForumList(forumList);
			forumListView.enableLoadMore();
			page++;
		}
		
		// Load-more is disabled when parsing yields null, or when the page is empty and page has
		// passed pageCount. Example: with pageCount 2, page 3 is requested after two full pages;
		// an empty reply leaves page at 3, and 3 > 2 disables load-more. An empty reply with page
		// still within pageCount keeps load-more enabled.
		int pageCount = resp.getResultInt("pageCount");
		if (forums == null || (forums.length == 0 && page > pageCount)) {
			forumListView.disableLoadMore();
		} else {
			forumListView.enableLoadMore();
		}
	}
    
    /**
     * Clears the stored unread flag and broadcasts the change, which this activity turns into a
     * main-tab unread refresh while it is registered.
     */
    protected void onRefreshComplete() {
        Preference.setForumFeedUnread(false);
        EventBus.getDefault().post(new ForumFeedStateChanged());
    }

    protected void onForumFetchComplete() {
    	
    	// Because the session id is roughly the request's start time, the delay keeps the
    	// indicators visible for at least 800 ms from the start. A response after 300 ms waits 500
    	// ms; one after 1200 ms gives -400, which is clamped to 0.
    	long interval =  System.currentTimeMillis() - currentSessionId;
    	long delayed = 800 - interval;
        if (delayed < 0) {
        	delayed = 0;
        }
        // Captured so the delayed task ends pull-to-refresh only if no newer session has started
        // in the meantime.
        final long sessionId = currentSessionId;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                forumListView.onLoadMoreComplete();
                if (pullToRefreshListView != null && currentSessionId == sessionId) {
                    pullToRefreshListView.onRefreshComplete();
                }
                Log.d(TAG, "==oo==currentSessionId: " + currentSessionId + ", sessionId:" + sessionId + forumListView);
            }
        }, delayed);
        // Reset at once, not after the delay, so a load-more can be requested while the indicators
        // are still finishing.
        forumLoading = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
    
    public void alphaAnimation() {
        // Fades from opaque to transparent over 1000 ms, starting 3000 ms after the call. The
        // layout is set GONE when the animation ends.
        AlphaAnimation myAnimation = new AlphaAnimation(1F, 0F);
        myAnimation.setDuration(1000L);
        myAnimation.setStartOffset(3000);
        myAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (newStatusLayout != null) {
                    newStatusLayout.setVisibility(View.GONE);
                }
            }
        });
        if (newStatusLayout != null) {
            newStatusLayout.startAnimation(myAnimation);
        }
    }

    public void onLoadComplete() {
    	// Delay tops up to 800 ms after currentSessionId, clamped at 0: 300 ms since the session
    	// gives 500 ms.
    	long delayed = 800 - (System.currentTimeMillis() - currentSessionId);
    	if (delayed < 0) {
    		delayed = 0;
    	}
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                forumListView.onLoadMoreComplete();
                // The banner appears once per notification because the field is cleared right
                // away. The fade is scheduled 500 ms later, and with the animation's own 3000 ms
                // offset the text stays fully visible for about 3.5 s before fading.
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
    }

    @Override
    public void onItemClick(AdapterView<?> listView, final View view, int position, long id) {
        // Any exception while resolving the item or starting the activity is printed and the click
        // is ignored.
        try {

            // Positions include header views, so they are shifted to adapter indexes. With one
            // header, position 3 maps to adapter item 2, and taps on headers (position below base)
            // are ignored.
            int base = ((ListView) listView).getHeaderViewsCount();
            if (position >= base) {
                ForumThread thread = (ForumThread) forumListAdapter.getItem(position - base);
                if (thread != null) {
                	Intent intent = new Intent(context, ForumThreadUI.class);
                	// The thread id is passed as the int extra "id", the same key openThread uses.
                	intent.putExtra("id", thread.id);
                	startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onLoadMore() {
		// Requests the current page, which was advanced by the last non-empty render; the
		// forumLoading guard turns repeated triggers during a request into no-ops.
		getTopicList();
	}
}
