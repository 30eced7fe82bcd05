/*
 * Shows the user's forum notifications in a pull-to-refresh list that loads further pages on
 * demand, and hosts a reply bar for answering threads. onCreate, the refresh listener and
 * onLoadMore all go through fetchNotifications. There, the loading flag lets one request run at a
 * time and page names the next page to ask for. refreshPending makes a refresh issued mid-request
 * discard that request's result and restart from page 1 once it completes. The reply bar is built
 * lazily by initReplyBar via showKeyboard; sending posts through Api.replyThread with the name
 * type picked by the anonymity toggle, and ReplyApiHandler closes the progress dialog and resets
 * the bar.
 */
package com.bravovex.ui.forum;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.model.ForumNotification;
import com.bravovex.model.ForumThread;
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

/**
 * Besides being the screen, it is the list's load-more listener, so reaching the end of the list
 * calls onLoadMore.
 */
public class ForumNotificationUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener {
    protected static final String TAG = "NotificationUI";
    /**
     * These belong to this instance and are set in onCreate.
     */
    private LoadMoreListView notificationListView;
    private ForumNotificationAdapter notificationAdapter;
    private PullToRefreshLoadMoreListView pullToRefreshListView;
    private ImageView isAnonymity;
    private LinearLayout loadingView;
    private TextView noMoreNotification;
    private TextView statusTextView;
    /**
     * Next page to request, starting at 1; advanced only after a non-empty page arrives and reset
     * to 1 by a pull-to-refresh.
     */
    private int page = 1;
    /**
     * True while a notification request is in flight; fetchNotifications ignores calls while it is
     * set, and the request's onComplete clears it.
     */
    private boolean loading;
    /**
     * Set when a refresh arrives while a request is already running, so that request's result is
     * dropped and page 1 is fetched once it completes.
     */
    private boolean refreshPending;
    private EditText replyEdit;
    private Button replyButton;
    private LinearLayout replyBar;
    private View replyBarView;
    private ForumFloorAdapter forumFloorAdapter;

    /**
     * Name type handed to replyThread: "nickname" by default, "random" while the anonymity toggle
     * is on.
     */
    private String usename = "nickname";        //匿名和实名类型
    private  boolean isAnony = false;            //是否是匿名
    /**
     * Created anew for each reply send; ReplyApiHandler.onComplete dismisses it and clears the
     * field.
     */
    private CustomProgressDialog progressDialog;

    /**
     * Reports the outcome of one replyThread call with a toast; only success goes on to
     * onReplySuccess, and onComplete closes the progress dialog.
     */
    public class ReplyApiHandler extends ApiHandler  {
        private int toId;

        ReplyApiHandler(int toId){
            this.toId = toId;
        }

