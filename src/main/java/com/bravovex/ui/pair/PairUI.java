/*
 * Shows a stack of recommended profiles, called pairs, that the user swipes through, with a
 * loading view in front while a batch is being fetched. onCreateView builds the views once and
 * schedules loadPairs. loadPairs needs a location first, so without one it sets loadPending and
 * asks the Tencent location manager; locationFetched then runs the pending load and stops updates.
 * A successful response is parsed into Pair objects, and unseen ones with pictures are appended to
 * pairQueue and pairMap, which CardStackView holds by reference. After a minimum loading time,
 * renderPairs reveals the stack, or showError turns the loading view into a tap-to-retry prompt.
 * Server responses can also replace the static alert texts, and the login, bind and
 * activity-result callbacks change the friend filter and reload.
 */
package com.bravovex.ui.pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.base.statistics.PairStatistics;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.event.PairSuccess;
import com.bravovex.model.Model;
import com.bravovex.model.Pair;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.auth.LoginHandler;
import com.bravovex.ui.auth.RennAuth;
import com.bravovex.ui.base.image.CircularImage;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.chat.ChatUI;
import com.bravovex.ui.setting.EditProfileUI;
import com.google.gson.JsonSyntaxException;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements LoginHandler so that the bind flow started in bindRenn reports back through the
 * onOpenAuth and onLogin callbacks at the end of the class.
 */
public class PairUI extends Fragment implements LoginHandler {
    public static final String KEY_FOR_LIST_IN_STATE = "list";
    public final static String TAG = PairUI.class.getSimpleName();
    /**
     * Passed to MainTabUI.isActive by isActive() to ask whether this tab is the one showing.
     */
    public static final int TAB_INDEX = 0;

    /**
     * Static, so it holds across fragment instances in the same process; once true, the preference
     * is not read again before showing the guide.
     */
    private static boolean firstPairShowGuideShown = false;

    /**
     * Pair ids already queued or shown, each stored with the value 1; loadPairs skips any id
     * present here. onCreate creates it, so it outlives view recreation, and a filter change in
     * onActivityResult replaces it.
     */
    private HashMap<String, Integer> alreadyHere;
    private PairLoadingView loadingView;
    private CardStackView cardStackView;
    private TextView pageTitle;
    private TextView selectTv;
    private TextView historyTv;

    /**
     * True while the loading view is up. It stops playLoadingAnimation from running twice, makes
     * renderPairs take the animated switch, and is the only state in which showError changes
     * anything.
     */
    private boolean playLoading;
    /**
     * Shared by reference with CardStackView. Replacing it requires handing the new list to the
     * stack again, as onActivityResult does.
     */
    private LinkedList<Pair> pairQueue;
    /**
     * Id-to-pair lookup that is filled alongside pairQueue and shared with CardStackView the same
     * way.
     */
    private HashMap<String, Pair> pairMap;
    private TencentLocationRequest locationRequest;

    /**
     * Duration in milliseconds of the slide between the loading view and the card stack.
     */
    private static final long SLIDE_DURATION_IN = 1000;
    protected static final int MAX_RETRY_TIMES = 5;
    /**
     * Taps on the loading view counted within a 250 ms window; loading() uses it to tell a single
     * tap from a double tap.
     */
    private int onceClickTimes;

    /**
     * Wall-clock milliseconds of the last request. A value of 0 means no request yet, which
     * onResume treats as nothing to refresh.
     */
    private long lastFetchTime;
    private RelativeLayout rootView;


    /**
     * Set on the first good fix and never reset, so every later loadPairs reuses that same
     * location.
     */
    private boolean locationFetched;

    private TencentLocation location;

    /**
     * Code of the last onError response, reset to 0 on success. While it is 10306, a single tap on
     * the loading view does nothing, a double tap reloads, and the retry hint changes.
     */
    private int lastErrorCode;
    /**
     * Set when loadPairs had to wait for a location; locationFetched clears it and makes the
     * deferred call.
     */
    private boolean loadPending;
    public static  int time = 0;
    public static  int times = 0;
    /**
     * Request code for ProfileUI; onActivityResult reads its like, pass and delete extras.
     */
    public static int REQ_PROFILE = 1001;
    /**
     * The static alert texts stay null until a response supplies them through
     * putAlertParamsFromResp. The getters below fall back to string resources while they are null.
     */
    private static String likeAlertTitle;
    private static String nopeAlertTitle;
    private static String likeAlertMessage;
    private static String nopeAlertMessage;
    private static String  viewTip;

