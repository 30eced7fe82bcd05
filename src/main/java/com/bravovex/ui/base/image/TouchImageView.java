package com.bravovex.ui.base.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A web image view that fits its picture in the view and lets the user zoom it with two fingers
 * or a double tap (up to the max zoom) and move the zoomed picture with one finger. A single tap
 * is a click.
 */
public class TouchImageView extends SmartImageView {

	private final Matrix matrix = new Matrix();
	private float maxZoom = 3f;
	/** The zoom over the fitted size; 1 means fitted. */
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return performClick();
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (zoom > 1f) {
							fitImage();
						} else {
							zoomBy(Math.min(2f, maxZoom), e.getX(), e.getY());
						}
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (zoom > 1f) {
							matrix.postTranslate(-distanceX, -distanceY);
							keepInView();
							setImageMatrix(matrix);
						}
						return true;
					}
				});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed the pager must not take the drag.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		}
		return true;
	}

	/** Scales the picture to fit the view, centred, and resets the zoom. */
	private void fitImage() {
		Drawable d = getDrawable();
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2f,
				(getHeight() - dh * scale) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float newZoom = Math.max(1f, Math.min(zoom * factor, maxZoom));
		factor = newZoom / zoom;
		zoom = newZoom;
		matrix.postScale(factor, factor, focusX, focusY);
		keepInView();
		setImageMatrix(matrix);
	}

	/**
	 * A picture smaller than the view along an axis is centred on it; a larger one is moved so
	 * that no gap shows at its edges.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
