/*
 * A swipeable card showing one Pair's first picture, age, school, picture count, star sign and fan
 * heart, stacked inside a CardStackView. Touch drags rotate and move the card and fade in a like
 * or nope stamp; a release farther than about 0.7 inch commits the choice, while a short tap opens
 * the click listener or retries a failed image. Committing marks the card passed, calls
 * onNextStart, sends the like or pass request and flies the card off, calling onNextComplete when
 * the animation ends. Expected order: construct with the stack, setModel, onFront to accept
 * touches, then recycle before reuse. Static flags shared by all cards keep first-time dialogs and
 * guides from repeating, backed by Preference.
 */
package com.bravovex.ui.pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.base.statistics.PairStatistics;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Pair;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.Header;

public class PairCardView extends RelativeLayout {
    public static final String TAG = PairCardView.class.getSimpleName();
    public static final int STAMP_FADE_IN_DURATION = 500;
    /**
     * Read once when the class loads; after onModelChange sets it, the small-image explanation is
     * never shown again for any card, and Preference keeps it across launches.
     */
    static boolean showSmallImageNotified = Preference.getShowSmallImageWhenNotWifiNotified();

    /**
     * Static, so shared by every card; they start false and are filled from Preference only when a
     * guide condition is first met.
     */
    private static boolean firstPairFanShowGuideShown;
    private static boolean firstPairTenthShowGuideShown;
    private static boolean threePairFanShowGuideShown;
    /**
     * Used as the duration of both the spring-back in reset and the fly-off in doNextAnimation.
     */
    private static final long TO_NEXT_DURATION = 300; // 0.3s
    private Pair pairModel;
    private DisplayImageOptions displayImageOptions;
    private DisplayImageOptions displayImageOptionsForWifi;
    private View.OnClickListener onClickListener;
    private CardStackView cardStackView;
    /**
     * Set when the card commits to like or nope; from then on the touch listener ignores events
     * and a second onLike or onNope does nothing. Only recycle clears it.
     */
    private boolean passed;
    private ImageView imageLike;
    private ImageView imageNope;
    private ImageView redHeart;
    private RelativeLayout layout;
    private View pairGuide;
    private View pairGuideTenthHistory;
    /**
     * True only when the network is neither wifi nor mobile while small images are preferred;
     * onFront and a tap retry onModelChange in that state.
     */
    protected boolean imageLoadFailed;
    private Animator imageLikeAnimator;
    private Animator imageNopeAnimator;
    private WebImageView avatar;
    private TextView errorText;
    private ProgressBar spinner;

    /**
     * Which stamp is currently faded in, so a stamp fades in once per change of direction rather
     * than on every move event.
     */
    private boolean likeTrend = false;
    private boolean nopeTrend = false;
    /**
     * Cached card width used both for the rotation formula and the fly-off distance; filled on
     * first model change and refreshed on each ACTION_DOWN.
     */
    private int viewWidth = 0;
    private boolean ontop = false;
    private boolean dragging = false;
    /**
     * Vertical translation captured at ACTION_DOWN; drags add to it and reset animates back to it,
     * so an offset given by the stack is kept.
     */
    private float translateY = 0;

    /**
     * Pixel threshold for a committing swipe, computed lazily as 0.7 × xdpi; for example xdpi 320
     * gives 224 px. Zero means not yet computed.
     */
    private int valideTrendDelta;

    public long startClickTime;

    private int times;
    /**
     * Decision counter for this card: the first like or nope takes the current PairUI.time and
     * post-increments it, later calls just add one.
     */
    private int time;

    /**
     * Loaded once per process; the first like or nope shows an explanation dialog instead of
     * committing, then both the static and the preference are cleared.
     */
    private static boolean firstTimeClickLike = Preference.getFirstTimeClickLike();
    private static boolean firstTimeClickNope = Preference.getFirstTimeClickNope();
    /**
     * Largest absolute drag distances seen during the current gesture, used to tell a tap from a
     * drag; reset to zero on every release.
     */
    private int maxXDelta;
    private int maxYDelta;

    /**
     * Inflates no layout and sets no stack, so every view field and cardStackView stays null with
     * this constructor.
     */
    public PairCardView(Context context) {
        super(context);
    }