    /**
     * Request code used when opening PairSettingUI. An OK result resets all pair state and
     * reloads.
     */
    private static final int REQ_SHOW_RENREN = 2000;

    /**
     * Returns the server-supplied title if one has been received in this process, else the bundled
     * resource string; the other getters follow the same rule.
     */
    public static String getLikeAlertTitle(Context ctx) {
        return (likeAlertTitle != null) ? likeAlertTitle : ctx
                .getString(R.string.pair_like_title);
    }

    public static String getNopeAlertTitle(Context ctx) {
        return (nopeAlertTitle != null) ? nopeAlertTitle : ctx
                .getString(R.string.pair_nope_title);
    }

    public static String getLikeAlertMessage(Context ctx) {
        return (likeAlertMessage != null) ? likeAlertMessage : ctx
                .getString(R.string.first_time_click_like_tip);
    }

    public static String getNopeAlertMessage(Context ctx) {
        return (nopeAlertMessage != null) ? nopeAlertMessage : ctx
                .getString(R.string.first_time_click_nope_tip);
    }

    public static String getViewTip(Context ctx) {
        return (viewTip != null) ? viewTip : ctx.getString(R.string.guide_pair_card_tip);
    }


    /**
     * The seen-id map is built here rather than in onCreateView, so it survives destruction and
     * recreation of the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alreadyHere = new HashMap<String, Integer>();
    }

    /**
     * The first view creation waits 1000 ms before loading, and later creations wait 500 ms.
     */
    private boolean firstCreateView = true;

