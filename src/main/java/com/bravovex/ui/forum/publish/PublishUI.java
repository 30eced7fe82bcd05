/*
 * Activity that collects a post's content, optional title and up to MAX_PHOTO_COUNT pictures, then
 * hands them to PublishService as a PublishRequest and finishes. Pictures come from the gallery or
 * the camera through the dialog in onAddPhoto; onActivityResult turns the result into a file path,
 * and addPhoto decodes a thumbnail, records the path in imageFileList and inserts the thumbnail
 * before the add button. imageFileList, photoCount and currentPhotoUri are shared by these steps,
 * and currentPhotoUri survives recreation through the saved instance state. onConfirm validates
 * through setParameters and attaches the files in list order.
 */
package com.bravovex.ui.forum.publish;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.Forum;
import com.bravovex.net.Api;
import com.bravovex.net.ApiRequest;
import com.bravovex.ui.CommonUI;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can change the layout through getContentViewId, the endpoint through postUrl,
 * validation through setParameters and the notification texts through the instance getters.
 */
public class PublishUI extends CommonUI implements View.OnClickListener {
	public static final int PUBLISH_SUCCESS = 1;

	/**
	 * Progress text for the upload notification, read through getMessageContentForNotification so
	 * a subclass can override it.
	 */
	public static String PUBLISH_CONTENT = "主页君正在努力为你发布话题...";
	
	public String getMessageContentForNotification() {
		return PUBLISH_CONTENT;
	}
	
	public static String PUBLISH_RESULT_S = "发布成功";
	
	public static String getPublishResultS(){
		return PUBLISH_RESULT_S;
	}

	public static String PUBLISH_RESULT_F = "话题发布失败,点击重试";
	
	public static String getPublishResultF(){
		return PUBLISH_RESULT_F;
	}

	/** Instance methods, so a subclass's texts show in the notification (ConfessionUI has its own). */
	public String getPUBLISH_RESULT_S() {
		return PUBLISH_RESULT_S;
	}

	public String getPUBLISH_RESULT_F() {
		return PUBLISH_RESULT_F;
	}
	
	/**
	 * The request codes tell a gallery pick from a camera capture in onActivityResult.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 1;
	private static final int REQ_CODE_TAKE_PHOTO = 2;

	protected  Button addPhotoBtn;

	protected LinearLayout photoHolder=null;
	/**
	 * Paths of attached pictures in insertion order; onConfirm uploads them as pictures[0],
	 * pictures[1] and so on.
	 */
	protected List<String> imageFileList;

	public Intent intent;
	private EditText titleEdit;
	protected EditText contentEdit;
	private Forum forum;
	private LinearLayout currentHolder;
	/**
	 * Number of thumbnails shown; reaching MAX_PHOTO_COUNT hides the add button, and each deletion
	 * lowers it again.
	 */
	public int photoCount;
	public int photosInOneLine;
	/**
	 * File the camera writes to. It is set before the capture starts and cleared once the result
	 * is handled, so it must outlive a recreation of the activity while the camera is in front.
	 */
	private Uri currentPhotoUri;

    /**
     * Only logs upload events; it is registered in onResume and unregistered in onPause, so it
     * hears broadcasts only while the activity is resumed.
     */
    private final BroadcastReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

        @Override
        public void onProgress(int progress) {
            Log.i("AndroidUploadService", "The progress is: " + progress);
        }


		@Override
		public void onError(String message) {
			Log.e("AndroidUploadService", message);
		}