    /**
     * Sizes the inner layout from screen height: width = height/2 − 30 and height = width + 60, so
     * a 1920 px screen gives 930 × 990. The spinner stays visible until onModelChange picks an
     * image.
     */
    public PairCardView(Context context, CardStackView stack) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_pair_card, this, true);
        imageLike = (ImageView) findViewById(R.id.stamp_liked);
        imageNope = (ImageView) findViewById(R.id.stamp_nope);
        avatar = (WebImageView) findViewById(R.id.img_avatar);
        spinner = (ProgressBar) findViewById(R.id.card_spinner);
        errorText = (TextView) findViewById(R.id.error_text);
        layout = (RelativeLayout) findViewById(R.id.layout);

        RelativeLayout.LayoutParams layoutPara = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layout.measure(0, 0);

        int screenHeight = ScreenUtil.getScreenHeightInPx(context);
        layoutPara.width = screenHeight / 2 - 30;
        layoutPara.height = layoutPara.width + 60;
        layout.setLayoutParams(layoutPara);
        spinner.setVisibility(View.VISIBLE);
        cardStackView = stack;
    }

    /**
     * Binding happens 10 ms later on a Handler created on the calling thread, giving layout time
     * to assign a width; the caller must be on a thread with a Looper.
     */
    public void setModel(Pair model) {
        this.pairModel = model;
        // wait for view initialization
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onModelChange();
            }
        }, 10);
    }

    public Pair getModel() {
        return pairModel;
    }

    public boolean isBeingDragged() {
        return dragging;
    }

    /**
     * Built once and cached; no memory or disk caching, decoding subsampled in powers of two.
     */
    public DisplayImageOptions getImageDisplayOptionsForWifi() {
        if (displayImageOptionsForWifi == null) {
            displayImageOptionsForWifi = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false).considerExifParams(false)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }
        return displayImageOptionsForWifi;
    }

    /**
     * Same as the wifi options except subsampling may use any integer factor, not only powers of
     * two.
     */
    public DisplayImageOptions getImageDisplayOptions() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false).considerExifParams(false)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }
        return displayImageOptions;
    }

    /**
     * Binds pairModel to the views. The first picture is required, so an empty pictures list
     * throws here. Off wifi with the small-image preference on, a 300 px version is centred inside
     * the view when on mobile data, otherwise an error text is shown that retries on click; in
     * every other case a 750 px version is centre-cropped.
     */
    public void onModelChange() {
        if (viewWidth == 0) {
            viewWidth = getWidth();
        }
        ContactBase.Picture pic = pairModel.pictures.get(0);
        spinner.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        if (!CommonUtil.networkIsWifi(this.getContext())
                && Preference.getShowSmallImageWhenNotWifi()) {
            final String url = ImageUtil.dimension(pic.url, 300);
            avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (CommonUtil.networkIsMobile(this.getContext())) {
                avatar.setImageUrl(url);
                // The explanation dialog appears at most once, on the first small-image load over
                // mobile data.
                if (!showSmallImageNotified) {
                    showSmallImageNotified = true;
                    Preference.setShowSmallImageWhenNotWifiNotified(true);
                    notifyWhyShowSmallImage();
                }
                spinner.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                imageLoadFailed = false;
            } else {
                spinner.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.image_load_failure_and_retry);
                // The retry listener calls this same method, which re-checks the network before
                // loading again.
                imageLoadFailed = true;
                errorText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onModelChange();
                    }
                });
            }
        } else {
            final String url = ImageUtil.dimension(pic.url, 750);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setImageUrl(url);
            spinner.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            imageLoadFailed = false;
        }

        redHeart = (ImageView) findViewById(R.id.red_heart);
        // An isFan value other than 0 or 1 leaves the heart's visibility as it was.
        if (pairModel.isFan == 0) {
            redHeart.setVisibility(View.GONE);
        } else if (pairModel.isFan == 1) {
            redHeart.setVisibility(View.VISIBLE);
        }

        Context context = this.getContext();
        int age = 0;
        TextView ageText = (TextView) findViewById(R.id.text_age);
        // A non-numeric age leaves age at 0, which hides the label below.
        try {
            age = Integer.valueOf(pairModel.age);
        } catch (Exception e) {

        }
        // Ages of 15 or less are hidden; "23" becomes "23" plus the age unit and a tab.
        if (age > 15) {
            ageText.setText(pairModel.age + context.getString(R.string.age_unit)+"\t");
            ageText.setVisibility(View.VISIBLE);
        } else {
            ageText.setVisibility(View.GONE);
        }
        TextView schoolText = (TextView) findViewById(R.id.text_school);
        if (pairModel.school != null) {
            schoolText.setText(pairModel.school);
            schoolText.setVisibility(View.VISIBLE);
        } else {
            schoolText.setVisibility(View.GONE);
        }
        redHeart = (ImageView) findViewById(R.id.red_heart);
        TextView numText = (TextView) findViewById(R.id.text_picture_num);
        if (pairModel.pictures.size() > 0) {
            numText.setText(String.format(
                    context.getString(R.string.pictures_number),
                    pairModel.pictures.size()));
            numText.setVisibility(View.VISIBLE);
        } else {
            numText.setVisibility(View.GONE);
        }
        // With no birthday the star text is not touched, so a recycled card keeps its previous
        // text.
        if (pairModel.birthday != null && !pairModel.birthday.equals("")) {
            TextView star = (TextView) findViewById(R.id.text_star);
            String str = pairModel.constellation2(pairModel.birthday, context);
            star.setText(str);
        }
    }

    /**
     * Inflates the fan guide once per card and adds it full-screen to the grandparent of the stack
     * view; tapping only hides it, leaving it attached.
     */
    private void showFanGuide() {
        if (pairGuide == null) {
            pairGuide = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.view_red_heart_guide, null);
            pairGuide.setVisibility(View.VISIBLE);
            ViewGroup rootViewParent = (ViewGroup) (cardStackView.getParent().getParent());
            rootViewParent.addView(pairGuide, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        pairGuide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pairGuide.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted so the dialog is built after the current binding pass; getContext must be able to
     * host a dialog.
     */
    private void notifyWhyShowSmallImage() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(context.getText(R.string.why_show_small_image))
                        .setNeutralButton(R.string.i_see, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).create();
                dialog.show();
            }
        });
    }

    /**
     * 放到界面的最前面
     */
    public PairCardView onFront() {
        if (!ontop) {
            setOnTouchListener(new CardOnTouchListener());
            ontop = true;
        }
        if (StringUtil.isNotEmpty(pairModel.title)){
            cardStackView.showTitle(pairModel.title);
        }
        if (imageLoadFailed) {
            // reload image
            onModelChange();
        }
        if (redHeart == null) {
            redHeart = (ImageView) findViewById(R.id.red_heart);
        }
        // The preference is read only when the static flag is still false, then both are set
        // before the guide is shown so no later card repeats it.
        if (pairModel.isFan == 1 && !firstPairFanShowGuideShown){
            firstPairFanShowGuideShown = Preference.getFirstTimeGuideShownForIsFan();
            if (!firstPairFanShowGuideShown){
                Preference.setFirstTimeGuideShownForIsFan(true);
                firstPairFanShowGuideShown = true;
                showFanGuide();
            }
        }
        return this;
    }

    /**
     * 复位图片
     */
    public void reset() {
        if (imageLikeAnimator != null) {
            imageLikeAnimator.cancel();
        }
        if (imageNopeAnimator != null) {
            imageNopeAnimator.cancel();
        }
        // Stops every running ObjectAnimator, including a stack animation or fly-off started
        // elsewhere, before the spring-back begins.
        ObjectAnimator.clearAllAnimations();

        AnimatorSet moveAnimator = new AnimatorSet();

        Collection<Animator> items = new ArrayList<Animator>();
        // could have been rotated
        items.add(ObjectAnimator.ofFloat(this, "rotation", 0f));
        // stamps could have been enabled
        items.add(ObjectAnimator.ofFloat(imageLike, "alpha", 0f));
        items.add(ObjectAnimator.ofFloat(imageNope, "alpha", 0f));
        // need to move back (fast)
        ObjectAnimator translationX = ObjectAnimator
                .ofFloat(this, "translationX", 0);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(this,
                "translationY", translateY);
        items.add(translationX);
        items.add(translationY);
        moveAnimator.playTogether(items);
        moveAnimator.setInterpolator(new AnticipateOvershootInterpolator(2));
        moveAnimator.setDuration(TO_NEXT_DURATION).start();

        likeTrend = false;
        nopeTrend = false;
    }

    /**
     * 当监听到 touch 事件之后，执行
     *
     * @param xDelta
     * @param yDelta
     * @param rotation
     */
    private void onTouchMove(int xDelta, int yDelta, float rotation) {
        ViewHelper.setTranslationX(this, xDelta);
        ViewHelper.setTranslationY(this, translateY + yDelta);
        ViewHelper.setRotation(this, rotation);

        if (xDelta > 10) {
            onLikeTrend(xDelta, yDelta, rotation);
        } else if (xDelta < -10) {
            onNopeTrend(xDelta, yDelta, rotation);
        }
    }

    /**
     * 监听到 touch event 从 ACTION_MOVE 到  ACTION_UP 之后，执行
     *
     * @param xDelta
     * @param yDelta
     * @param rotation
     */
    private void onTouchUp(int xDelta, int yDelta, float rotation) {
        ViewHelper.setTranslationX(this, xDelta);
        ViewHelper.setTranslationY(this, translateY + yDelta);
        ViewHelper.setRotation(this, rotation);

        if (isValidTrend(xDelta)) {
            if (xDelta > 10) {
                // 画面向右滑 - like
                PairStatistics.likeBySwipe(getContext());
                onLike(rotation, 0, true);
            } else if (xDelta < -10) {
                // 画面向左滑 - nope
                PairStatistics.nopeBySwipe(getContext());
                onNope(rotation, 0);
            }
        } else {
            // 点击事件
            if (maxXDelta < 6 && maxYDelta < 6 && System.currentTimeMillis() - startClickTime < 200) { // 6px, 200ms
                if (imageLoadFailed) {
                    imageLoadFailed = false;
                    onModelChange();
                } else if (onClickListener != null) {
                    onClickListener.onClick(this);
                }
            }
            // 回到原位置
            reset();
        }
        maxXDelta = 0;
        maxYDelta = 0;
    }

    /**
     * 判断是否滑动，滑动距离至少为0.7英寸
     *
     * @param xDelta
     * @return
     */
    private boolean isValidTrend(int xDelta) {
        int x = Math.abs(xDelta);
        if (valideTrendDelta == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            valideTrendDelta = (int) (0.7 * metrics.xdpi);
        }
        return x > valideTrendDelta;
    }

    /**
     * 画面向右滑，为喜欢
     *
     * @param xDelta
     * @param yDelta
     * @param rotation
     */
    private void onLikeTrend(int xDelta, int yDelta, float rotation) {
        if (!likeTrend) {
            imageLike.setVisibility(View.VISIBLE);
            imageNope.setVisibility(View.GONE);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(imageLike, "alpha", 0.0f,
                    1.0f));
            set.setDuration(STAMP_FADE_IN_DURATION).start();
            likeTrend = true;
            nopeTrend = false;
        }
        if (nopeTrend) {
            imageNope.setVisibility(View.GONE);
        }
    }

    /**
     * 不经滑动直接喜欢
     */
    public void onLike(boolean onLike) {
        onLike(20F, 360, onLike);
    }

    /**
     * @param rotation
     * @param delay 延迟 delay 毫秒后执行移出动画
     */
    public void onLike(final float rotation, final int delay, final boolean onLike) {
        if (time != 0){
            ++time;
        } else {
            time = PairUI.time++;
        }
        // At the twelfth count the tenth-history guide is recorded as shown in both the static
        // flag and Preference.
        if (time == 12 && !firstPairTenthShowGuideShown){
            firstPairTenthShowGuideShown = Preference.getFirstTimeGuideShownForTenth();
            if (!firstPairTenthShowGuideShown){
                Preference.setFirstTimeGuideShownForTenth(true);
                firstPairTenthShowGuideShown = true;
            }
        }
        if (firstTimeClickLike) {
            Preference.setFirstTimeClickLike(false);
            firstTimeClickLike = false;
            showLikeTipDialog(rotation, delay);
        } else if (!passed) {
            passed = true;
            imageLike.clearAnimation();
            imageLike.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(imageLike, 1);
            doLike(onLike);
            cardStackView.onNextStart();

            if (delay > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doNextAnimation(rotation, viewWidth * 1.5f);
                    }
                }, delay);
            } else {
                doNextAnimation(rotation, viewWidth * 1.5f);
            }
        }
    }

    /**
     * Confirm re-enters onLike with onLike true, which counts the decision again and now commits;
     * cancel springs the card back.
     */
    private void showLikeTipDialog(final float rotation, final int delay) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(PairUI.getLikeAlertTitle(getContext()));
        builder.setMessage(PairUI.getLikeAlertMessage(getContext()));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                onLike(rotation, delay, true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                reset();
            }
        });
        builder.create().show();
    }

    /**
     * 执行移出动画
     *
     * @param rotation
     * @param x
     */
    private void doNextAnimation(float rotation, float x) {
        Log.d(TAG, "oops - onNextAnimation");
        ObjectAnimator.clearAllAnimations();
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cardStackView.onNextComplete();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        Collection<Animator> items = cardStackView.getStackAnimation(0);
        items.add(ObjectAnimator.ofFloat(this, "translationX", x));
        items.add(ObjectAnimator.ofFloat(this, "rotation", rotation));
        set.playTogether(items);
        set.setDuration(TO_NEXT_DURATION);
        set.start();
    }

    /**
     * 喜欢操作，需要调用接口
     */
    private void doLike(boolean onLike) {
        if (pairModel != null) {
            final String pairId = pairModel.id;
            if (!onLike) {
                cardStackView.onLikeSuccess(pairId);
            } else {
                Api api = new Api(getContext());
                api.like(pairModel.id, new ApiHandler() {

                    @Override
                    public void onSuccess(ApiResponse resp) {
                        Log.v(TAG, resp.toString());
                        cardStackView.onLikeSuccess(pairId);
                    }

                    @Override
                    public void onError(ApiResponse resp) {
                        cardStackView.onLikeError(pairId);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        cardStackView.onLikeError(pairId);
                    }

                    @Override
                    public void onNetworkFailre() {
                        cardStackView.onLikeError(pairId);
                    }

                    @Override
                    public void onComplete() {
                    }

                });
            }
            pairModel = null;
        }
    }

    /**
     * 画面向左滑，为不喜欢
     *
     * @param xDelta
     * @param yDelta
     * @param rotation
     */
    private void onNopeTrend(int xDelta, int yDelta, float rotation) {
        if (!nopeTrend) {
            imageNope.setVisibility(View.VISIBLE);
            imageLike.setVisibility(View.GONE);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(imageNope, "alpha", 0.0f,
                    1.0f));
            set.setDuration(STAMP_FADE_IN_DURATION).start();
            nopeTrend = true;
            likeTrend = false;
        }
        if (likeTrend) {
            imageLike.setVisibility(View.GONE);
        }
    }

    /**
     * 不经滑动直接不喜欢
     */
    public void onNope() {
        onNope(-20F, 360);
    }

    /**
     * Commits a pass like onLike, except the guide count check is 11, there is no local-only path,
     * and the request is sent after the fly-off is scheduled rather than before.
     */
    public void onNope(final float rotation, final int delay) {
        if (time != 0){
            ++time;
        } else {
            time = PairUI.time++;
        }
        if (time == 11 && !firstPairTenthShowGuideShown){
            firstPairTenthShowGuideShown = Preference.getFirstTimeGuideShownForTenth();
            if (!firstPairTenthShowGuideShown){
                Preference.setFirstTimeGuideShownForTenth(true);
                firstPairTenthShowGuideShown = true;
            }
        }
        if (firstTimeClickNope) {
            Preference.setFirstTimeClickNope(false);
            firstTimeClickNope = false;
            showNopeTipDialog(rotation, delay);

        } else if (!passed) {
            passed = true;
            Log.d(TAG, "oops - onNope");
            imageNope.clearAnimation();
            imageNope.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(imageNope, 1.0f);
            cardStackView.onNextStart();

            if (delay > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doNextAnimation(rotation, -(viewWidth * 1.5f));
                    }
                }, delay);
            } else {
                doNextAnimation(rotation, -(viewWidth * 1.5f));
            }

            doNope();
        }
    }

    /**
     * Confirm re-enters onNope and commits; cancel springs the card back.
     */
    private void showNopeTipDialog(final float rotation, final int delay) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setTitle(PairUI.getNopeAlertTitle(getContext()));
        builder.setMessage(PairUI.getNopeAlertMessage(getContext()));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                onNope(rotation, delay);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                reset();
            }
        });
        builder.create().show();
    }

    /**
     * 不喜欢之后，调用网络接口
     */
    private void doNope() {
        if (pairModel != null) {
            Api api = new Api(getContext());
            final String pairId = pairModel.id;
            api.pass(pairModel.id, new ApiHandler() {

                @Override
                public void onSuccess(ApiResponse resp) {
                    Log.v(TAG, resp.toString());
                    cardStackView.onPassSuccess(pairId);
                }

                @Override
                public void onError(ApiResponse resp) {
                    cardStackView.onPassError(pairId);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    cardStackView.onPassError(pairId);
                }

                @Override
                public void onNetworkFailre() {
                    cardStackView.onPassError(pairId);
                }

                @Override
                public void onComplete() {
                }

            });
            pairModel = null;
        }
    }

    public Pair getPair() {
        return this.pairModel;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Prepares the card for reuse: clears the model and flags, blanks the image, removes touch and
     * click listeners and returns stamps, rotation, translation and scale to rest. The decision
     * counter, cached width, captured translateY and stack reference are kept.
     */
    public PairCardView recycle() {
        pairModel = null;
        ontop = false;
        passed = false;
        imageLoadFailed = false;
        likeTrend = false;
        nopeTrend = false;
        clearAnimation();
        avatar.setImageResource(android.R.color.transparent);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
        setOnTouchListener(null);
        onClickListener = null;

        ViewHelper.setAlpha(imageLike, 0);
        ViewHelper.setAlpha(imageNope, 0);
        ViewHelper.setRotation(this, 0);
        ViewHelper.setTranslationX(this, 0);
        ViewHelper.setTranslationY(this, 0);
        ViewHelper.setScaleX(this, 1);
        ViewHelper.setScaleY(this, 1);
        return this;
    }

    /**
     * Deltas are measured from the raw position at ACTION_DOWN. Rotation is xDelta × 25 / width
     * degrees, inverted when the touch is in the lower half; e.g. a 450 px drag on a 900 px card
     * gives 12.5°.
     */
    private class CardOnTouchListener implements View.OnTouchListener {
        private int mx = 0;
        private int my = 0;
        private int centerY;
        private float lastR;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Once passed, events are consumed but ignored, so a flying card can't be dragged
            // back.
            if (!passed) { // passed is true when PairView is about to move away
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                final int xDelta = x - mx; // 偏移量不是初始点，而是第一个手指事件的点
                final int yDelta = y - my;
                float r = ((xDelta * 25.0f) / viewWidth);
                float _y = event.getY();
                if (_y > centerY) {
                    r = -r;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        translateY = ViewHelper.getTranslationY(view);
                        startClickTime = System.currentTimeMillis();
                        mx = x;
                        my = y;
                        viewWidth = view.getWidth();
                        centerY = (view.getHeight() / 2);
                        lastR = 0.0f;
                        dragging = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Release uses the last accepted rotation, so the fly-off continues the
                        // tilt the user saw.
                        onTouchUp(xDelta, yDelta, lastR);
                        lastR = 0.0f;
                        dragging = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        dragging = true;
                        // A rotation whose sign flips against the last accepted one is ignored and
                        // the old tilt kept, so the card doesn't snap between directions.
                        if ((lastR >= 0 && r > 0) || (lastR <= 0 && r < 0)) { // 为了方向一致
                            onTouchMove(xDelta, yDelta, r);
                            lastR = r;
                        } else {
                            onTouchMove(xDelta, yDelta, lastR);
                        }
                        if (Math.abs(xDelta) > maxXDelta){
                            maxXDelta = Math.abs(xDelta);
                        }
                        if (Math.abs(yDelta) > maxYDelta){
                            maxYDelta = Math.abs(yDelta);
                        }
                        break;
                }
            }
            // Every event is consumed so the card keeps receiving the whole gesture.
            return true;
        }
    }
}
