package com.bravovex.ui.base.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A web image view clipped to the largest circle that fits in it, for round avatars.
 */
public class CircularImage extends SmartImageView {

	private final Path clipPath = new Path();

	public CircularImage(Context context) {
		super(context);
		init();
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// clipPath needs a software layer below API 18.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius,
				Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
