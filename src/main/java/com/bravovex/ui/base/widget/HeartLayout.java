package com.bravovex.ui.base.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravovex.R;

import java.util.Random;

/**
 * A layer that floats hearts: each heart rises from a screen point along a curve with a random
 * sway, fading out, and is removed when it has gone.
 */
public class HeartLayout extends RelativeLayout {

	private static final int ANIM_DURATION = 1500;
	private static final int HEART_SIZE_DP = 40;

	private final Random random = new Random();

	public HeartLayout(Context context) {
		super(context);
	}

	public HeartLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeartLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Floats one heart from the screen point (rawX, rawY), in the coordinates of
	 * MotionEvent.getRawX/getRawY.
	 */
	public void addHeart(float rawX, float rawY) {
		final int size = (int) (HEART_SIZE_DP
				* getResources().getDisplayMetrics().density + 0.5f);
		int[] location = new int[2];
		getLocationOnScreen(location);
		final float startX = rawX - location[0] - size / 2f;
		final float startY = rawY - location[1] - size / 2f;
		// The heart rises a third of the layer's height (at least 3 hearts) and ends up to one
		// heart's width to either side; the control point pulls the curve the other way.
		final float rise = Math.max(getHeight() / 3f, size * 3f);
		final float endX = startX + (random.nextFloat() * 2f - 1f) * size;
		final float endY = startY - rise;
		final float controlX = startX - (endX - startX) * 2f;
		final float controlY = startY - rise / 2f;

		final ImageView heart = new ImageView(getContext());
		heart.setImageResource(R.drawable.heart);
		addView(heart, new LayoutParams(size, size));
		heart.setX(startX);
		heart.setY(startY);

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIM_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				float u = 1f - t;
				// Quadratic bezier from start through the control point to the end.
				heart.setX(u * u * startX + 2 * u * t * controlX + t * t * endX);
				heart.setY(u * u * startY + 2 * u * t * controlY + t * t * endY);
				heart.setAlpha(u);
				float scale = t < 0.2f ? 0.5f + t * 2.5f : 1f;
				heart.setScaleX(scale);
				heart.setScaleY(scale);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				post(new Runnable() {
					@Override
					public void run() {
						removeView(heart);
					}
				});
			}
		});
		animator.start();
	}
}
