/* Stand-in for the ywqc sticker SDK (not served by any registry): message text view; without the sticker art the text shows as written. */
package com.ywqc.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StickerTextView extends TextView {

	public StickerTextView(Context context) {
		super(context);
	}

	public StickerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
