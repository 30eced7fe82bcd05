/*
 * Shows a paged photo-wall feed in a pull-to-refresh list, lets the user reply to a feed or a
 * floor through one shared reply bar, and loads each feed's floors page by page into the row that
 * asked for them. Paging runs through fetchPhotoList: a lastId of 0 means the first page, a first
 * page with rows resets the adapter, and each success stores the server's lastId for the next
 * onLoadMore. The loading flag is true while a page request is out, and refreshListView checks it
 * before starting a pull refresh. The static refesh flag, set whenever the notification or upload
 * screens are launched, makes the next onStart rebuild the adapter and reload. A reply goes from
 * showReplyBar to replyButtonOnClick, then ReplyApiHandler, then onReplySuccess, which hands the
 * response to the adapter.
 */
package com.bravovex.ui.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.NewPhotoWallNotification;
import com.bravovex.event.PictureFeedStateChanged;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.HeartLayout;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.setting.AddPictureUI;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Acts as the list's load-more listener, where onLoadMore fetches the next page. It is also the
 * touch listener of the heart layout and the list layout, where it only records where the finger
 * went down and never consumes the event.
 */
public class FeedListUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener,View.OnTouchListener {

    public static final int TAB_INDEX = 2;
    public static final String KEY_FOR_THRELIST_IN_STATE = "feed-list";
    public static final  String TAG = FeedListUI.class.getSimpleName();
    public FeedListAdapter feedListAdapter;

    /**
     * Static, so it is shared by every instance. getFloorList sets it to the requested page and
     * increments it after a successful page, so afterwards it holds the last loaded page plus one.
     */
    private static int currentPage = 1;

    public PullToRefreshLoadMoreListView pullToRefreshListView;
    public LoadMoreListView photoListView;
    public View listFooterView;
    public TextView notificationText;
    public TextView title;
    public LinearLayout titleView;
    public TextView toTop;
    public RelativeLayout replyBar;
    public ImageView uploadPhoto;
    public  RelativeLayout listViewLayout;

    public HeartLayout heartLayout;
    public List<FeedFloor> floors;

    /**
     * Server cursor for the feed list. At 0 the next fetch is treated as the first page and
     * replaces the rows; after each non-empty page it holds the server's "lastId".
     */
    public int lastId = 0;

    private TextView noPhotoTV;
    private LinearLayout loadingView;

    /**
     * Target id sent with api.replyFeed. It is set by replyFeed, replyFloor or setToId and read
     * when the reply button is pressed.
     */
    private int toId;
    /**
     * True from the start of fetchPhotoList until its onComplete. refreshListView will not start a
     * pull refresh while it is set.
     */
    private boolean loading;


    /**
     * Handle of the page request in flight. onDestroy cancels it, and the request's onComplete
     * clears it.
     */
    private RequestHandle photoListRequestHandle;
    private CustomProgressDialog progressDialog;
    private Button replyButton;
    /**
     * Static, so it can outlive this activity. onDestroy clears it only when it was created with
     * this activity's context.
     */
    public static EditText replyEdit;

    private RelativeLayout statusLayout;
    private TextView statusTextView;

    /**
     * State for the double-tap check on the jump-to-top label, reset after every second press.
     */
    private int onceClickTimes;
    private long firClick,secClick;

    /**
     * Time of the last programmatic scroll. Scroll-state changes within 500 ms of it do not hide
     * the reply bar.
     */
    private long lastTimeScrollProgramatically = 0L;

    private DisplayMetrics dm;
    /**
     * Screen height in pixels, passed to every FeedListAdapter this activity builds.
     */
    private float height;

    /**
     * Id of the feed the last reply was sent to.
     */
    private int pictureId;

    protected int keyBoardHeight;
    public static final int MIN_KEYBOARD_HEIGHT_IN_PIXEL = 200;

    /**
     * This is set whenever the notification or upload screens are launched. The next onStart then
     * rebuilds the adapter, reloads from the first page and clears it.
     */
    public static boolean refesh;
    public static boolean show = false;

    /**
     * Raw screen coordinates of the latest ACTION_DOWN on the heart layout or the list layout,
     * written by onTouch.
     */
    public static float pointX;
    public static float pointY;

    public static int clickTime;