        public void onSuccess(ApiResponse resp){
            Toast.makeText(ForumNotificationUI.this, getString(R.string.reply_success), Toast.LENGTH_SHORT).show();
            onReplySuccess(resp, toId);
        }
        public void onError(ApiResponse resp){
            Toast.makeText(ForumNotificationUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
            Toast.makeText(ForumNotificationUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        public void onNetworkFailre(){
            Toast.makeText(ForumNotificationUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
        public void onComplete(){
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setTitle(R.string.notification);
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        noMoreNotification = (TextView) findViewById(R.id.no_more_notification);
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.notification_list);
        notificationListView = pullToRefreshListView.getRefreshableView();
        notificationListView.setCacheColorHint(0);
        notificationListView.enableLoadMore();
        notificationAdapter = new ForumNotificationAdapter(this);
        notificationListView.setAdapter(notificationAdapter);
        notificationListView.setOnLoadMoreListener(this);
        // Pull-to-refresh switches load-more off and restarts paging at 1. If a request is already
        // running, refreshPending records that, fetchNotifications returns at once, and the
        // running request's completion issues the refresh.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                notificationListView.disableLoadMore();
                page = 1;
                refreshPending = loading;
                fetchNotifications();
            }
        });
        // First page load for the screen.
        fetchNotifications();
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
     * Stops any playing forum voice clips, then opens the thread screen with reply=1 besides the
     * thread id; a null thread only stops playback.
     */
    protected void onReply(ForumThread thread) {
        ForumVoicePlayer.stopAll();
        if (thread != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", thread.id);
            bundle.putInt("reply", 1);
            Intent intent = new Intent(this, ForumThreadUI.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Builds the reply bar on first use only: finds the container, inflates view_reply_bar into it
     * and keeps the edit field, send button and anonymity icon. Later calls skip that and only
     * rebind the listeners, so the send button targets the most recent threadId, toId and toName.
     */
    private void initReplyBar(final int threadId, final int toId, final String toName) {
        if (replyBar == null) {
            replyBar = (LinearLayout) findViewById(R.id.view_reply_bar);
            replyBarView = LayoutInflater.from(ForumNotificationUI.this).inflate(R.layout.view_reply_bar, null);
            replyEdit = (EditText) replyBarView.findViewById(R.id.edit);
            replyButton = (Button) replyBarView.findViewById(R.id.btn_reply);
            isAnonymity = (ImageView)replyBarView. findViewById(R.id.isAnonymity);

            isAnonymity.setVisibility(View.VISIBLE);
            replyBar.setVisibility(View.VISIBLE);
            replyEdit.setHint("回复" + toName + ":");
            replyBar.addView(replyBarView);

        }

        // Permissions are fetched in the background when absent; until that finishes, the toggle
        // below sees no permission and neither switches nor shows a toast.
        User user = User.current();
        if (user.permission == null) {
            updateProfile();
        }

        // Switches between anonymous and named replies only when the user's forumCommentAnonymous
        // permission allows it; otherwise it shows that permission's text as a toast.
        isAnonymity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = User.current();
                boolean forumCommentAnonymous = false;
                if (user.permission != null) {
                    forumCommentAnonymous = user.permission.forumCommentAnonymous.value;

                }
                if (forumCommentAnonymous) {
                    if (isAnony == false) { //匿名
                        usename = "random";
                        isAnonymity.setImageResource(R.drawable.btn_anonymous_un);
                        isAnony = true;

                    } else {            //实名

                        usename = "nickname";
                        isAnonymity.setImageResource(R.drawable.btn_anonymous);
                        isAnony = false;
                    }
                } else {
                    if (user.permission != null) {
                        Toast.makeText(ForumNotificationUI.this, user.permission.forumCommentAnonymous.text, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyButtonOnClick(threadId, toId, toName);
            }
        });
    }

    /**
     * Fetches the current profile and copies emName, emPassword and permission into the stored
     * current user, leaving its other fields as they were; errors are only logged.
     */
    private void updateProfile() {
        Api api = Api.get();
        api.updateProfile(new ApiHandler() {
            @Override
            public void onSuccess(ApiResponse resp) {
                String json = resp.getResultString("updateProfiles");
                User u = Model.gson().fromJson(json, User.class);
                User user = User.current();
                user.emName = u.emName;
                user.emPassword = u.emPassword;
                user.permission = u.permission;
                User.current(user);
            }
            @Override
            public void onError(ApiResponse resp) {
                Log.d("main", resp.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("main", error.toString());
            }
            @Override
            public void onNetworkFailre() {
            }
            @Override
            public void onComplete() {
            }
        });
    }
    @Override
    protected void onBack() {
        // In floor mode, back leaves floor mode and hides the reply bar and keyboard instead of
        // closing the screen.
        if (forumFloorAdapter != null && forumFloorAdapter.getInFloorMode()) {
            forumFloorAdapter.quitFloorMode();
            if (replyBar != null) {
                replyBar.setVisibility(View.GONE);
            }
            hideKeyboard();
        } else {
            super.onBack();
            ForumVoicePlayer.stopAll();
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Posted to a handler so it runs after the current message; does nothing if the reply bar was
     * never built.
     */
    public void hideKeyboard() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (replyEdit != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                }
            }
        });
    }

    private void fetchNotifications() {
        // Drops the call while another request is running; a refresh that must still happen is
        // carried by refreshPending instead.
        if (!loading) {
            loading = true;
            // The start time lets onComplete keep the refresh indicator on screen for at least one
            // second.
            final long startTime = System.currentTimeMillis();
            Api api = Api.get();
            api.getForumNotificationList(page, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    // A refresh arrived during this request, so its page is stale and is discarded
                    // without advancing page.
                    if (refreshPending) {
                        return;
                    }
                    String json = resp.getResultString("notifications");
                    try {
                        ForumNotification[] notifications = Model.gson().fromJson(json, ForumNotification[].class);
                        if (notifications != null && notifications.length > 0) {
                            noMoreNotification.setVisibility(View.GONE);
                            notificationListView.setVisibility(View.VISIBLE);
                            // The first page replaces the list instead of appending to it, and
                            // clears the system notification and the stored unread count.
                            if (page == 1) {
                                notificationAdapter.reset();
                                clearNotification();
                            }
                            notificationAdapter.add(notifications);
                            // Advanced only after a page with items, so an empty response leaves
                            // page where it was.
                            page++;
                            notificationListView.enableLoadMore();
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        } else if (page == 1) {
                            showStatusText(R.string.no_notification);
                        }
                        int pageCount = resp.getResultInt("pageCount");
                        // Load-more turns off when pageCount is 0, or when the page was empty or
                        // page now exceeds pageCount. Example: with pageCount 3, loading page 3
                        // moves page to 4, and 3 < 4 disables further loading.
                        if ((notifications == null || notifications.length == 0 || pageCount < page) && pageCount != 0 || pageCount == 0) {
                            notificationListView.disableLoadMore();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                @Override
                public void onError(ApiResponse resp) {
                    Toast.makeText(ForumNotificationUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(ForumNotificationUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkFailre() {
                    Toast.makeText(ForumNotificationUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                    loadingView.setVisibility(View.GONE);
                    notificationListView.onLoadMoreComplete();
                    // Keeps the pull indicator up for at least 1000 ms: a request taking 300 ms
                    // delays onRefreshComplete by 700 ms, one taking 1500 ms by 0.
                    long time = System.currentTimeMillis() - startTime;
                    if (time < 1000)
                        time = 1000 - time;
                    else
                        time = 0;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshListView.onRefreshComplete();
                        }
                    }, time);
                    // Cleared before the pending check so the re-issued fetch is not dropped by
                    // the loading guard.
                    loading = false;
                    if (refreshPending) {
                        refreshPending = false;
                        fetchNotifications();
                    }
                }
            });
        }
    }

    /**
     * Cancels the app's notification with id 4 and resets the stored forum notification count to
     * 0.
     */
    protected void clearNotification() {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        notificationManager.cancel(4);
        Preference.setForumNotificationNum(0);
    }

    /**
     * Uses the same view as noMoreNotification; the text is set only when the view is first looked
     * up, so later calls with another id just make it visible again with the first text.
     */
    private void showStatusText(int id) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.no_more_notification);
            statusTextView.setText(id);
        }
        statusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Whitespace-only input counts as empty and brings back the keyboard with a hint toast;
     * otherwise a progress dialog is shown and the reply is sent with the current name type.
     */
    private void replyButtonOnClick(final int threadId, final int toId, final String toName) {
        final String content = replyEdit.getEditableText().toString().trim();
        if (content.length() == 0 || replyEdit == null) {
            Toast.makeText(this, R.string.publish_content_length_hint, Toast.LENGTH_SHORT).show();
            showKeyboard(threadId, toId, toName);
        } else {
            progressDialog = new CustomProgressDialog(this);
            String message = getString(R.string.replying);
            progressDialog.setMessage(message);
            progressDialog.show();
            Api api = Api.get();
            api.replyThread(usename, threadId, toId, content, new ReplyApiHandler(toId));
        }
    }

    /**
     * Builds or reuses the reply bar, retargets it at the given thread and recipient, then after
     * 100 ms focuses the field and asks for the soft keyboard implicitly.
     */
    public void showKeyboard(final int threadId, final int toId, final String toName) {
        initReplyBar(threadId, toId, toName);
        replyBar.setVisibility(View.VISIBLE);
        replyEdit.setHint("回复" + toName + ":");

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (replyEdit != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    replyEdit.requestFocus();
                    inputMethodManager.showSoftInput(replyEdit, InputMethodManager.SHOW_IMPLICIT);

                }
            }
        }, 100);


    }
    /**
     * Runs on the edit field's queue: empties text and hint, hides the keyboard, drops focus and
     * hides the bar, ready for the next showKeyboard.
     */
    public void onReplySuccess(ApiResponse resp, int toId) {
        replyEdit.post(new Runnable() {
            @Override
            public void run() {
                replyEdit.setText("");
                replyEdit.setHint("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                replyEdit.clearFocus();
                replyBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static so it can be called with any context; stops voice playback and passes only the thread
     * id, with no reply flag.
     */
    public static void openThread(Context context, int id, ForumNotification notification) {
        ForumVoicePlayer.stopAll();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        Intent intent = new Intent(context, ForumThreadUI.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Called by the list at its end; the loading guard in fetchNotifications keeps repeated calls
     * from overlapping.
     */
    @Override
    public void onLoadMore() {
        fetchNotifications();
    }
}
