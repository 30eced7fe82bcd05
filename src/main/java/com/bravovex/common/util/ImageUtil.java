package com.bravovex.common.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers: sized image URLs, the shared image loader, the local picture folder and the
 * conversions done before a picture is shown or uploaded.
 */
public class ImageUtil {

	/**
	 * The URL of the image scaled to size px, in the image server's "url!size" form, e.g.
	 * "http://host/a.jpg!200".
	 */
	public static String dimension(String url, int size) {
		return url + "!" + size;
	}

	/** The app's image loader, set up with the default configuration on first use. */
	public static synchronized ImageLoader loader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context
					.getApplicationContext()));
		}
		return loader;
	}

	/** The folder where taken, cropped and converted pictures are written. It is created if missing. */
	public static File getPictureStorageDir() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"bravovex/pictures");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The file path of a picked image: the path of a file URI, or the media store's DATA column
	 * for a content URI. Null when no path can be found.
	 */
	public static String getImagePath(Uri uri, Intent data, Context context) {
		if (uri == null && data != null) {
			uri = data.getData();
		}
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(index);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * The largest power of two sample size that keeps the decoded image at least reqWidth x
	 * reqHeight. options must hold the bounds from an inJustDecodeBounds pass.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Writes the picture turned upright for an EXIF orientation (3, 6 or 8) to a new JPEG file in
	 * the picture folder and returns its path. Other orientations, and a picture that can't be
	 * decoded or written, give back the original path.
	 */
	public static String rotateImage(String path, int orientation) {
		int degrees;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return path;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return path;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		String out = writeJpeg(rotated);
		return out != null ? out : path;
	}

	/** A ".jpeg" file is copied to a ".jpg" file, whose path is returned; other paths are returned as they are. */
	public static String jpegToJpg(String path) {
		if (path == null || !path.toLowerCase().endsWith(".jpeg")) {
			return path;
		}
		File out = new File(getPictureStorageDir(), "picture_"
				+ System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream os = null;
		try {
			in = new FileInputStream(path);
			os = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
			return out.getPath();
		} catch (IOException e) {
			return path;
		} finally {
			close(in);
			close(os);
		}
	}

	/** A ".bmp" file is re-encoded as a JPEG file, whose path is returned; other paths are returned as they are. */
	public static String bmpToJpg(String path) {
		if (path == null || !path.toLowerCase().endsWith(".bmp")) {
			return path;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return path;
		}
		String out = writeJpeg(bitmap);
		return out != null ? out : path;
	}

	private static String writeJpeg(Bitmap bitmap) {
		File out = new File(getPictureStorageDir(), "picture_"
				+ System.currentTimeMillis() + ".jpg");
		OutputStream os = null;
		try {
			os = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			return out.getPath();
		} catch (IOException e) {
			return null;
		} finally {
			close(os);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
