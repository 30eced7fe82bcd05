package com.bravovex.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.bravovex.R;

/**
 * Starts the avatar crop screen (CropImageActivity) for a picture from the album or the camera:
 * new Crop(source, "album" or "camera").output(target).asSquare().start(activity). The screen
 * crops the picture into target, uploads it as the user's avatar and answers REQUEST_CROP with
 * RESULT_OK once User.current().avatar holds the new address. pickImage opens the album for
 * REQUEST_PICK.
 */
public class Crop {
	public static final int REQUEST_CROP = 6709;
	public static final int REQUEST_PICK = 9162;

	static final String EXTRA_TYPE = "type";
	static final String EXTRA_ASPECT_X = "aspect_x";
	static final String EXTRA_ASPECT_Y = "aspect_y";

	private final Intent cropIntent;

	/** type: where the picture comes from, "album" or "camera". */
	public Crop(Uri source, String type) {
		cropIntent = new Intent();
		cropIntent.setData(source);
		cropIntent.putExtra(EXTRA_TYPE, type);
	}

	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	public Crop asSquare() {
		cropIntent.putExtra(EXTRA_ASPECT_X, 1);
		cropIntent.putExtra(EXTRA_ASPECT_Y, 1);
		return this;
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
		}
	}
}