    /**
     * Keeps toId, show and the row holder from the moment a reply is sent, so the callbacks use
     * those values even if the activity's own toId has changed since.
     */
    public class ReplyApiHandler extends ApiHandler {
        private int toId;
        private boolean show;
        private FeedListAdapter.ViewHolder holder;
        public ReplyApiHandler(int toId,boolean show,FeedListAdapter.ViewHolder holder) {
            this.toId = toId;
            this.show = show;
            this.holder = holder;
        }

        @Override
        public void onSuccess(ApiResponse resp) {
            Toast.makeText(FeedListUI.this, getString(R.string.reply_success), Toast.LENGTH_SHORT).show();
            // onReplySuccess clears the input and updates the row through the adapter.
            onReplySuccess(resp, toId, show,holder);
        }

        @Override
        public void onError(ApiResponse resp) {
            Toast.makeText(FeedListUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(FeedListUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNetworkFailre() {
            Toast.makeText(FeedListUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete() {
            // Dismisses the progress dialog opened by replyButtonOnClick and drops the reference,
            // so the next reply creates a fresh one.
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog=null;
            }
        }
    }

    public FeedListUI() {
    }

    public void setToId(int toId){
        this.toId = toId;
    }

    /**
     * Wires the views and builds the adapter from the screen height. It then starts the first page
     * fetch with lastId 0, and only after that does bindEvents attach the scroll and refresh
     * listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend_list);
        toTop = (TextView)findViewById(R.id.click_to_top);
        title = (TextView)findViewById(R.id.title);
        listViewLayout = (RelativeLayout)findViewById(R.id.listview_layout);
        heartLayout = (HeartLayout)findViewById(R.id.heart_layout);
        heartLayout.setOnTouchListener(this);
        enableTitleBack();
        uploadPhoto = (ImageView)findViewById(R.id.publish_btn);
        uploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemOptions();
            }
        });
        pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.photo_list);
        notificationText = (TextView) findViewById(R.id.notification_unread_text);
        loadingView = (LinearLayout)findViewById(R.id.loading_view);
        noPhotoTV = (TextView) findViewById(R.id.no_trend);
        photoListView = pullToRefreshListView.getRefreshableView();
        // A transparent cache colour hint.
        photoListView.setCacheColorHint(0);
        photoListView.enableLoadMore();
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        feedListAdapter = new FeedListAdapter(photoListView, this,this,height);
        photoListView.setAdapter(feedListAdapter);
        feedListAdapter.setEnableSlideToLike(true);
        photoListView.setOnLoadMoreListener(this);

        setTitle();

        // Zero makes the fetch below count as a first page.
        lastId = 0;
        loadingView.setVisibility(View.VISIBLE);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.listview_layout);
        // The list layout reports touches through onTouch as well, so pointX and pointY cover
        // presses anywhere in it.
        rl.setOnTouchListener(this);
        fetchPhotoList(false);
        bindEvents();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, which keeps the reply bar
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Back first leaves floor mode and restores the title; only outside floor mode does it finish.
     * A repeat count of 0 limits this to the first event of a held key.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            if(FeedListAdapter.getInFloorMode()){
                feedListAdapter.quitFloorMode();
                setTitle();
            }else {
                finish();
            }
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Attaches the scroll listener, which switches between title and jump-to-top and hides the
     * reply bar, and the pull-to-refresh listener, which reloads from the first page.
     */
    public void bindEvents(){

        photoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                View c = photoListView.getChildAt(0);
                // Estimates how far the list is scrolled, assuming every row is as tall as the
                // first visible one: position 10 with rows 300 px tall and top -50 gives 50 + 3000
                // = 3050.
                int scrolly = -c.getTop() + photoListView.getFirstVisiblePosition() * c.getHeight();

                if(toTop != null && photoListView!=null) {
                    // Above 4000 the jump-to-top label replaces the title, and below 2000 the
                    // title comes back. Between the two the current state stays, so 3050 leaves
                    // either state as it is.
                    if (scrolly > 4000) {
                        scrollToTop(photoListView);

                    } else if (scrolly < 2000) {
                        toTop.setVisibility(View.GONE);
                        title.setVisibility(View.VISIBLE);

                    }
                }
                long now = System.currentTimeMillis();
                // Skips hiding the reply bar for 500 ms after scrollListViewToRightPosition moves
                // the list, so the scroll that reveals the row does not close the bar it was made
                // for.
                if(now - lastTimeScrollProgramatically>=500){
                    switch (scrollState){
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            hideReplyBar();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            hideReplyBar();
                            break;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }

        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
                // Load-more stays off while the refresh runs. Resetting lastId makes the fetch a
                // first page, and a non-empty result turns load-more back on.
                photoListView.disableLoadMore();
                lastId = 0;
                fetchPhotoList(false);
                Log.d(TAG, "==oo==start refresh, " + pullToRefreshListView);
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        // Rebuilds the adapter and reloads from the first page, then clears the flag so this
        // happens once per launch of another screen.
        if(refesh){
            refesh = false;
            lastId = 0;
            feedListAdapter = new FeedListAdapter(photoListView, this,this,height);
            photoListView.setAdapter(feedListAdapter);
            fetchPhotoList(false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Restores the normal title state. It sets the photo-wall title, shows the upload button,
     * hides the reply bar once it exists and makes the left title button finish the activity.
     */
    public void setTitle() {
        title.setText(R.string.photo_wall);
        uploadPhoto.setVisibility(View.VISIBLE);
        if(replyBar!=null){
            hideReplyBar();
        }
       if(titleView!=null){
           titleView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   FeedListUI.this.finish();
               }
           });
       }
        // The mail button opens the notification screen and sets refesh, so the list reloads when
        // this activity starts again.
        enableRightImageButton(true, R.drawable.btn_white_mail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startActivity(new Intent(FeedListUI.this, FeedNotificationUI.class));
                    refesh = true;
            }
        });
    }


    /**
     * The dialog is shown before its window content is set, so the option views are looked up in
     * the dialog's window. Both options launch AddPictureUI, differ only in the "isFrom" value (1
     * or 2), and set refesh so the wall reloads on return.
     */
    public void showItemOptions() {

        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        Window window = dlg.getWindow();
        window.setContentView(R.layout.option_select_picture);
        window.setGravity(Gravity.CENTER);

        LinearLayout fromLocation = (LinearLayout) window.findViewById(R.id.select_from_album_layout);
        fromLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                Intent intent = new Intent(FeedListUI.this,AddPictureUI.class);
                Bundle bundle = new Bundle();
                bundle.putInt("isFrom",1);
                intent.putExtras(bundle);
                startActivity(intent);
                refesh = true;
            }
        });

