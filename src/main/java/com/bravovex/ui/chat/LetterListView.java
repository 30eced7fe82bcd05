/*
 * Draws the 27 labels (# then A to Z) in equal bands down the view's height and maps the finger's
 * Y position to one band. onTouchEvent sets choose and showBackground and calls invalidate().
 * onDraw then reads them to colour the chosen letter blue and shade the bar while it is touched.
 * Up or cancel clears both.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Side bar of the letters # and A to Z. Touching or dragging over it reports each newly touched
 * letter to the listener.
 */
public class LetterListView extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private Paint paint = new Paint();
	/**
	 * Index into LETTERS of the letter under the finger, or -1 when none is touched. It drives the
	 * highlight in onDraw and is also the last letter reported.
	 */
	private int choose = -1;
	private boolean showBackground = false;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public LetterListView(Context context) {
		super(context);
	}

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBackground) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int width = getWidth();
		// Each letter gets an equal band; a 540 px high view gives 540 / 27 = 20 px per letter.
		float singleHeight = getHeight() / (float) LETTERS.length;
		paint.setAntiAlias(true);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline is the band's centre plus half the text size, which roughly centres the
			// glyph in its band.
			float y = singleHeight * i + singleHeight / 2f + paint.getTextSize() / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y is scaled to a band: on 540 px, y = 45 gives 45 / 540 * 27 = 2.25, index 2, "B". A
		// point below the view gives 27 or more, which the range check ignores. Truncation toward
		// zero maps a point just above the top to 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showBackground = true;
		// Down falls through to here, so the first touch reports its letter at once.
		case MotionEvent.ACTION_MOVE:
			// A letter is reported once when the finger reaches it, not on every move over it.
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			// Redraws so the highlight follows choose.
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBackground = false;
			// Resetting to -1 lets the next touch report its first letter even if it equals the
			// last one reported.
			choose = -1;
			invalidate();
			break;
		}
		// Returning true for every action keeps the gesture's later move and up events coming to
		// this view.
		return true;
	}
}