    /**
     * If rootView is still set, it is detached from its old parent and returned as is, because a
     * view can belong to only one parent. Otherwise the layout is inflated and wired up.
     * onDestroyView clears rootView, so a destroyed view is always rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = (RelativeLayout) inflater.inflate(R.layout.activity_pair, container, false);
            pageTitle = (TextView) rootView.findViewById(R.id.title);

            loadingView = (PairLoadingView) rootView
                    .findViewById(R.id.pair_loading_view);
            cardStackView = (CardStackView) rootView
                    .findViewById(R.id.pair_card_stack);
            //filter条件
            selectTv = (TextView) rootView.findViewById(R.id.select);
            historyTv = (TextView) rootView.findViewById(R.id.history);

            // The queue and map must exist and be given to the stack before any load can add to
            // them.
            pairQueue = new LinkedList<Pair>();
            pairMap = new HashMap();
            cardStackView.setPairUI(this);
            cardStackView.setPairQueue(pairQueue);
            cardStackView.setPairMap(pairMap);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Unregistered in both onDestroyView and onDestroy.
            EventBus.getDefault().register(cardStackView);
            // Shows the loading view before the first request, so that renderPairs later takes the
            // animated switchToCardStack path.
            playLoadingAnimation();
            int delayed = 500;
            if (firstCreateView) {
                delayed = 1000;
                firstCreateView = false;
            }
            // 加来这句话是因为有可能此用户的实例在此时为空
            User.current();

            // The first load is deferred by the delay chosen above rather than run during view
            // creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPairs();
                }
            }, delayed);
            // Taps on the loading view go through loading(), which separates single taps from
            // double taps.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loading();
                }
            });
            // Opened for result so that onActivityResult can clear the stack and reload under the
            // new filter.
            selectTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), PairSettingUI.class);
                    PairUI.this.startActivityForResult(i, REQ_SHOW_RENREN);
                    PairStatistics.filterButtonClicked(getActivity());
                }
            });
            historyTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), PairHistoryUI.class);
                    PairUI.this.startActivity(i);
                }
            });
        }
        return rootView;
    }

    /**
     * First tap: the count becomes 1, a reset to 0 is scheduled 250 ms later, and unless the last
     * error was 10306 a reload starts at once. A second tap inside those 250 ms makes the count 2.
     * With error 10306, it sets the current user's showFriend to 0, saves the user, retitles and
     * reloads. Further taps do nothing until the reset runs.
     */
    private void loading() {
        onceClickTimes++;
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                onceClickTimes = 0;
            }
        };

        if (onceClickTimes == 1) {
            handler.postDelayed(r, 250);
            if (lastErrorCode != 10306) { //双击应该改变过滤条件
                playLoadingAnimation();
                loadPairs();
            }
        } else if (onceClickTimes == 2) {
            if (lastErrorCode == 10306) {
                onceClickTimes = 0;
                if (lastErrorCode == 10306) {
                    User user = User.current();
                    user.showFriend = 0;
                    User.current(user);
                    setTitle(R.string.miss);
                    playLoadingAnimation();
                    loadPairs();
                }
            }
        }
    }

    /**
     * Ids of cards still on the stack are removed from the seen map so a later fetch can offer
     * them again. The views and shared lists are then nulled, and the onSuccess callback checks
     * for a null stack and returns early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cardStackView != null) {
            List<Pair> pairs = cardStackView.getPairs();
            for (Pair pair : pairs) {
                alreadyHere.remove(pair.id);
            }
            cardStackView.onDestroy();
        }
        EventBus.getDefault().unregister(cardStackView);
        rootView = null;
        loadingView = null;
        cardStackView = null;
        pairMap = null;
        pairQueue = null;
    }

    /**
     * Set only by showNeedUpdateProfileDialog and never cleared, so that dialog appears at most
     * once per fragment instance.
     */
    private CustomDialog.Builder builder;

    /**
     * Lets the user choose between all recommendations (showFriend 0) and friends only (showFriend
     * 1). Both choices that reload clear firstAlertMessage and save the user. Choosing friends
     * only without a positive rennId opens the bind dialog instead.
     */
    private void showWheatherShowRennFriendAlertView(String message){
        CustomDialog.Builder builder = new CustomDialog.Builder(
                getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.show_all,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        User user = User.current();
                        user.firstAlertMessage = null;
                        user.showFriend = 0;
                        User.current(user);
                        loadPairs();
                    }
                });
        builder.setNegativeButton(R.string.just_show_renren_friends,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        User user = User.current();
                        if (user!=null && user.rennId>0){
                            user.showFriend = 1;
                            user.firstAlertMessage = null;
                            User.current(user);
                            loadPairs();
                        }else {
                            // The bind dialog opens 200 ms later, after this dialog has been
                            // dismissed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showNeedBindRennDialog("显示人人好友需要绑定人人账号");
                                }
                            }, 200);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * The fragment receives PairSuccess events only between onResume and onPause. If the loading
     * view is still up and the last request started more than 30 s ago, the load is retried; for
     * example, returning 45 s after a stalled request triggers one.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        long now = System.currentTimeMillis();
        if (playLoading) {
            if (lastFetchTime > 0 && (now - lastFetchTime) > 30000) {
                loadPairs();
            }
        }
        // Page statistics paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("Pair"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        MobclickAgent.onPageEnd("Pair");
    }

    /**
     * Location updates are removed here as well, covering the case where no fix ever arrived and
     * locationFetched never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cardStackView != null) {
            EventBus.getDefault().unregister(cardStackView);
            cardStackView.onDestroy();

        }
        TencentLocationManager locationManager = TencentLocationManager
                .getInstance(getActivity());
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Without a location, this only marks the load as pending and starts location updates, and
     * locationFetched calls it again. With a location, it requests recommendations with the user's
     * showFriend flag, or 0 when there is no current user. No request is sent if location is null.
     */
    public void loadPairs() {
        if (!locationFetched) {
            loadPending = true;
            fetchLocation();
        } else {
            // Stamped before the request, so onResume's 30-second check measures from when the
            // request began.
            lastFetchTime = System.currentTimeMillis();
            // Start time used to keep the loading view up for at least 1500 ms in total.
            final long before = System.currentTimeMillis();
            Api api = new Api(getActivity());
            User user = User.current();
            int show = 0;
            if (user!=null){
                show = user.showFriend;
            }
            if (location!=null){
                api.fetchRecommendUsers(location.getLatitude(),
                        location.getLongitude(),show,
                        new ApiHandler() {

                            @Override
                            public void onSuccess(ApiResponse resp) {
                                // The view was destroyed while the request was in flight, so there
                                // is nothing to fill.
                                if (cardStackView == null) {
                                    return;
                                }
                                lastErrorCode = 0;
                                String pairsJSON = resp
                                        .getResultString("users");
                                int num = 0;
                                // Alert texts are taken even when the users list is empty.
                                putAlertParamsFromResp(resp);
                                if (!TextUtils.isEmpty(pairsJSON)) {
                                    try {
                                        Pair[] pairs = Model
                                                .gson()
                                                .fromJson(pairsJSON,
                                                        Pair[].class);
                                        Integer i ;
                                        // Seconds since the epoch, compared with the values stored
                                        // in alreadyHere.
                                        int now = (int) (System.currentTimeMillis() / 1000);
                                        for (Pair pair : pairs) {
                                            if (alreadyHere != null && (i = alreadyHere.get(pair.id))!=null&&now - i < 3600) {
                                                continue;
                                            }
                                            // Pairs without pictures are dropped. Because each
                                            // queued id is recorded at once, an id repeated within
                                            // the same response is queued only once.
                                            if (pair.pictures != null
                                                    && pair.pictures.size() > 0) {
                                                if (alreadyHere.get(pair.id) == null ) {
                                                    pairQueue.add(pair);
                                                    pairMap.put(pair.id, pair);
                                                    num++;
                                                    if (alreadyHere != null){
                                                        alreadyHere.put(pair.id,1);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JsonSyntaxException e) {
                                        showError(R.string.pair_server_error);
                                    }
                                }
                                // Pads the wait to the 1500 ms minimum. For example, a reply after
                                // 400 ms waits 1100 ms more, and a reply after 2000 ms gives -500,
                                // which is clamped to 0.
                                long now = System.currentTimeMillis();
                                long delayed = 1500 - (now - before);
                                delayed = Math.max(delayed, 0);
                                Log.d(TAG, "oops - fetchRecommendUsers: " + num);
                                final int f = num;
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A batch that added nothing ends as a no-more-pairs error
                                        // on the loading view.
                                        if (f > 0) {
                                            renderPairs();
                                        } else {
                                            showError(R.string.pair_no_more);
                                        }
                                    }
                                }, delayed);
                            }

                            @Override
                            public void onNetworkFailre() {
                                showError(R.string.network_error);
                            }

                            @Override
                            public void onError(ApiResponse resp) {
                                // Code 10305 also opens the profile-completion dialog and 11106
                                // opens the bind dialog. In every case the server message, or a
                                // generic text when it is null, goes to the loading view. The
                                // launcher is opened only when the response needs login, there is
                                // no current user and the fragment is attached.
                                lastErrorCode = resp.getCode();
                                String message = resp.getErrorMessage();
                                if(resp.getCode()==10305){
                                    showNeedUpdateProfileDialog(message);
                                }
                                if(resp.getCode()==11106){
                                    showNeedBindRennDialog(message);
                                }
                                if (message == null) {
                                    showError(R.string.pair_server_error);
                                } else {
                                    showError(message);
                                }
                                if (resp.needLogin() && User.current()==null&&PairUI.this.isAdded()){
                                    Intent intent = new Intent(PairUI.this.getActivity(), LauncherUI.class);
                                    intent.putExtra("justlogin", true);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                // Status codes below 500 are reported as network errors, and 500
                                // or higher as server errors.
                                if (statusCode < 500) {
                                    showError(R.string.network_error);
                                } else {
                                    showError(R.string.pair_server_error);
                                }
                            }
                        });
            }

        }
    }

    /**
     * Each key overwrites its static text only when present, so a response without a key keeps the
     * text received earlier.
     */
    protected void putAlertParamsFromResp(ApiResponse resp) {
        String str = resp.getResultString("likeAlertTitle");
        if (str != null) {
            likeAlertTitle = str;
        }
        str = resp.getResultString("likeAlertMessage");
        if (str != null) {
            likeAlertMessage = str;
        }
        str = resp.getResultString("nopeAlertTitle");
        if (str != null) {
            nopeAlertTitle = str;
        }
        str = resp.getResultString("nopeAlertMessage");
        if (str != null) {
            nopeAlertMessage = str;
        }

        str = resp.getResultString("viewTip");
        if (str != null) {
            viewTip = str;
        }

    }

    /**
     * Marks an id as seen so loadPairs will not queue it again; does nothing while the map is
     * null.
     */
    public void addToAlreadyHere(String pairId) {
        if (alreadyHere != null) {
            alreadyHere.put(pairId, 1);
        }
    }

    /**
     * Forgets an id so a later fetch may queue it again.
     */
    public void removeFromAlreadyHere(String pairId){
        if (alreadyHere != null) {
            alreadyHere.remove(pairId);
        }
    }

    public static boolean isActive() {
        return (MainTabUI.isActive(TAB_INDEX));
    }

    /**
     * Shows the loading view and reloads 300 ms later.
     */
    public void retry() {
        playLoadingAnimation();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadPairs();
            }
        }, 300);
    }

    /**
     * The first batch after loading slides the stack in; batches that arrive while the stack is
     * already showing only top it up. Both paths end by clearing playLoading and showing the
     * stack.
     */
    private void renderPairs() {
        if (playLoading) {
            switchToCardStack();
            playLoading = false;
        } else {
            if (cardStackView != null) {
                cardStackView.fillCardQueue();
            }
        }
        hideLoadingView();
    }

    /**
     * Does nothing if loading is already playing or the views are gone, so repeated calls are
     * harmless.
     */
    public void playLoadingAnimation() {
        if (!playLoading && (cardStackView != null && loadingView != null)) {
            playLoading = true;
            loadingView.show();
            cardStackView.hide();
        }
    }

    public void hideLoadingView() {
        playLoading = false;
        if (cardStackView != null && loadingView != null) {
            loadingView.hide();
            cardStackView.show();
        }
    }

    /**
     * Falls back to the MainTabUI instance for a Context when the fragment is detached. The
     * loading view slides out and the stack slides in over SLIDE_DURATION_IN, both with an
     * overshoot interpolator.
     */
    public void switchToCardStack() {
        Context context = getActivity();
        if (context == null) {
            context = MainTabUI.instance();
        }
        AnimationSet set = new AnimationSet(true);
        if (loadingView != null) {
            Animation anim = AnimationUtils.loadAnimation(context,
                    R.anim.push_down_out);
            loadingView.setAnimation(anim);
            anim.setDuration(SLIDE_DURATION_IN);
            set.addAnimation(anim);
            anim.setInterpolator(new AnticipateOvershootInterpolator(2.5f));
            loadingView.hide();
        }

        if (cardStackView != null) {
            cardStackView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context,
                    R.anim.push_down_in);
            anim.setDuration(SLIDE_DURATION_IN);
            cardStackView.setAnimation(anim);
            set.addAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    // The stack is filled as its slide starts, so cards are present while it moves
                    // in.
                    cardStackView.fillCardQueue();
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // 动画结束时显示提示
                    if (!firstPairShowGuideShown) {
                        // The stored preference decides whether the guide was already shown in an
                        // earlier run; the flag is saved before showGuide is called.
                        firstPairShowGuideShown = Preference.getFirstTimeGuideShownForPair();
                        if (!firstPairShowGuideShown) {
                            Preference.setFirstTimeGuideShownForPair(true);
                            firstPairShowGuideShown = true;
                            showGuide();
                        }
                    }
                }
            });
            set.setDuration(SLIDE_DURATION_IN);
            anim.setInterpolator(new AnticipateOvershootInterpolator(2.5f));
            set.start();
        }
    }


    /**
     * MainTabUI.showGuide is only called while the fragment is attached.
     */
    private void showGuide() {
        if (isAdded()){
            MainTabUI.showGuide();
        }
    }

    /**
     * Posted to the handler so the string lookup and display happen on a later loop pass, and only
     * if the fragment is still attached then; getString would fail once detached.
     */
    public void showError(final int id) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()){
                    String msg = getString(id);
                    showError(msg);
                }
            }
        });

    }

    /**
     * Acts only while the loading view is up. The retry hint matches loading(): a double-tap hint
     * after error 10306 and a tap hint otherwise. Clearing playLoading makes later errors in the
     * same round do nothing and lets the next tap show the loading view again.
     */
    public void showError(String msg) {
        if (msg != null) {
            if (playLoading && loadingView != null) {
                if (lastErrorCode == 10306) {
                    loadingView.showRetryTipText("双击头像重试");
                } else {
                    loadingView.showRetryTipText("点击头像重试");
                }
                playLoading = false;
                loadingView.showErrorText(msg);
                loadingView.stopAnimation();
            }
        }
    }

    /**
     * The positive button opens EditProfileUI when the current user has a non-empty school.
     * Otherwise it opens SelectSchoolUI with setMode true.
     */
    public void showNeedUpdateProfileDialog(String message) {
        if (this.isAdded()&&builder==null) {
            builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(R.string.tip);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.set_profile,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            User user = User.current();
                            if (user!=null && user.school!=null && user.school.length()>0){
                                Intent intent=new Intent(PairUI.this.getActivity(),EditProfileUI.class);
                                PairUI.this.startActivity(intent);
                            }else{
                                Intent intent=new Intent(PairUI.this.getActivity(),SelectSchoolUI.class);
                                intent.putExtra("setMode", true);
                                PairUI.this.startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * A new builder is made on each call, so this dialog can appear every time it is asked for
     * while the fragment is attached.
     */
    public void showNeedBindRennDialog(String message) {
        if (this.isAdded()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(R.string.tip);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.bind_renren,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            bindRenn();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }
    /**
     * EventBus delivers this on the posting thread, so the dialog work is posted to the main
     * looper. Only the first talk in the event is shown. Both avatars are set only when the
     * current user has one; the contact name is always set.
     */
    public void onEvent(final PairSuccess event) {
        Handler mHandler = new Handler(getActivity().getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()){
                    final Talk talk = event.talkList.get(0);
                    final AlertDialog dlg2 = new AlertDialog.Builder(getActivity()).create();
                    dlg2.show();
                    Window window = dlg2.getWindow();
                    window.setContentView(R.layout.view_matched);
                    TextView ta_name = (TextView) window.findViewById(R.id.ta_name);
                    CircularImage avatar1 = (CircularImage) window.findViewById(R.id.avatar1);
                    CircularImage avatar2 = (CircularImage) window.findViewById(R.id.avatar2);
                    User user = User.current();
                    String avatar = user.getAvatar();
                    if (avatar != null) {
                        avatar1.setImageUrl(ImageUtil.dimension(avatar, 100));
                        avatar2.setImageUrl(ImageUtil.dimension(talk.getContact().getAvatar(), 100));
                    }
                    ta_name.setText(talk.getContact().getName());
                    window.findViewById(R.id.find_another).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg2.dismiss();
                        }
                    });
                    window.findViewById(R.id.send_msg).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUI.openDialog(getActivity(), talk);
                            dlg2.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only results with error 0 count. Any other result is ignored and left to fetchLocation's
     * 30-second timeout to report.
     */
    public final TencentLocationListener locationListener = new TencentLocationListener() {

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
        }

        @Override
        public void onLocationChanged(TencentLocation location,
                                      int error, String desc) {
            if (error == 0) {
                locationFetched(location);
            }
        }
    };

    /**
     * Creates the request once and reuses it. Registers the listener, then checks 30 s later and
     * shows a location error if still no fix has been stored. Any exception or error thrown while
     * registering shows the same message right away.
     */
    public void fetchLocation() {
        if (!isAdded()){
            return;
        }
        try {
            if (locationRequest==null){
                locationRequest = TencentLocationRequest.create();
            }
            TencentLocationManager locationManager = TencentLocationManager
                    .getInstance(getActivity());
            int error = locationManager.requestLocationUpdates(
                    locationRequest, locationListener);
            Log.d(TAG, "requestLocationUpdates:" + error);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (location == null) {
                        showError(R.string.pair_location_exception);
                    }
                }
            }, 30000);
        } catch (Exception e) {

            showError(R.string.pair_location_exception);
        } catch (Throwable e) {

            showError(R.string.pair_location_exception);
        }
    }

    /**
     * Stores the fix, runs the deferred load if one is waiting, and removes updates so only one
     * fix is used.
     */
    private void locationFetched(TencentLocation l) {

        locationFetched = true;
        location = l;
        if (loadPending) {
            loadPending = false;
            loadPairs();
        }
        TencentLocationManager locationManager = TencentLocationManager
                .getInstance(getActivity());
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Opened for result with REQ_PROFILE, so the user's like or pass on the profile screen is
     * applied to the top card.
     */
    public void onInfo(Pair pair) {
        Intent intent = new Intent(getActivity(), ProfileUI.class);
        intent.putExtra("showAction", true);
        intent.putExtra("contact", (Parcelable) pair);
        intent.putExtra("type", "pmUser");
        intent.putExtra("showId",pair.showId);
        startActivityForResult(intent, REQ_PROFILE);
        PairStatistics.pairPictureClicked(getActivity());
    }

    /**
     * Only OK results are handled. For a profile result, like calls onLike(false), and pass or
     * delete calls onNope; both run if both extras are set. For a filter result, every pair list
     * is replaced and the stack is cleared before reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_PROFILE) {
                boolean like = data.getBooleanExtra("like", false);
                if (like) {
                    cardStackView.onLike(false);
                }
                boolean pass = data.getBooleanExtra("pass", false) || data.getBooleanExtra("delete", false);
                if (pass) {
                    cardStackView.onNope();
                }
            }
            if (requestCode==REQ_SHOW_RENREN){
                // A fresh seen map means pairs shown under the old filter can be offered again.
                alreadyHere = new HashMap<String, Integer>();
                pairQueue = new LinkedList<Pair>();
                pairMap = new HashMap();
                cardStackView.setPairQueue(pairQueue);
                cardStackView.setPairMap(pairMap);
                cardStackView.clearAll();
                retry();
                setTitle(R.string.miss);
            }
        }
    }

    /**
     * Looks the string up by resource id, which needs the fragment to be attached.
     */
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitle(String title) {
        pageTitle.setText(title);
    }
    /**
     * Copied from the current user before binding, so the choice dialog can be shown again with
     * the same text if binding is cancelled or fails.
     */
    private String firstAlertMessage ;
    public void bindRenn(){
        firstAlertMessage = User.current().firstAlertMessage;
        new RennAuth(getActivity()).bind(PairUI.this);
    }

    @Override
    public void onOpenAuthComplete() {
    }

    /**
     * Cancelling authorization returns the user to the all-or-friends choice.
     */
    @Override
    public void onOpenAuthCanceled() {
        showWheatherShowRennFriendAlertView(PairUI.this.firstAlertMessage);
    }

    /**
     * After a successful bind the filter switches to friends only and the user is saved. A reload
     * runs only if the view exists.
     */
    @Override
    public void onLoginSuccess(User user) {
        user.showFriend = 1;
        user.firstAlertMessage = null;
        User.current(user);
        Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
        if (rootView != null){
            retry();
        }
    }

    /**
     * The choice dialog is shown again only while the current user still has a non-empty
     * firstAlertMessage; the text comes from the copy taken in bindRenn.
     */
    @Override
    public void onLoginFailure(String message) {
        User user = User.current();
        if (StringUtil.isNotEmpty(user.firstAlertMessage)){
            showWheatherShowRennFriendAlertView(PairUI.this.firstAlertMessage);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginCanceled() {
    }

    /**
     * The cast requires the host activity to be MainTabUI. At most one flag is saved, with
     * isConflict taking precedence over account_removed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (((MainTabUI)getActivity()).isConflict) {
            outState.putBoolean("isConflict", true);
        } else if (((MainTabUI)getActivity()).getCurrentAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }

    }
}
