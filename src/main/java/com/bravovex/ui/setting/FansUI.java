/*
 * Activity that lists the current user's fans page by page. getFollowsList asks for the page after
 * lastId (0 means the first page); its success callback resets the adapter on the first page,
 * appends users, stores the server's next lastId, or on an empty page turns off load-more and
 * shows a "no more" footer. Pull-to-refresh cancels the pending request and starts again from
 * lastId 0, while reaching the list's end calls onLoadMore, which fetches only once onfresh is
 * true. onFetchComplete and onFetchComplete1 end the refresh and load-more spinners at least one
 * second after startTime. FansAdapter uses progressDialog and opens profiles through this
 * activity.
 */
package com.bravovex.ui.setting;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class FansUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener {
    private LinearLayout loadingView;
    private TextView title;
    public View listFooterView;
    private RelativeLayout statusLayout;
    private RelativeLayout title_back;
    /**
     * Set by every getFollowsList call; both completion helpers measure the one-second minimum
     * from it.
     */
    public long startTime;
    private FansAdapter adapter;
    public LoadMoreListView followsListView;
    public PullToRefreshLoadMoreListView pullToRefreshListView;
    /**
     * Paging cursor: 0 requests and replaces the first page; otherwise the value the server
     * returned with the last non-empty page.
     */
    public int lastId = 0;
    /**
     * Kept so a pull-to-refresh can cancel a request still in flight before starting over.
     */
    private RequestHandle followsListRequestHandle;
    /**
     * Becomes true after the first answer. onLoadMore fetches only when it is true, and a
     * pull-to-refresh clears it until that refresh is answered.
     */
    private boolean onfresh = false;
    private boolean refresh = false;
    /**
     * Size of the last page received; 0 makes onFetchComplete1 end the load-more spinner without
     * delay.
     */
    private int usercount = 1;
    private TextView noMore;
    /**
     * Public because FansAdapter shows and dismisses it around follow and unfollow requests; it
     * cannot be cancelled by the user.
     */
    public Dialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follows_listview);
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        title_back = (RelativeLayout) findViewById(R.id.title_wrapper);
        title = (TextView) findViewById(R.id.title);
        title.setText("粉丝列表");
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.list_view);
        pullToRefreshListView.setEnabled(false);
        followsListView = pullToRefreshListView.getRefreshableView();
        followsListView.setCacheColorHint(0);
        followsListView.enableLoadMore();
        // The adapter gets the pull-to-refresh view for its findViewWithTag lookups and this
        // activity for progressDialog and starting the profile screen.
        adapter = new FansAdapter(pullToRefreshListView, this, this);
        followsListView.setAdapter(adapter);
        followsListView.setOnLoadMoreListener(this);
        pullToRefreshListView.setAdapter(adapter);
        followsListView.enableLoadMore();
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        // onfresh is always false at creation, so the first page is always requested here.
        if (!onfresh) {
            getFollowsList();
        }
        followsListView.enableLoadMore();
        bindEvents();
    }

    public void bindEvents() {
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<LoadMoreListView> refreshView) {
                        // Hides the footer, cancels any pending page, rewinds lastId to 0 so the
                        // answer replaces the list, and turns off load-more and onfresh until that
                        // answer arrives.
                        if (listFooterView != null) {
                            listFooterView.setVisibility(View.GONE);
                        }
                        if (followsListRequestHandle != null) {
                            followsListRequestHandle.cancel(true);
                        }
                        lastId = 0;
                        followsListView.disableLoadMore();
                        onfresh = false;
                        getFollowsList();
                        // Runs at once rather than on the answer: startTime was just set by
                        // getFollowsList, so the refresh spinner ends about 1000 ms later whether
                        // or not the page has arrived.
                        onFetchComplete();
                    }
                });
        title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the request handle and closes the screen.
                followsListRequestHandle = null;
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press is handled here; repeats of a held key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            followsListRequestHandle = null;
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The footer is hidden on every return to this screen, and shown again only when a later
        // fetch gets an empty page.
        if (listFooterView != null) {
            listFooterView.setVisibility(View.GONE);
        }

        super.onResume();
    }

    protected void clearNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(14);
        Preference.setFansNotificationNum(0);// 清除通知数
    }

    @Override
    public void onDestroy() {
        setContentView(R.layout.null_contant);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Request code 1 comes from FansAdapter.toseeProfile and result code 0 is RESULT_CANCELED;
        // a nonzero result is ignored. postDelayed with 0 defers refreshItem to a later pass of
        // the main thread's message queue.
        if (requestCode == 1 && resultCode == 0) {
            Bundle bundle = intent.getExtras();
            final int acposition = bundle.getInt("acposition");
            final int isfollow = bundle.getInt("isfollow");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adapter.refreshItem(acposition, isfollow);
                }
            }, 0);
        }
    }

    public void getFollowsList() {
        Api api = Api.get();
        startTime = System.currentTimeMillis();
        followsListRequestHandle = api.getFansList(lastId,
                new ApiHandler() {
                    public void onSuccess(ApiResponse resp) {
                        String json = resp.getResultString("users");
                        User[] users = Model.gson().fromJson(json, User[].class);
                        // A non-empty page records its size, replaces the rows when it is the
                        // first page, appends, re-enables load-more and advances lastId.
                        if (users != null && users.length > 0) {
                            usercount = users.length;
                            if (lastId == 0) {
                                adapter.reset();
                            }

                            adapter.additem(users);
                            followsListView.enableLoadMore();// 可以继续刷新
                            // The cursor is sent back as a string; Integer.valueOf throws
                            // NumberFormatException if it is not a whole number.
                            lastId = Integer.valueOf(resp.getResultString("lastId"));
                        }
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // An empty page clears the list only when it is the first page, turns off
                        // load-more, and creates the footer once, later just showing it again.
                        if (users == null || users.length == 0) {
                            usercount = users == null ? 0 : users.length;
                            if (lastId == 0) {
                                adapter.reset();
                            }
                            followsListView.disableLoadMore();
                            if (listFooterView == null) {
                                listFooterView = LayoutInflater.from(FansUI.this).inflate(R.layout.view_no_more, null);
                                noMore = (TextView) listFooterView.findViewById(R.id.no_more);
                                noMore.setText(R.string.no_more);
                                followsListView.addFooterView(listFooterView);
                            } else {
                                listFooterView.setVisibility(View.VISIBLE);
                            }
                        }
                        // onFetchComplete1 runs only when lastId is non-zero; an empty first page
                        // leaves lastId at 0 and skips it.
                        if (lastId != 0) {
                            onFetchComplete1();
                        }
                        adapter.notifyDataSetChanged();
                        // Allows onLoadMore to fetch from now on.
                        onfresh = true;
                        clearNotification();
                    }

                    public void onError(ApiResponse resp) {
                        Log.d("User", "onError");
                        onFetchFailed();
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Log.d("User", "onFailure");
                        onFetchFailed();
                    }

                    public void onNetworkFailre() {
                        Toast.makeText(FansUI.this, R.string.the_current_network, Toast.LENGTH_SHORT).show();
                        Log.d("User", "onNetworkFailre");
                        onFetchFailed();
                    }

                    public void onComplete() {
                        Log.d("User", "onComplete");
                    }
                });
    }

    /**
     * After an error or failure the loader is hidden, load-more ends, and onfresh is set so
     * scrolling to the end can try again.
     */
    private void onFetchFailed() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        onFetchComplete1();
        onfresh = true;
    }

    @Override
    public void onLoadMore() {
        if (onfresh) {
            getFollowsList();
        }
        pullToRefreshListView.onRefreshComplete();
        onFetchComplete1();
    }

    protected void onFetchComplete() {
        // Waits whatever is left of one second since startTime: 300 ms elapsed gives 700 ms, while
        // 1500 ms elapsed gives -500, floored at 0.
        final long hasTime = System.currentTimeMillis() - startTime;
        long delayTime = 1000L - hasTime;
        if (delayTime < 0)
            delayTime = 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshListView != null) {
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        }, delayTime);
    }

    /**
     * Same timing as onFetchComplete but for the load-more spinner, and with no wait when the last
     * page was empty (usercount 0).
     */
    protected void onFetchComplete1() {
        final long hasTime = System.currentTimeMillis() - startTime;
        long delayTime = 1000L - hasTime;
        if (delayTime < 0)
            delayTime = 0;
        if (usercount == 0) {
            delayTime = 0;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (followsListView != null) {
                    followsListView.onLoadMoreComplete();
                }
            }
        }, delayTime);
    }
}