		@Override
		public void onCompleted(int serverResponseCode, String serverResponseMessage) {
			Log.i("AndroidUploadService", "Upload completed: " + serverResponseCode + ", " + serverResponseMessage);
		}
    };
    private ImageView backdround;
    protected String postUrl;
    protected ApiRequest req;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored so that a capture started before recreation can still be picked up in
			// onActivityResult.
			currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
		}
		setContentView(getContentViewId());
		setActionBarMenu(R.drawable.btn_confirm);
		addPhotoBtn = (Button) findViewById(R.id.publish_add_photo);
		backdround = (ImageView) findViewById(R.id.background);
		addPhotoBtn.setOnClickListener(this);

		photoHolder = (LinearLayout) findViewById(R.id.photo_holder);

		imageFileList = new ArrayList<String>();
		intent = getIntent();
		// The forum is read before initView, which builds the content hint from it.
		forum = intent.getParcelableExtra("forum");

		setTitle(R.string.back);
		initView();

		// Posted to the main thread's queue, so initForm runs after onCreate, including any
		// subclass code after super.onCreate, has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				initForm(intent);
			}
		});
		// Default endpoint, appended to Api.getServer() in onConfirm; a subclass can assign
		// another path after calling super.onCreate.
		this.postUrl="/service/publishthread";
	}

	protected int getContentViewId() {
		return R.layout.activity_publish;
	}

	/**
	 * Refills the form from extras of an earlier request: the title and content values, and each
	 * file path through addPhoto, which rebuilds the thumbnails and photoCount.
	 */
	protected void initForm(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			ArrayList<NameValue> params = bundle.getParcelableArrayList("requestParameters");
			if (params != null) {
				ArrayList<FileToUpload> files = bundle.getParcelableArrayList("files");
				for (NameValue nameValue : params) {
					if ("title".equals(nameValue.getName())) {
						titleEdit.setText(nameValue.getValue());
					}
					if ("content".equals(nameValue.getName())) {
						contentEdit.setText(nameValue.getValue());
					}
				}
				for (FileToUpload fileToUpload : files) {
					addPhoto(fileToUpload.getPath());
				}
			}
			// Reads the same "forum" key as onCreate, so the forum stays the intent's, or becomes
			// null if the extra is absent.
			forum = bundle.getParcelable("forum");
		}
	}

	private void initView() {
		titleEdit = (EditText) findViewById(R.id.publish_title);
		contentEdit = (EditText) findViewById(R.id.publish_content);
		if (forum != null) {
			// The "#name#" hint is only a fallback; a non-empty forum hint replaces it.
			contentEdit.setHint(" #" + forum.name + "#");
			if (StringUtil.isNotEmpty(forum.hint)) {
				contentEdit.setHint(forum.hint);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish_add_photo:
			onAddPhoto(v);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_more:
			// The confirm item placed in the action bar by setActionBarMenu starts publishing.
			onConfirm();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentPhotoUri", currentPhotoUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with exactly this action reach uploadReceiver.
        intentFilter.addAction("com.bravovex.ui.forum.publish.PublishService.broadcast.status");
        registerReceiver(uploadReceiver, intentFilter);
        MobclickAgent.onResume(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uploadReceiver);
        MobclickAgent.onPause(this);
    }

	@Override
	protected void onBack() {
		// Both fields are cleared of the soft keyboard before the base class handles going back.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		super.onBack();
	}

	/**
	 * Returns false, shows a toast and focuses the content field when the trimmed content is too
	 * short; otherwise it adds content, title (which may be empty) and, when a forum is set,
	 * forumId.
	 */
	protected boolean setParameters(final PublishRequest req) {
		String content = contentEdit.getEditableText().toString().trim();
		boolean sucess =false;
        // Content whose StringUtil.calculateLength is 10 or less is rejected.
        if (StringUtil.calculateLength(content)<11) {
            Toast.makeText(PublishUI.this, R.string.publish_content_length_hint, Toast.LENGTH_SHORT).show();
			contentEdit.requestFocus();
        } else {
            req.addParameter("content", content);
            req.addParameter("title", titleEdit.getEditableText().toString().trim());
            if (forum != null) {
                req.addParameter("forumId", forum.id);
            }
			sucess =true;
		}
        return sucess;
	}

	protected void onConfirm() {
		PublishRequest req = new PublishRequest(this, Api.getServer()+this.postUrl);
		boolean setsucess =this.setParameters(req);
		if (setsucess) {
			int i=0;
			for (String path : imageFileList) {
				// For three pictures this adds the parts pictures[0] to pictures[2], named
				// picture0.jpg to picture2.jpg, each declared image/jpeg.
				req.addFileToUpload(path, "pictures[" + i + "]", "picture"+i+".jpg", "image/jpeg");
				i++;
			}
			// The result texts come from the instance getters, so a subclass's overrides appear in
			// the notification.
			req.setNotificationConfig(android.R.drawable.ic_menu_upload, getString(R.string.app_name),getMessageContentForNotification(),getPUBLISH_RESULT_S(), getPUBLISH_RESULT_F(), false);
			req.setForum(forum);
			try {
				PublishService.startUpload(req);
				// The activity closes only when startUpload returns normally; if it throws, the
				// error is logged and the form stays open with its input.
				finish();
			} catch (Exception exc) {
				Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
			}
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (resultCode != RESULT_OK) {
			// Any cancelled or failed result also drops the pending camera file, so a later result
			// cannot attach a stale picture.
			currentPhotoUri=null;
			return;
		}
		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				try {
					Uri selectedImage = imageReturnedIntent.getData();
					String path;
					// A file URI already holds the path; other schemes are resolved by
					// ImageUtil.getImagePath.
					if ("file".equals(selectedImage.getScheme())) {
						path = selectedImage.getPath();
					} else {
						path = ImageUtil.getImagePath(selectedImage, imageReturnedIntent, this);
					}
					addPhoto(path);
				} catch (Exception e) {
					// Any exception while resolving or adding the pick ends in this toast rather
					// than a crash.
					Toast.makeText(this, R.string.publish_add_image_error, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQ_CODE_TAKE_PHOTO:
			// A capture brings back no data this code uses; the picture is read from
			// currentPhotoUri below.
			break;
		default:
			// Unknown request codes return here, before the camera block.
			return;
		}
		// the camera writes its picture to currentPhotoUri
		if(currentPhotoUri!=null){
			// After a gallery pick currentPhotoUri is normally null, so this block adds only the
			// captured file.
			String path = currentPhotoUri.getPath();
			addPhoto(path);
			currentPhotoUri=null;
		}
	}

	public void addPhoto(String path) {
		
		BitmapFactory.decodeFile(path);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decode: it fills outWidth and outHeight without allocating pixels, and
		// non-positive sizes mean the file cannot be decoded.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		int imgHeight = opts.outHeight;
		int imgWidth = opts.outWidth;
		if (imgWidth <= 0 || imgHeight <= 0) {
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
			return;
		}
 
		int dst_w = 200;
		// The target keeps the aspect ratio at width 200, so a 4000x3000 picture gives 200 * 3000
		// / 4000 = 150.
		int dst_h = dst_w * imgHeight / imgWidth;
		int be = ImageUtil.calculateInSampleSize(opts, dst_w, dst_h);
		// The second decode reads a reduced bitmap using the sample size from
		// ImageUtil.calculateInSampleSize.
		opts.inSampleSize = be;
		opts.inJustDecodeBounds = false;

		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
			return;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w == 0 || h == 0) {
			Toast.makeText(this, R.string.cant_compress_image, Toast.LENGTH_SHORT).show();
			return;
		}
	
		ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setImageBitmap(bmp);
		// Tapping a thumbnail opens the same dialog, which then offers deletion only.
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAddPhoto(arg0);
			}
		});
		// The path is added only after decoding succeeds; the thumbnail carries it for deletion.
		imageFileList.add(path);
		imgView.setTag(path);
		float scale = this.getResources().getDisplayMetrics().density;
		
		// Converts 43 dp to pixels with rounding: at density 2.0 this is 86.5, truncated to 86.
		int dim = (int) ( (43 * scale + 0.5f));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dim, dim);
		// The margin is 20 raw pixels, not dp.
		params.rightMargin = 20;
		// Thumbnails share the add button's parent, which must sit directly inside a
		// HorizontalScrollView for the cast below to hold.
		this.currentHolder = (LinearLayout)addPhotoBtn.getParent();

	    final HorizontalScrollView scrollView = (HorizontalScrollView )currentHolder.getParent();
		// thumbnails are inserted in front of the add button
		int index = currentHolder.indexOfChild(addPhotoBtn);
		// Thumbnails go in front of the add button, in the order of imageFileList.
		currentHolder.addView(imgView, index, params);
		this.photoCount++;
        // Estimates the row width by counting every child as one button width plus the 20-pixel
        // margin; when that exceeds the visible width, it scrolls one button width, posted so the
        // scroll runs after addPhoto returns.
        int width = addPhotoBtn.getWidth()+20;
        if(currentHolder.getChildCount() * width>scrollView.getWidth()){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollBy(addPhotoBtn.getWidth(), 0);
                }
            });
        }
	    // At ten pictures the add button disappears; deleting a thumbnail brings it back.
	    if(photoCount>=MAX_PHOTO_COUNT){
	    	this.addPhotoBtn.setVisibility(View.GONE);
	    }

	}
    public static final int MAX_PHOTO_COUNT = 10;
    /**
     * Shows the picture, decoded at half width and height, as the background and turns the content
     * text white.
     */
    public void setbackbround(String path) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 2;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
		backdround.setImageBitmap(bm);
		contentEdit.setTextColor(this.getResources().getColor(R.color.white));
	}
    
	/**
	 * The view that opened the dialog picks the mode: a thumbnail gets deletion, the add button
	 * gets the album and camera choices.
	 */
	protected void onAddPhoto(final View v) {
		final AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(true).create();
		dlg.show();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dlg.dismiss();
			}
		});

		Window window = dlg.getWindow();
		window.setContentView(R.layout.option_forum_publish);

		LinearLayout deleteView = (LinearLayout) window.findViewById(R.id.delete_layout);
		LinearLayout fromAlbumView = (LinearLayout) window.findViewById(R.id.from_album_layout);
		LinearLayout fromPhotographView = (LinearLayout) window.findViewById(R.id.from_photograph_layout);
		// a thumbnail offers deletion, the add button offers the picture sources
		if(v instanceof ImageView){
			deleteView.setVisibility(View.VISIBLE);
			fromAlbumView.setVisibility(View.GONE);
			fromPhotographView.setVisibility(View.GONE);
		}else{
			fromAlbumView.setVisibility(View.VISIBLE);
			fromPhotographView.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.GONE);
		}
		
		TextView deleteTv = (TextView) window.findViewById(R.id.delete);
		deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				dlg.dismiss();
				// v is the thumbnail that opened the dialog; its tag is its file (ConfessionUI wraps
				// thumbnails into rows, so a child index is not a position in imageFileList).
				ViewGroup holder = (ViewGroup) v.getParent();
				holder.removeView(v);

				// Removal goes by equal path, so if the same file was added twice, one entry is
				// removed per deletion.
				imageFileList.remove(v.getTag());
				photoCount--;
				if(photoCount<MAX_PHOTO_COUNT){
					addPhotoBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		fromAlbumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				try {
					Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pickImageIntent.setType("image/*");
					// Lets the user choose any app that offers image content; the result arrives
					// with REQ_CODE_PICK_IMAGE.
					startActivityForResult(Intent.createChooser(pickImageIntent, null), REQ_CODE_PICK_IMAGE);
				} catch (Exception e) {
					Toast.makeText(PublishUI.this, "失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		fromPhotographView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();
					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					// A timestamped file under ImageUtil.getPictureStorageDir(), stored in
					// currentPhotoUri before launching so that onActivityResult can find the
					// picture the camera writes there.
					currentPhotoUri = Uri.fromFile(new File(ImageUtil.getPictureStorageDir(),"picture_"+ String.valueOf(System.currentTimeMillis())+".jpg"));
					intent.putExtra(MediaStore.EXTRA_OUTPUT,currentPhotoUri);  
					startActivityForResult(intent, REQ_CODE_TAKE_PHOTO);
				} catch (Exception e) {
					Toast.makeText(PublishUI.this, "失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
}
