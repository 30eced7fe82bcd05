/*
 * Displays the current user's avatar ringed by two circles that repeatedly grow fivefold and fade
 * out, with a status line and a retry hint beneath. show() makes the view visible, resets the
 * status text and starts the looping animation only if none is running. hide() and stopAnimation()
 * tear it down in a posted runnable, leaving the circles at full size but transparent and showing
 * the retry hint. A stop still waiting in the queue is cancelled by a later show(), so a quick
 * hide followed by show keeps the running animation.
 */
package com.bravovex.ui.pair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.User;
import com.bravovex.ui.base.image.SmartImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;

//当前用户头像及 相关提示信息Layout
public class PairLoadingView extends LinearLayout 
{
	/**
	 * Length of one wave in milliseconds; the second circle starts half of it, 2500 ms, after the
	 * first, so the rings alternate.
	 */
	public static final int WAVE_DURATION = 5000;

	private AnimatorSet animatorSet;
	private AnimatorSet animatorSet1;
	private AnimatorSet animatorSet2;
	
	private SmartImageView avatarView;
	private TextView textView;
	private TextView retryTipText;

	private ImageView mCircleOne;
	private ImageView mCircleTwo;

	/**
	 * Last stop runnable posted, kept so show() can remove it before it runs.
	 */
	private Runnable pendingStop;

	public PairLoadingView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_pair_loading, this, true);
		this.setVisibility(GONE);
		mCircleOne = (ImageView) findViewById(R.id.img_circle_one);
		mCircleTwo = (ImageView) findViewById(R.id.img_circle_two);
		textView = (TextView) findViewById(R.id.loading_text);
		retryTipText = (TextView) findViewById(R.id.retry_tip);
		avatarView = (SmartImageView) findViewById(R.id.avatar);
		show();//视图初始化以后即显示配对中
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) 
	{
		avatarView.setOnClickListener(l);
	}
	
	private void startAnimation() 
	{
		// A non-null animatorSet means the loop is already running, so a repeated show() leaves it
		// alone and does not reload the avatar.
		if (animatorSet == null) 
		{
			// Both circles are reset to full size and opacity so every start expands from the same
			// state, even after a stop left them transparent.
			ViewHelper.setScaleX(mCircleOne, 1.0f);
			ViewHelper.setScaleY(mCircleOne, 1.0f);
			ViewHelper.setAlpha(mCircleOne, 1.0f);

			ViewHelper.setScaleX(mCircleTwo, 1.0f);
			ViewHelper.setScaleY(mCircleTwo, 1.0f);
			ViewHelper.setAlpha(mCircleTwo, 1.0f);

			ObjectAnimator.clearAllAnimations();

			animatorSet = new AnimatorSet();
			animatorSet1 = new AnimatorSet();

			Collection<Animator> items1 = new ArrayList<Animator>();

			items1.add(ObjectAnimator.ofFloat(mCircleOne, "scaleX", 5.0f));
			items1.add(ObjectAnimator.ofFloat(mCircleOne, "scaleY", 5.0f));
			items1.add(ObjectAnimator.ofFloat(mCircleOne, "alpha", 0.f));
			//先同步 加透明
			animatorSet1.playTogether(items1);

			animatorSet2 = new AnimatorSet();
			Collection<Animator> items2 = new ArrayList<Animator>();

			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mCircleTwo, "scaleX", 5.0f);
			items2.add(objectAnimator);
			objectAnimator = ObjectAnimator.ofFloat(mCircleTwo, "scaleY", 5.0f);
			items2.add(objectAnimator);
			objectAnimator = ObjectAnimator.ofFloat(mCircleTwo, "alpha", 0.f);
			items2.add(objectAnimator);

			//同步 加透明
			animatorSet2.playTogether(items2);
			animatorSet2.setStartDelay(WAVE_DURATION / 2);

			animatorSet.playTogether(animatorSet1, animatorSet2);

			animatorSet.setDuration(WAVE_DURATION).start();
			// Each time the whole set ends it is started again, which keeps the wave looping until
			// the stop runnable removes this listener and nulls the field.
			animatorSet.addListener(new AnimatorListenerAdapter() 
			{
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (animatorSet != null) {
						animatorSet.start();
					}
				}
			});
			
			animatorSet.start();

			renderCurrentUserThumb();
			retryTipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Posted so it runs on the UI thread. Listeners are removed before end() so the end callback
	 * cannot restart the loop. A show() before it runs takes it back (pendingStop).
	 */
	public void stopAnimation() {
		post(pendingStop = new Runnable() {

			@Override
			public void run() 
			{
				if (animatorSet != null) //如果要停止动画了，而且之前开始了
				{
					//这里 animatorSet 和 animatorSet1, animatorSet2 两个要一并停掉
					if (animatorSet != null) 
					{
						animatorSet.removeAllListeners();
						animatorSet.end();
						animatorSet = null;
					}
					
					ObjectAnimator.clearAllAnimations();
					mCircleOne.clearAnimation();
					mCircleTwo.clearAnimation();

					ViewHelper.setScaleX(mCircleOne, 1.0f);
					ViewHelper.setScaleY(mCircleOne, 1.0f);
					// Alpha 0 hides the rings entirely after the stop; the next startAnimation
					// sets it back to 1.
					ViewHelper.setAlpha(mCircleOne, 0.0f);

					ViewHelper.setScaleX(mCircleTwo, 1.0f);
					ViewHelper.setScaleY(mCircleTwo, 1.0f);
					ViewHelper.setAlpha(mCircleTwo, 0.0f);

					retryTipText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void show() 
	{
		removeCallbacks(pendingStop);
		setVisibility(View.VISIBLE);
		if(textView != null)
		{
			textView.setText(R.string.pair_loading); //文字 重置为配对中...
		}
		startAnimation();
	}

	public void hide() 
	{
		// Only a view that is not already gone posts a stop, so repeated hide() calls do not queue
		// several stop runnables.
		if (getVisibility() != View.GONE) 
		{
			setVisibility(View.GONE);
			stopAnimation();
		}
	}
	
	private void renderCurrentUserThumb() 
	{
		User user = User.current();
		// Without a current user or avatar the image view keeps whatever it showed before.
		if (user != null) 
		{
			String avatar = user.getAvatar();
			if (avatar != null) 
			{
				avatarView.setCachePreifx(String.valueOf(user.id));
				avatarView.setImageUrl(ImageUtil.dimension(user.getAvatar(),200));
			}
		}
	}
	
	public void showErrorText(String msg) 
	{
		textView.setText(msg);
	}
	
	public void showRetryTipText(String text) {
		retryTipText.setText(text);
	}

}
