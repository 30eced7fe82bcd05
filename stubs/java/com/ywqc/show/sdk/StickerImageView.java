/* Stand-in for the ywqc sticker SDK (not served by any registry): shows a sticker; without the sticker art it draws the sticker's id. */
package com.ywqc.show.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ywqc.show.core.StickerInfo;

public class StickerImageView extends ImageView {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private StickerInfo sticker;

	public StickerImageView(Context context) {
		this(context, null);
	}

	public StickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setSticker(StickerInfo sticker) {
		this.sticker = sticker;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null && sticker != null && sticker.getStickerID() != null) {
			float y = getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
			canvas.drawText(sticker.getStickerID(), getWidth() / 2f, y, textPaint);
		}
	}
}
