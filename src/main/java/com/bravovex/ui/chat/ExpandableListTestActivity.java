/*
 * Shows the locally stored contacts in a list grouped under sticky headers that collapse and
 * expand, with a search box, a side letter bar that jumps to a letter's first row, and a floating
 * letter bubble. Loading runs on a worker thread that fills the static contacts list and then
 * posts message 1 to the hand handler. That handler builds a TestBaseAdapter on the UI thread,
 * shows the list and copies the adapter's letter index for the letter bar. When storage holds no
 * contacts, an error button fetches the server list, stores each contact locally, reloads and
 * posts message 1 again. Typing in the search box swaps in an adapter over name matches, and
 * clearing it restores the full list.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.Contact;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.MainTabUI;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.Header;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Also listens to scrolling, so stopping with the last row on screen appends more contacts from
 * storage after a one-second delay.
 */
public class ExpandableListTestActivity extends BaseActivity implements
        AbsListView.OnScrollListener {
    /**
     * Static, so the latest load is shared across instances and read by the handler and the search
     * watcher; each storage query replaces the whole list.
     */
    public static List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Holds the batch from queryOfSetLast(-1) that is appended when scrolling stops at the bottom.
     */
    private static List<Contact> lastContacts = new ArrayList<Contact>();
    private TestBaseAdapter mTestBaseAdapter;
    private ExpandableStickyListHeadersListView mListView;
    private Thread t;
    private Button error;
    /**
     * While true, onResume reloads contacts from storage in the background.
     */
    public static boolean refresh = false;
    private LetterListView letterListView;
    private TextView numTv;
    /**
     * Copied from the current adapter after each load and again on every letter touch, so it
     * follows whichever adapter is showing.
     */
    private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置
    private Handler handler;
    /**
     * Posted to handler, not started as a thread, so it runs on the UI thread and hides the
     * bubble.
     */
    private OverlayThread overlayThread; // 隐藏首字母对话框
    private TextView overlay; // 对话框首字母textview
    private WindowManager windowManager; // 设置对话框
    private WindowManager.LayoutParams lp;
    private String[] sections;// 存放存在的汉语拼音首字母
    private View searchView;
    private LinearLayout layout;
    /**
     * Weak keys let dropped row views be collected; the first height recorded for a view is kept
     * as its full expanded height.
     */
    WeakHashMap<View, Integer> mOriginalViewHeightPool = new WeakHashMap<View, Integer>();
    private EditText searchText;
    private ImageView searchIcon;
    private ProgressBar searchProgressBar;
    private ImageView closeImg;
    private Button chatBtn;
    private LinearLayout loadingView;
    private ProgressBar loadingBar;
    private boolean haveMoreData = true;
    private boolean paused = false;
    private TextView alphaTv;
    /**
     * Kept up to date by onScroll and compared with the adapter's last index when scrolling stops.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private List<Contact> searchContacts;// 搜索结果

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandable_sample);
        mListView = (ExpandableStickyListHeadersListView) findViewById(R.id.list);
        error = (Button) findViewById(R.id.error);
        letterListView = (LetterListView) findViewById(R.id.MyLetterListView01);
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        alphaTv = (TextView) findViewById(R.id.alpha_tv);

        // 设置后初始化数据
        loadingView.setVisibility(View.VISIBLE);
        chatBtn = (Button) findViewById(R.id.button_one);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With a pending refresh or a non-null list, the list is hidden and storage is queried on
        // a worker thread, and the handler shows the list again; otherwise message 1 is sent at
        // once.
        if (refresh || contacts != null) {
            // 在后台重新从本地加载联系人
            mListView.setVisibility(View.GONE);// 隐藏列表
            t = new Thread(new Runnable() {
                public void run() {
                    // Writes the shared static list off the UI thread; it is then read on the UI
                    // thread by the handler message sent next.
                    contacts = ContactStorage.query();
                    Message m = hand.obtainMessage(1);
                    hand.sendMessage(m);
                }
            });
            t.start();
        } else {
            // 直接发送消息配置list
            if (error != null) {
                error.setVisibility(View.GONE);
            }
            Message m = hand.obtainMessage(1);
            hand.sendMessage(m);
        }
        overlayThread = new ExpandableListTestActivity.OverlayThread();
        numTv = (TextView) findViewById(R.id.num);

        letterListView.setOnTouchingLetterChangedListener(new ExpandableListTestActivity.LetterListViewListener());
        // 以消除左侧空余，填充内容，替代单个标签
        numTv.setPadding(20, 30, 20, 30);
        numTv.setTextSize(17);
        numTv.setGravity(Gravity.CENTER);
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent and then added to the search container.
        searchView = mInflater.inflate(R.layout.titlebar_search, null);
        layout = (LinearLayout) findViewById(R.id.search);
        layout.addView(searchView);
        layout.setPadding(20, 10, 20, 10);
        // handler only posts and cancels the bubble-hiding runnable; load messages go to hand.
        handler = new Handler();
        searchText = (EditText) searchView.findViewById(R.id.search);
        // Needs searchText found first; the watcher it adds calls initSearch, which sets closeImg
        // before the watcher uses it.
        showSearchBar();
        // Adds the bubble to the window; onDestroy removes it again.
        initOverlay();
        // 点击header，展开或收起该分组
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View headerView,
                    int itemPosition, long headerId, boolean currentlySticky) {
                // Toggles the group whose header was tapped.
                if (mListView.isHeaderCollapsed(headerId)) {
                    mListView.expand(headerId);
                } else {
                    mListView.collapse(headerId);
                }
            }
        });

    }

    /**
     * Fetches every contact from the server, parses the contacts JSON array with the shared Gson,
     * inserts each non-null entry into local storage, then re-reads storage so the list shows all
     * stored rows, not only the fetched ones. Called from the retry button shown for an empty
     * list.
     */
    private void getContactList() {
        Api api = Api.get();
        api.getAllContactList(new ApiHandler() {// 获取默认聊天联系人
            @Override
            public void onSuccess(ApiResponse resp) {
                String dialogsJSON = resp.getResultString("contacts");
                Contact[] cons = Model.gson().fromJson(dialogsJSON, Contact[].class);
                // A missing or empty array leaves the list as it was; only the error button is
                // hidden, and onComplete hides the spinner.
                if (cons != null && cons.length > 0) {
                    for (int i = 0; i < cons.length; i++) {// 遍历上面获取到的通信录
                        Contact contact = cons[i];
                        if (contact == null) {
                            continue;
                        }
                        contact.insert();// 不为空则插入本地通信录
                    }
                    contacts = ContactStorage.query();
                    // Sent through the handler so the adapter is rebuilt in the UI message loop.
                    hand.sendEmptyMessage(1);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
                if (error != null) {
                    error.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ApiResponse resp) {
                Log.d("", resp.toString());
                // Shows the retry button again; its click listener was set when the empty list was
                // handled.
                error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                Log.d("", error.toString());
                ExpandableListTestActivity.this.error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNetworkFailre() {
                Log.d("", "networkfailre");
                ExpandableListTestActivity.this.error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                // Hides the spinner here too; the success path hides it only when contacts were
                // received.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    public static ExpandableListTestActivity newInstance() {
        ExpandableListTestActivity contactUI = new ExpandableListTestActivity();
        return contactUI;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from storage on each resume while the shared flag is set.
        if (refresh) {
            refresh();
        }
    }

    /**
     * Same background load as in onCreate; each call replaces t, so onPause interrupts only the
     * latest thread.
     */
    public void refresh() {
        t = new Thread(new Runnable() {
            public void run() {
                contacts = ContactStorage.query();
                Message m = hand.obtainMessage(1);
                hand.sendMessage(m);
            }
        });
        t.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void queryContacts() {
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        if (t != null) {
            t.interrupt();
        }
        // With the adapter reference cleared, onScrollStateChanged skips loading more until a
        // handler message or a search edit builds a new adapter.
        mTestBaseAdapter = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bubble was added to the window itself, not to the layout, so it is removed here.
        windowManager.removeView(overlay);
    }
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (mTestBaseAdapter != null) {
            // For 50 rows this is 49.
            int itemsLastIndex = mTestBaseAdapter.getCount() - 1;
            switch (scrollState) {// 当不滚动时
                case SCROLL_STATE_IDLE:// 是当屏幕停止滚动时为0,没有滚动
                    // 判断是否滚动到底部
                    if (visibleLastIndex == itemsLastIndex) {
                        // 当前页面最后的Position等于整个list最后项的Position
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The result also replaces the shared lastContacts.
                                lastContacts = Contact.storage().queryOfSetLast(-1);
                                mTestBaseAdapter.addContact(lastContacts);// 加载更多
                            }
                        }, 1000);
                    }
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // Example: first visible row 10 with 8 rows shown gives 17.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Before each edit the current adapter is reset, on each edit an adapter over contacts whose
     * names match the text is set, and after the edit the clear icon is shown or, for blank text,
     * the full list comes back.
     */
    protected void showSearchBar() {// 监控搜素框内容变化触发过滤
        searchText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Runs on every edit, finding the views and attaching the clear listener again;
                // closeImg is only assigned there, so this must come before its use below.
                initSearch();// 初始化搜索栏控件
                // Text of only spaces counts as empty and restores the full list.
                if (searchText.getText().toString().trim().length() != 0) {
                    closeImg.setVisibility(View.VISIBLE);
                } else {
                    closeImg.setVisibility(View.GONE);
                    if (contacts != null) {// 恢复显示
                        mTestBaseAdapter = new TestBaseAdapter(ExpandableListTestActivity.this,
                                contacts, mListView, MainTabUI.getMainTabUI());
                        mListView.setAdapter(mTestBaseAdapter);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (mTestBaseAdapter != null) {
                    mTestBaseAdapter.reset();
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged, so for empty text a filtered adapter
                // is set first and then replaced by the full list.
                searchContacts = Contact.storage().fetchByName(s.toString());// 根据搜索框内容过滤
                if (searchContacts.size() == 0) {
                }
                mTestBaseAdapter = new TestBaseAdapter(ExpandableListTestActivity.this, searchContacts,
                        mListView, MainTabUI.getMainTabUI());
                mListView.setAdapter(mTestBaseAdapter);
            }

        });

    }

    protected void hideKeyboard(final EditText edit) {// hide soft input
        // Posted to a fresh Handler so hiding runs in a later turn of the UI message loop rather
        // than inside the current touch callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (edit != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    protected void initSearch() {
        searchIcon = (ImageView) searchView.findViewById(R.id.icon_search);
        searchProgressBar = (ProgressBar) searchView
                .findViewById(R.id.search_loadng);
        closeImg = (ImageView) searchView.findViewById(R.id.close);
        closeImg.setOnClickListener(new View.OnClickListener() {// 清空搜索框
                    public void onClick(View v) {
                        // Clearing the text fires the watcher, which hides this icon and restores
                        // the full list.
                        searchText.setText(null);
                        searchText.setHint(R.string.contact_search_hint);
                    }
                });
        searchProgressBar = (ProgressBar) searchView.findViewById(R.id.search_loadng);
    }

    /**
     * The bubble is its own window that is neither focusable nor touchable, so touches reach the
     * letter bar and list beneath it. It is sized to its text and starts invisible; letter touches
     * show it and OverlayThread hides it.
     */
    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView) inflater.inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }
    /**
     * Created during construction on the main thread, so its messages are handled there even when
     * a loader thread sends them.
     */
    Handler hand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {// 配置list，并动态设置显示
                case 1:
                    if (contacts != null) {
                        // An empty list shows the retry button wired to fetch from the server; an
                        // adapter with no rows is still set below.
                        if (contacts.size() == 0) {
                            error.setVisibility(View.VISIBLE);

                            error.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ExpandableListTestActivity.this.error.setVisibility(View.GONE);
                                    loadingView.setVisibility(View.VISIBLE);
                                    getContactList();
                                }

                            });
                        }else if (error!= null){
                            error.setVisibility(View.GONE);
                        }
                        mTestBaseAdapter = new TestBaseAdapter(ExpandableListTestActivity.this,
                                contacts, mListView, MainTabUI.getMainTabUI());
                        mListView.setAdapter(mTestBaseAdapter);
                        // Fast scroll is off above 200 contacts and on otherwise: 201 disables it,
                        // 200 enables it.
                        if (contacts.size() > 200) {
                            mListView.setFastScrollEnabled(false);
                        } else {
                            mListView.setFastScrollEnabled(true);
                        }
                        mListView.setVisibility(View.VISIBLE);
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // Gives the letter bar the index of the adapter just set.
                        alphaIndexer = mTestBaseAdapter.alphaIndexer;
                        sections = mTestBaseAdapter.sections;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refreshes the letter index from the current adapter, scrolls to the first row of the touched
     * letter and shows the bubble for 500 ms; a letter with no contacts still shows the bubble but
     * does not scroll.
     */
    private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            if (mTestBaseAdapter != null) {
                // Called for its effect on the adapter's alphaIndexer and sections, which are read
                // right after.
                mTestBaseAdapter.getSectionIndices();
                alphaIndexer = mTestBaseAdapter.alphaIndexer;
                sections = mTestBaseAdapter.sections;
            }
            if (alphaIndexer != null && sections != null) {
                if (alphaIndexer.size() > 0) {// 确保hashmap中有字母Key，并设置字母对话框可见
                    hideKeyboard(searchText);// 收起键盘
                    if (alphaIndexer.get(s) != null) {// 判断是否定位到有人的首字母
                        int position = alphaIndexer.get(s);
                        mListView.setSelection(position);// 滚动到相应位置
                        overlay.setText(sections[position]);// 显示首字母
                        overlay.setVisibility(View.VISIBLE);// 设置字母对话框可见
                        // Dropping the pending hide first lets repeated touches restart the 500
                        // ms.
                        handler.removeCallbacks(overlayThread);
                        handler.postDelayed(overlayThread, 500);
                    } else {
                        overlay.setText(s);// 显示首字母
                        overlay.setVisibility(View.VISIBLE);// 设置字母对话框可见
                        // No earlier hide is removed here, so the bubble hides when the oldest
                        // pending one runs.
                        handler.postDelayed(overlayThread, 500);// 延迟500ms后隐藏字母对话框
                    }
                }
            }

        }

    }

    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * Animates a row's height for expand (animType 0) or collapse (1) over 200 ms by rewriting its
     * layout height on each frame.
     */
    class AnimationExecutor implements
            ExpandableStickyListHeadersListView.IAnimationExecutor {

        @Override
        public void executeAnim(final View target, final int animType) {
            // animType 0 为展开动画, 1 为收起动画
            float animStartY;
            float animEndY;

            // Expanding a view that is already visible, or collapsing one that is not, does
            // nothing.
            if (0 == animType && View.VISIBLE == target.getVisibility()) {
                return;
            }

            if (1 == animType && View.VISIBLE != target.getVisibility()) {
                return;
            }

            // 保存原始的View高度, 用于还原View高度
            if (null == mOriginalViewHeightPool.get(target)) {
                mOriginalViewHeightPool.put(target, target.getHeight());
            }
            final int viewHeight = mOriginalViewHeightPool.get(target);

            // 定义动画开始和结束高度
            animStartY = 0 == animType ? 0 : viewHeight;
            animEndY = 0 == animType ? viewHeight : 0;

            final ViewGroup.LayoutParams lp = target.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofFloat(animStartY, animEndY);
            // expand或collpase动画间隔
            animator.setDuration(200);
            // Made visible before starting so an expanding row is laid out while its height grows
            // from 0.
            target.setVisibility(View.VISIBLE);

            animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator bindAnimator) {

                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator bindAnimator) {
                    if (0 == animType) {
                        target.setVisibility(View.VISIBLE);
                    } else {
                        target.setVisibility(View.GONE);
                    }
                    // 回收View高度
                    target.getLayoutParams().height = viewHeight;
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                }
            });
            // 计算并重新设置View的高度
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator innerAnimator) {
                    // The animated float is cut to whole pixels, e.g. 59.7 becomes 59.
                    lp.height = ((Float) innerAnimator.getAnimatedValue()).intValue();
                    target.setLayoutParams(lp);
                    target.requestLayout();
                }
            });
            animator.start();
        }

    }
}
