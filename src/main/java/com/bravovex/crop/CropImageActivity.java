/*
 * Loads the chosen picture once into the bitmap field, then on Done writes the crop to the output
 * file and chains three asynchronous steps, each started from the previous one's success: the
 * upload secret request, the file upload on an AsyncTask thread, and the avatar request. The
 * progress dialog shown before the first request is shared by all three and is dismissed on
 * whichever path ends the chain.
 */
package com.bravovex.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;

/**
 * The crop screen that Crop starts. It shows the picture; Done cuts the part to keep (the
 * centred square when an aspect of 1:1 is asked, else the whole picture), at most MAX_SIZE px
 * wide, into the output file Uri as a JPEG, uploads it (getUploadSecret, then the UpYun uploader) and
 * sets it as the user's avatar (Api.setAvatar). On success User.current().avatar holds the
 * uploaded address and the screen answers RESULT_OK with the output Uri; Cancel answers
 * RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
	/**
	 * Bounds both the decode, through the sample size, and the saved width; the height follows the
	 * picture's ratio.
	 */
	private static final int MAX_SIZE = 750;

	private Uri source;
	private Uri output;
	private String type;
	private boolean square;
	private Bitmap bitmap;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop__activity_crop);
		Intent intent = getIntent();
		source = intent.getData();
		output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		type = intent.getStringExtra(Crop.EXTRA_TYPE);
		// asSquare puts 1 and 1, which gives true; without those extras both read 0, so the crop
		// keeps the whole picture.
		square = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) > 0
				&& intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) == intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);

		bitmap = load();
		if (bitmap == null) {
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	/** The picture, sampled down near MAX_SIZE; a camera picture is turned upright by its EXIF tag. */
	private Bitmap load() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Bounds-only pass: it fills outWidth and outHeight without building a bitmap, which
			// calculateInSampleSize needs.
			decode(options);
			// e.g. a 3000x2000 picture: the halves 1500 and 1000 both reach 750 at 1, but 1000/2
			// falls below at 2, so the sample size is 2 and the decode gives 1500x1000.
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
			options.inJustDecodeBounds = false;
			Bitmap b = decode(options);
			// The EXIF tag is read only for a camera file URI, because ExifInterface is given a
			// file path here.
			if (b != null && "camera".equals(type) && "file".equals(source.getScheme())) {
				int degrees = degrees(new ExifInterface(source.getPath()).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
				if (degrees != 0) {
					Matrix m = new Matrix();
					m.postRotate(degrees);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				}
			}
			return b;
		} catch (IOException e) {
			// A read failure gives null, and onCreate then toasts, answers RESULT_CANCELED and
			// finishes.
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		// Opens a new stream on each call, since the bounds pass has already consumed the first
		// one.
		InputStream in = getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private static int degrees(int orientation) {
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	private void onDone() {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		// e.g. 1500x1000 gives side 1000 and offsets (250, 0), the centred 1000x1000 square.
		Bitmap cropped = square ? Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side) : bitmap;
		if (cropped.getWidth() > MAX_SIZE) {
			// Keeps the ratio with integer maths: 1500x1000 becomes 750x500, 1000x1000 becomes
			// 750x750.
			cropped = Bitmap.createScaledBitmap(cropped, MAX_SIZE,
					cropped.getHeight() * MAX_SIZE / cropped.getWidth(), true);
		}
		try {
			// The output Uri's path is opened as a local file, so output must name a writable
			// file.
			OutputStream out = new FileOutputStream(output.getPath());
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.cant_compress_image, Toast.LENGTH_SHORT).show();
			// Returns before the dialog exists, so nothing needs dismissing and Done can be
			// pressed again.
			return;
		}
		final int width = cropped.getWidth();
		final int height = cropped.getHeight();
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.crop__saving));
		progressDialog.show();
		Api.get().getUploadSecret("socialAvatar", new Failing() {
			@Override
			public void onSuccess(ApiResponse resp) {
				// The policy, signature and bucket from the answer are handed to the uploader as
				// they are.
				upload(resp.getResultString("policy"), resp.getResultString("signature"),
						resp.getResultString("bucket"), width, height);
			}
		});
	}

	private void upload(final String policy, final String signature, final String bucket, final int width,
			final int height) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The upload blocks, so it runs here on the task's background thread; its
					// result is the uploaded file's address.
					return Uploader.upload(policy, signature, bucket, output.getPath());
				} catch (UpYunException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String url) {
				// A null url comes from an UpYunException and ends the chain like a request
				// failure, leaving the screen open.
				if (url == null) {
					progressDialog.dismiss();
					Toast.makeText(CropImageActivity.this, R.string.upload_picture_failure, Toast.LENGTH_SHORT).show();
					return;
				}
				Api.get().setAvatar(url, "", width, height, new Failing() {
					@Override
					public void onSuccess(ApiResponse resp) {
						progressDialog.dismiss();
						User user = User.current();
						// The stored user is updated only when one is current; the screen answers
						// RESULT_OK either way.
						if (user != null) {
							user.avatar = url;
							User.current(user);
						}
						setResult(RESULT_OK, new Intent().setData(output));
						finish();
					}
				});
			}
		}.execute();
	}

	/** The failure answers of this screen's requests: a toast, and the screen stays for another try. */
	private abstract class Failing extends ApiHandler {
		/**
		 * Each failure of the three requests ends here, so the dialog is dismissed before the
		 * toast.
		 */
		private void fail(String message) {
			progressDialog.dismiss();
			Toast.makeText(CropImageActivity.this, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(ApiResponse resp) {
			fail(resp.getErrorMessage());
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			fail(getString(R.string.server_error));
		}

		@Override
		public void onNetworkFailre() {
			fail(getString(R.string.network_error));
		}

		/**
		 * Left empty so the dialog stays up between chained requests; only fail and the final
		 * success dismiss it.
		 */
		@Override
		public void onComplete() {
		}
	}
}