        LinearLayout photograph = (LinearLayout) window.findViewById(R.id.photograph_layout);
        photograph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                Intent intent = new Intent(FeedListUI.this,AddPictureUI.class);
                Bundle bundle = new Bundle();
                bundle.putInt("isFrom", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                refesh = true;
            }
        });
    }



    /**
     * Zero or a negative count hides the unread badge.
     */
    private void showNotificaionNum(int num) {
        if (num > 0) {
            notificationText.setVisibility(View.VISIBLE);
            notificationText.setText(String.valueOf(num));
        } else {
            notificationText.setVisibility(View.GONE);
        }
    }

    /**
     * Registering here and unregistering in onPause means onEvent is only delivered while the
     * activity is resumed. The badge starts from the stored count each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        int num = Preference.getPhotoNotificationNum();
        showNotificaionNum(num);
        EventBus.getDefault().register(this);
        onSwitchTo();
        MobclickAgent.onResume(this);
    }


    /**
     * With no rows yet there is nothing to refresh, because the first load from onCreate or
     * onStart is still running or has failed.
     */
    public void onSwitchTo() {
        if (feedListAdapter == null || feedListAdapter.getCount() == 0) {
            return;
        }
        refreshIfNeeded();
    }

    /**
     * Refreshes only when the stored unread flag is set. onRefreshComplete clears that flag after
     * a first page arrives.
     */
    public void refreshIfNeeded() {
        if (Preference.getPhotoFeedUnread()) {
            refreshListView();
        }
    }

    /**
     * An empty list is fetched directly with the loading view shown. Otherwise the pull-to-refresh
     * header is triggered, which calls onRefresh and then fetchPhotoList, unless a page request is
     * already running.
     */
    public void refreshListView() {
        if (feedListAdapter != null && feedListAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            fetchPhotoList(false);
        } else if (!loading && pullToRefreshListView != null){
            pullToRefreshListView.setRefreshing();
        }
    }




    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        MobclickAgent.onPause(this);
    }


    /**
     * Nulls the views and the adapter so that late callbacks, which check these fields for null,
     * skip their UI work. The pending page request is then cancelled.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        loading = false;
        feedListAdapter = null;
        replyBar = null;
        replyButton = null;
        photoListView = null;
        pullToRefreshListView = null;
        loadingView = null;
        if(replyEdit != null && replyEdit.getContext() == this){
            replyEdit = null;
        }
        if(photoListRequestHandle != null){
            photoListRequestHandle.cancel(true);
            photoListRequestHandle = null;
        }
    }

    /**
     * The event is handed to the main looper before the badge is touched, so the view is only
     * updated on the UI thread.
     */
    public void onEvent(final NewPhotoWallNotification event) {
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                showNotificaionNum(event.num);
            }
        });
    }


    private void openNotificationUI() {
        Intent intent = new Intent(this, FeedNotificationUI.class);
        startActivity(intent);
    }
    /**
     * Makes the left title button call onBack. setTitle, called later in onCreate, replaces that
     * listener with one that finishes the activity.
     */
    @Override
    public void enableTitleBack() {
        titleView = (LinearLayout) findViewById(R.id.title_left_image_btn);
        titleView.setVisibility(View.VISIBLE);
        titleView.setClickable(true);
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }
    /**
     * Acts only in floor mode. It quits the mode, resets the hint and hides the keyboard for both
     * the activity's edit box and the full-floor view's edit box.
     */
    @Override
    public void onBack() {

        if(feedListAdapter!=null){
            if(feedListAdapter.getInFloorMode()){
                feedListAdapter.quitFloorMode();
                if(replyEdit != null){
                    replyEdit.setHint(R.string.comment);
                }
                hideKeyboard(replyEdit);
                hideKeyboard(feedListAdapter.fullFloorView.replyEdit);
                setTitle();
            }
        }
    }

    /**
     * Does nothing when the layout has no right image button.
     */
    public void enableRightImageButton(boolean show, int resId, View.OnClickListener listener) {
        ImageView btn = (ImageView) findViewById(R.id.title_right_image_btn);
        if (btn != null) {
            btn.setOnClickListener(listener);
            btn.setImageResource(resId);
            if (show) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With create true, a new adapter replaces the current one before the request. The request
     * sends the current lastId, and startTime feeds the minimum refresh-indicator time in
     * onComplete.
     */
    public void fetchPhotoList(boolean create) {
        if(create){
            feedListAdapter = new FeedListAdapter(photoListView,this, this,height);
            photoListView.setAdapter(feedListAdapter);
        }

        Api api = Api.get();
        final long startTime = System.currentTimeMillis();
        loading = true;
        photoListRequestHandle = api.getFeedList(lastId, new ApiHandler() {

            @Override
            public void onSuccess(ApiResponse resp) {
                String json = resp.getResultString("feeds");
                try {
                    Feed[] trends = Model.gson().fromJson(json, Feed[].class);
                    if (trends != null && trends.length > 0) {
                        noPhotoTV.setVisibility(View.GONE);
                        photoListView.setVisibility(View.VISIBLE);
                        // On a first page, the old rows are cleared before the new ones are added.
                        // The feed is marked as read, and any "no more" footer left from an
                        // earlier empty page is removed.
                        if(lastId == 0) {
                            feedListAdapter.reset();
                            onRefreshComplete();
                            photoListView.removeFooterView(listFooterView);
                        }
                        feedListAdapter.addTrends(trends);
                        // Stores the cursor for the next onLoadMore.
                        lastId = resp.getResultInt("lastId");
                        photoListView.enableLoadMore();
                        if(loadingView!=null) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }

                    // An empty page ends paging. The "no more" footer is inflated only once and is
                    // reused after that; a first page with rows takes it away again.
                    if (trends == null || trends.length == 0) {
                        photoListView.disableLoadMore();
                        // An empty first page also clears the rows, so an emptied wall shows none
                        // of its old feeds.
                        if (lastId == 0) {
                            feedListAdapter.reset();
                        }
                        if (listFooterView == null) {
                            listFooterView = LayoutInflater.from(FeedListUI.this).inflate(
                                    R.layout.view_no_more, null);
                            ((TextView) listFooterView.findViewById(R.id.no_more)).setText(R.string.no_trend);
                            photoListView.addFooterView(listFooterView);
                        } else {
                            // Removing before adding keeps a single copy of the footer at the end
                            // of the list.
                            photoListView.removeFooterView(listFooterView);
                            photoListView.addFooterView(listFooterView);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and the list is left as it was.
                    Log.e(TAG, e.getMessage());
                }

            }


            @Override
            public void onNetworkFailre() {
                // setStatusText shows a tap-to-retry panel when the list is empty and a toast
                // otherwise.
                setStatusText(R.string.network_error);
                if(loadingView!=null){
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                setStatusText(R.string.server_error);
                if(loadingView!=null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ApiResponse resp) {
                setStatusText(resp.getErrorMessage());
                if(loadingView!=null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete() {
                // These views may already be null if the activity was destroyed while the request
                // ran.
                if(loadingView!=null){
                    loadingView.setVisibility(View.GONE);
                }
                if (photoListView != null) {
                    photoListView.onLoadMoreComplete();
                    long now = System.currentTimeMillis();
                    long delay = 0;
                    long duration = now - startTime;
                    // Keeps the refresh indicator up for at least one second: a 300 ms request
                    // gets a 700 ms delay, and a 1500 ms request gets none.
                    if (duration < 1000) {
                        delay = 1000 - duration;
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pullToRefreshListView != null) {
                                pullToRefreshListView.onRefreshComplete();
                            }
                        }
                    }, delay);

                }
                // Clears the handle and the flag so that refreshListView and onDestroy see that no
                // request is running.
                photoListRequestHandle = null;
                loading = false;
            }
        });

    }
    public void setStatusText(int textId) {
        setStatusText(getString(textId));
    }

    /**
     * Does nothing when the adapter is null. With no rows it shows the status panel, and tapping
     * the panel hides it and repeats the fetch with the same lastId; with rows it shows a toast.
     */
    protected void setStatusText(String text) {
        if(feedListAdapter!=null) {
            if (feedListAdapter.getCount() == 0) {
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
                        fetchPhotoList(false);
                    }
                });
            } else {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shows the jump-to-top label in place of the title and installs its touch listener again on
     * every call.
     */
    private void scrollToTop(final LoadMoreListView  threadListView){
        toTop.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        // a double tap within one second jumps back to the first item
        toTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    // The counters reset after every second press, fast or not. Presses at 0 ms
                    // and 1500 ms therefore do nothing, and the next two presses start a new pair.
                    onceClickTimes++;
                    if(onceClickTimes == 1){
                        firClick = System.currentTimeMillis();
                    }else if(onceClickTimes == 2){
                        secClick = System.currentTimeMillis();
                        System.out.println(firClick+"~~~~"+secClick);
                        if(secClick - firClick < 1000){
                            // The data set is refreshed before the jump to the first row, and the
                            // title then replaces the label.
                            feedListAdapter.notifyDataSetChanged();
                            photoListView.setSelection(0);
                            toTop.setVisibility(View.GONE);
                            title.setVisibility(View.VISIBLE);
                        }
                        onceClickTimes = 0;
                        firClick = 0;
                        secClick = 0;
                    }
                }

                // Consumes every touch on the label.
                return true;
            }
        });
    }

    /**
     * Loads page p of the floors for a feed into the given row. Branching uses the page p that
     * was asked for, since rows ask at the same time.
     */
    public void getFloorList(final int p,final View convertView,final FeedListAdapter.ViewHolder holder, final Feed feed){
        Api api = Api.get();
        // The request below reads this static field, which was just set to p.
        FeedListUI.currentPage = p;
        api.getTrendFloorList(feed.id, currentPage, new ApiHandler() {

            @Override

            public void onSuccess(ApiResponse resp) {

                String json = resp.getResultString("floors");

                FeedFloor[] floors = Model.gson().fromJson(json, FeedFloor[].class);

                List<FeedFloor> trendFloors = new ArrayList<FeedFloor>();

                // An empty page hides the row's load-more button. The row's spinner is still
                // hidden by onComplete.
                if(floors == null || floors.length == 0){
                    holder.loadMoreFloorsButton.setVisibility(View.GONE);
                    return;
                }
                for(FeedFloor floor: floors) {
                    trendFloors.add(floor);
                }

                int pageCount = resp.getResultInt("pageCount");
                int remain = resp.getResultInt("remain");
                // For page 1 with more than three floors, getMoreReplies renders the next seven
                // after the first three and arms the button. With three or fewer, the floors are
                // rendered only when the floor layout is shorter than their count times one floor
                // view's height: 3 floors of 100 px into a 200 px layout renders, because 200 <
                // 300.
                if(p == 1){
                    if(floors.length > 3){
                        if(remain==0){
                            holder.loadMoreFloorsButton.setVisibility(View.GONE);
                        }
                        getMoreReplies(convertView,holder, p,pageCount,feed,trendFloors,remain);
                    }else{
                        if(holder.feedListOfView != null && feedListAdapter!=null){
                            int hight = holder.floorLayout.getHeight();
                            int h = holder.feedListOfView.getHeight();
                            if(holder.floorLayout==null){
                                feedListAdapter.renderFloors(convertView, holder, trendFloors);
                            }else{
                                if(hight < floors.length * h){
                                    feedListAdapter.renderFloors(convertView,holder,trendFloors);
                                    holder.loadMoreFloorsButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }else {
                    // Later pages are appended, the next page is armed while the server reports
                    // floors remaining, and the list becomes the activity's floors field.
                    if(feedListAdapter!=null) {
                        feedListAdapter.renderMoreFloors(convertView, holder, trendFloors);
                    }
                    if(remain>0) {
                        getSeMoreReplies(convertView,holder,p+1,pageCount,feed,trendFloors,remain);
                    }else{
                        holder.loadMoreFloorsButton.setVisibility(View.GONE);
                    }
                    FeedListUI.this.floors=trendFloors;
                }
                holder.loading.setVisibility(View.GONE);
                // After a successful page the static counter points one past the page just loaded.
                currentPage++;
            }


            @Override
            public void onNetworkFailre() {
                Toast.makeText(FeedListUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                Toast.makeText(FeedListUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(ApiResponse resp) {
                Toast.makeText(FeedListUI.this,resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                // Hides the row's spinner for every outcome, including the failure callbacks
                // above.
                if(holder.loading!=null) {
                    holder.loading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Clears the unread flag and posts PictureFeedStateChanged so that EventBus subscribers can
     * update.
     */
    protected void onRefreshComplete() {
        Preference.setPhotoFeedUnread(false);
        EventBus.getDefault().post(new PictureFeedStateChanged());
    }

    /**
     * Copies up to the first three floors into a new list: five floors give indices 0 to 2, and an
     * empty input gives an empty list.
     */
    public static List<FeedFloor> getTop3(List<FeedFloor> trendFloors){
        List<FeedFloor> list;
        if(trendFloors.size()>0){
            int end = Math.min(trendFloors.size(),3);
            list = new ArrayList<FeedFloor>(trendFloors.subList(0, end));
        }else{
            list = new ArrayList<FeedFloor>();
        }
        return list;
    }

    /**
     * Copies at most seven floors starting at index 3. With 12 floors, end is min(9, 7) = 7 and
     * indices 3 to 9 are taken; with 5 floors, end is 2 and indices 3 to 4 are taken; an empty
     * input gives an empty list.
     */
    public static List<FeedFloor> getEnd7(List<FeedFloor> trendFloors){
        List<FeedFloor> list;
        if(trendFloors.size()>0){
            int end = Math.min(trendFloors.size()-3,7);
            list = new ArrayList<FeedFloor>(trendFloors.subList(3,end+3));
        }else{
            list = new ArrayList<FeedFloor>();
        }
        return list;
    }

    /**
     * On page 1 the count left to show is floorCount minus the three floors already on the row, so
     * 15 floors gives 12; on later pages it is the server's remain.
     */
    public void getMoreReplies(View convertView,FeedListAdapter.ViewHolder holder, int p, int pageCount, Feed trend,List<FeedFloor> trendFloors,int remain){
        int page = p;
        int lastCount;
        if(p==1){
            lastCount = trend.floorCount-3;
        }else {
            lastCount = remain;
        }
        holder.loadMoreFloorsButton.setVisibility(View.VISIBLE);
        // If the row's floor view belongs to a different picture, the row is showing another feed.
        // The view is hidden, the button switches to the retry label, and pages after the first
        // are fetched again.
        if(holder.feedListOfView != null && holder.feedListOfView.floor.pictureId!=trend.id){
            holder.feedListOfView.setVisibility(View.GONE);
            holder.loadMoreFloorsButton.setText(R.string.load_fail_and_click_to_try_again);
            if(p!=1) {
                getFloorList(p, convertView, holder, trend);
            }
        }else {
            // The button label embeds lastCount.
            holder.loadMoreFloorsButton.setText("查看剩余" + lastCount + "条评论");
            List<FeedFloor> endFloors = getEnd7(trendFloors);
            if(p == 1){
                // On page 1 the floors after the first three, up to seven, are appended to the
                // row. Page 2 is then armed on the button while floors remain.
                floors = endFloors;
                if(floors!=null) {
                    feedListAdapter.renderMoreFloors(convertView, holder, floors);
                }
                if(remain>0){
                    page++;
                    holder.loadMoreFloorsButton.setText("查看剩余"+remain+"条评论");
                    getSeMoreReplies(convertView,holder,page,pageCount,trend,trendFloors,remain);
                }else{
                    holder.loadMoreFloorsButton.setVisibility(View.GONE);
                }
            }
            if(trendFloors!=null && remain==0) {
                holder.loadMoreFloorsButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fetches nothing right away; it installs a click handler that fetches page p when the button
     * is tapped. The label is rewritten with remain except for page 2, where the caller has
     * already set it.
     */
    public void getSeMoreReplies(final View convertView,final FeedListAdapter.ViewHolder holder,final int p,int pageCount,final Feed trend,final List<FeedFloor> trendFloors,final int remain){
        if(pageCount!=0&&pageCount<p){
            holder.loadMoreFloorsButton.setVisibility(View.GONE);
        }
        holder.loadMoreFloorsButton.setVisibility(View.VISIBLE);
        if(p!=2){
            holder.loadMoreFloorsButton.setText("查看剩余" + remain + "条评论");
        }
        holder.loadMoreFloorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(p!=1) {
                    getFloorList(p, convertView, holder, trend);
                }
                // Once the collected floors reach the feed's floorCount, the button is hidden.
                if(trendFloors!=null && trendFloors.size()==trend.floorCount){
                    holder.loadMoreFloorsButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A feed-level reply passes show as true, so the bar stays open after sending. The hint names
     * toName, or is empty when toName is null. The keyboard then opens and the row is scrolled
     * into place above the bar.
     */
    public void replyFeed(Feed feed,int toId,String toName,int position,FeedListAdapter.ViewHolder holder) {
        this.toId = toId;
        showReplyBar(feed,true,holder);
        if(replyEdit!=null){
            if(toName != null) {
                replyEdit.setHint("回复" + toName + ":");
            }else{
                replyEdit.setHint("");
            }
        }
        holder.conevertView.getHeight();
        showKeyboard(replyEdit);
        scrollListViewToRightPosition(holder,position);
    }

    /**
     * The caller chooses through show whether the bar closes after a successful reply. The soft
     * input mode is set again so that the window keeps resizing for the keyboard.
     */
    public void replyFloor(Feed feed,String toName,int toId,boolean show,FeedListAdapter.ViewHolder holder){
        this.toId = toId;
        FeedListUI.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showReplyBar(feed,show,holder);
        if(toName != null){
            replyEdit.setHint("回复" + toName + ":");
        }else{
            replyEdit.setHint("");
        }
    }

    /**
     * The bar's views are looked up on first use. The button's listener is replaced on every call,
     * so it always sends for the latest feed, show value and row holder.
     */
    private void showReplyBar(final Feed feed,final  boolean show,final FeedListAdapter.ViewHolder holder) {
        if (replyBar == null) {
            replyBar = (RelativeLayout)findViewById(R.id.reply_bar);
            replyEdit = (EditText) findViewById(R.id.edit);
            replyButton = (Button) findViewById(R.id.btn_reply);
        }
        if(replyButton!=null){
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyButtonOnClick(feed,show,holder);
                }
            });
        }
        replyBar.setVisibility(View.VISIBLE);
    }

    void replyButtonOnClick(Feed feed,boolean show,FeedListAdapter.ViewHolder holder){
        // A blank reply after trimming is refused and the keyboard reopened. So is one that
        // StringUtil.containsAskContact flags when User.isFemale() is false.
        String content = replyEdit.getEditableText().toString().trim();
        if (content.length() == 0 || replyEdit == null) {
            Toast.makeText(this, R.string.confession_content_length_hint, Toast.LENGTH_SHORT).show();
            showKeyboard(replyEdit);
            return;
        }
        if (StringUtil.containsAskContact(content) && !User.isFemale()) {
            Toast.makeText(FeedListUI.this, R.string.reply_ask_contact_tip, Toast.LENGTH_LONG).show();
            showKeyboard(replyEdit);
            return;
        }
        // The progress dialog stays until ReplyApiHandler.onComplete dismisses it. The toId field
        // is read here, at send time.
        progressDialog = new CustomProgressDialog(this);
        String message = getString(R.string.replying);
        progressDialog.setMessage(message);
        progressDialog.show();
        pictureId = feed.id;
        Api api = Api.get();
        api.replyFeed(pictureId, content, toId, new ReplyApiHandler(toId,show,holder));
    }
    /**
     * Returns early once the activity has been torn down. With show false the bar closes, and with
     * show true it stays open with only the keyboard hidden, before the adapter updates the row.
     */
    public void onReplySuccess(ApiResponse resp,int toId,boolean show,FeedListAdapter.ViewHolder holder) {
        if(feedListAdapter == null || replyEdit == null){
            return;
        }
        replyEdit.setText("");
        if(!show){
            replyEdit.setHint("");
            hideReplyBar();
        }else {
            hideKeyboard(replyEdit);
        }
        feedListAdapter.onReplySuccesses(resp, toId, holder);
    }

    /**
     * Does nothing before the first showReplyBar has looked the bar up.
     */
    public void hideReplyBar() {
        if (replyBar != null) {
            hideKeyboard(replyEdit);
            replyBar.setVisibility(View.GONE);
        }
    }
    /**
     * Runs after the work already queued on this thread, and brings the upload button back once
     * the keyboard is hidden. A null edit box does nothing.
     */
    @Override
    public void hideKeyboard(final EditText edit) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (edit != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    uploadPhoto.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Focuses the edit box before asking for the keyboard, and hides the upload button while
     * typing.
     */
    @Override
    public void showKeyboard(final EditText edit) {
        Handler handler = new Handler();
        handler .post(new Runnable() {
            @Override
            public void run() {
                if (edit != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    edit.requestFocus();
                    inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    uploadPhoto.setVisibility(View.GONE);
                }
            }
        });

    }




    /**
     * targetY equals the list height minus the row height minus the bar height. A 600 px row, a
     * 1500 px list and a 100 px bar give 800, so the row ends 100 px above the list's bottom,
     * clear of the bar. The timestamp stops the scroll listener from hiding the bar during this
     * scroll.
     */
    private void scrollListViewToRightPosition(FeedListAdapter.ViewHolder holder,int position){
        int itemHeight = holder.conevertView.getHeight();
        int listHeight = photoListView.getHeight();
        int replyBarHeight = replyBar.getHeight();
        int targetY = -(itemHeight-listHeight) -replyBarHeight;
        lastTimeScrollProgramatically = System.currentTimeMillis();
        photoListView.smoothScrollToPositionFromTop(position+1,targetY);
    }

    /**
     * A resId of 0 keeps the current hint. replyBar and replyEdit must already have been looked up
     * by the feed-level showReplyBar.
     */
    public void showReplyBar(int resId) {
        if(resId != 0) {
            replyEdit.setHint(resId);
        }
        replyBar.setVisibility(View.VISIBLE);

    }

    public void showReplyBar(String hint) {
        replyEdit.setHint(hint);
        replyBar.setVisibility(View.VISIBLE);
    }

    /**
     * Continues from the lastId stored by the last successful page.
     */
    @Override
    public void onLoadMore() {
        fetchPhotoList(false);
    }


    /**
     * Returning false lets the touched views handle the event as usual.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                pointX = motionEvent.getRawX();
                pointY = motionEvent.getRawY();
            break;
        }
        return false;
    }
}
