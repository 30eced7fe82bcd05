/* Stand-in for the ywqc sticker SDK (not served by any registry): identifies one sticker. */
package com.ywqc.show.core;

import android.app.Activity;

public class StickerInfo {

	private final String stickerID;

	private StickerInfo(String stickerID) {
		this.stickerID = stickerID;
	}

	public static StickerInfo stickerWithID(Activity activity, String stickerID) {
		return new StickerInfo(stickerID);
	}

	public String getStickerID() {
		return stickerID;
	}
}
