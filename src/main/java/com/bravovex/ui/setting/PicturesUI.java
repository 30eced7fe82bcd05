/*
 * Shows the current user's avatar, their picture and like counts, and a grid of their pictures,
 * and lets them add, open, or delete pictures and replace the avatar. The grid first shows the
 * pictures cached on the stored user; getListMyPicture then fetches pages from the server. The
 * fields page, loadingMore, stopLoadingData and notFirst together gate the scroll listener, so one
 * request runs at a time and paging stops after the last page. Adding or deleting a picture copies
 * the adapter's list back to the stored user and refetches page 1. An avatar goes through a camera
 * capture or album pick, then a square crop, and the result is read back from User.current().
 */
package com.bravovex.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.crop.Crop;
import com.bravovex.model.ContactBase.Picture;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.UserStorage;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.bravovex.ui.base.image.WebImageView;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Screen for the user's avatar and picture grid. The grid is filled from the stored user's pictures
 * first and then paged from the server.
 */
public class PicturesUI extends CommonUI implements View.OnClickListener, View.OnKeyListener {
	protected static final String TAG = "PicturesUI";
	/**
	 * Request code for AddPictureUI; its result carries the new picture under "picture".
	 */
	protected static final int REQ_ADD_PICTURE = 1002;
	/**
	 * Request code for PictureUI; an OK result from it is handled as a delete of the returned
	 * picture.
	 */
	protected static final int REQ_SET_PICTURE = 1003;

	/**
	 * Request code for the avatar camera capture; its OK result starts a square crop of
	 * outputFileUri.
	 */
	public static final int AVA_CONSULT_DOC_CAMERA = 2;
	public static final int AVA_CONSULT_DOC_PICTURE = 1;
	/**
	 * Request codes whose results load a local image file through setPictureFromLocal.
	 */
	public static final int CONSULT_DOC_PICTURE = 1000;
	public static final int CONSULT_DOC_CAMERA = 1001;

	private TextView setAvatar;
	private EditText aboutText;

	private GridView picGridView;
	private PicturesGridViewAdapter picGridViewAdapter;
	/**
	 * Read by onClick to map a tapped view's id to a picture index.
	 */
	private SparseIntArray viewIdIndexMap = new SparseIntArray();
	/**
	 * Screen width minus 20 pixels, set in onCreate; setPictureFromLocal decodes images to two
	 * thirds of this width.
	 */
	private int totalFrameHeight;

	private SmartImageView avatarView;
	private TextView picCountTv;
	private TextView likeCountTv;
	private TextView tip;

	private boolean firstTime = false;
	/**
	 * Next server page to request, starting at 1; it goes up after each successful response and
	 * goes back to 1 after an add or delete.
	 */
	private int page = 1;
	/**
	 * Starts true so the scroll listener stays quiet until the first response's onComplete, or
	 * loadCachePictures with more than 12 cached pictures, clears it.
	 */
	Boolean loadingMore = true; // 标记是否正在加载数据
	/**
	 * Set from the response's pageCount once page has moved past it.
	 */
	Boolean stopLoadingData = false; // 标记是否已加载完所有数据

	/**
	 * Where the camera app writes the capture; it is saved in onSaveInstanceState because the
	 * activity can be recreated while the camera is in front.
	 */
	private Uri outputFileUri;
	private String imageUrl;
	private File file;
	/**
	 * Target file for the crop output.
	 */
	private Uri outPuteUri;

	private WebImageView webImageView;
	private AlertDialog dlg;
	private String filePathJustTaked;
	private boolean paused;
	/**
	 * True once a page has arrived or the cache held more than 12 pictures; loadMorePhotos only
	 * requests when it is set.
	 */
	private boolean notFirst;
	private Button confirmButton;

	boolean isOpened = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target before anything else so a pending capture result can still
		// find its file.
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("outputFileUri");
		}
		setContentView(R.layout.activity_pictures);
		this.setTitle(R.string.pictures);
		picGridView = (GridView) this.findViewById(R.id.pictures_gridview);
		// A transparent selector keeps grid taps from drawing a highlight.
		picGridView.setSelector(new ColorDrawable(0));
		setAvatar = (TextView) this.findViewById(R.id.set_avatar);
		User user = User.current();
		// With no avatar yet, the prompt is shown, the menu gets a drop arrow, and next is set so
		// the menu later moves on to EditProfileUI once an avatar exists.
		if (user != null && StringUtil.isEmpty(user.avatar)) {
			setAvatar.setVisibility(View.VISIBLE);
			setActionBarMenu(R.drawable.ic_common_droparrow);
			next = true;
		} else {
			setAvatar.setVisibility(View.GONE);
			setActionBarMenu(R.drawable.btn_camera);
		}
		addHeaderView();
		tip = (TextView) this.findViewById(R.id.tip_tv);
		confirmButton = (Button) findViewById(R.id.title_right_btn);

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int screenWidth = outMetrics.widthPixels;
		// For example, a 1080 px wide screen gives 1060.
		totalFrameHeight = screenWidth - 20;
		picGridViewAdapter = new PicturesGridViewAdapter(this);
		picGridView.setAdapter(picGridViewAdapter);
		// Cached pictures fill the grid before the network request; the page 1 response then
		// resets the adapter so no picture shows twice.
		loadCachePictures();
		picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<Picture> pictures = picGridViewAdapter.pictures;
				// A tap one past the last picture is the add cell: with 5 pictures, position 5
				// opens the add options. Any other tap opens PictureUI with the picture and its
				// position, and that position comes back for a delete.
				if (position == pictures.size()) {
					showItemOptions();
				} else {
					Picture pic = pictures.get(position);
					Intent intent =new Intent(PicturesUI.this, PictureUI.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("picture", pic);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQ_SET_PICTURE);
				}
			}
		});

		getListMyPicture();
		setupLoadMore();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.action_more:
				User user = User.current();
				// Only a user who started without an avatar and now has one goes on to profile
				// editing, and this screen closes; otherwise the button offers to add a picture.
				if(user != null && !StringUtil.isEmpty(user.avatar) && next){
					startActivity(new Intent(this,EditProfileUI.class));
					finish();
				}else {
					showItemOptions();
				}
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	private void setupLoadMore() {
		picGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first 8 plus 4 visible equals a total of 12, so the end is on
                // screen and the next page loads if no request is running and pages remain.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && loadingMore == false && stopLoadingData == false) {
                    loadMorePhotos();
                }
            }
        });
	}

	private void loadMorePhotos() {
		// Set before requesting so later onScroll calls are ignored until onComplete clears it.
		loadingMore = true;
		if (notFirst) {
			getListMyPicture();
		}
	}

	private void loadCachePictures() {
		if (picGridViewAdapter.pictures != null) {
			// A new list is filled so the adapter gets a list of its own rather than the stored
			// user's list object.
			List<Picture> pictures = new ArrayList<Picture>();
			pictures.addAll(User.current().pictures);
			// More than 12 cached pictures turns on paging at once and hides the tip; otherwise
			// the tip stays visible.
			if (pictures.size() > 12) {
				notFirst = true;
				loadingMore = false;
				tip.setVisibility(View.GONE);
				setupLoadMore();
			} else {
				tip.setVisibility(View.VISIBLE);
			}

			picGridViewAdapter.addPictures(pictures);
		}
	}

	private void getListMyPicture() {
		loadingMore = true;
		Api.get().getListMyPicture(page, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String json = resp.getResultString("pictures");
				Picture[] pictures = Model.gson().fromJson(json, Picture[].class);
				int picCount = resp.getResultInt("pictureCount");
				int likeCount = resp.getResultInt("likeCount");
				// The header counts are refreshed from every page response.
				setHeaderViewData(picCount, likeCount);
				if(pictures != null && pictures.length > 0) {
					if (page == 1) {
						// 重置，防止首次加载数据有的且cache中也有的情况
						picGridViewAdapter.reset();
					}
					picGridViewAdapter.addPictures(pictures);
					int currentPosition = picGridView.getFirstVisiblePosition();
					// After appending, the selection moves one position past the current first
					// visible item.
					picGridView.setSelection(currentPosition + 1);
				}

				// The page advances even on an empty response. With pageCount 3, loading page 3
				// sets page to 4, and 3 < 4 stops further loads; a pageCount of 0 stops after the
				// first response.
				page += 1;
				notFirst = true;
				int pageCount = resp.getResultInt("pageCount");
				stopLoadingData = pageCount < page;
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(PicturesUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(PicturesUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(PicturesUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				// Clears the in-flight flag so the scroll listener can ask for the next page.
				loadingMore = false;
			}
		});
	}

	private void addHeaderView() {
		avatarView = (SmartImageView) this.findViewById(R.id.avatar);
		picCountTv = (TextView) this.findViewById(R.id.pictures_count);
		likeCountTv = (TextView) this.findViewById(R.id.like_count);
		User user = User.current();
		if(user != null && user.avatar != null)	{
			// 加上480命令
			avatarView.setImageUrl(user.avatar + "!480");
		}
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatorItemOptions();
			}
		});
	}

	private void setHeaderViewData(int picCount, int lCount) {
		// Concatenating with "" makes the count a string, because setText with a bare int would
		// treat it as a resource id.
		picCountTv.setText("" + picCount);
		likeCountTv.setText("" + lCount);
	}

	private void showItemOptions() {
       // A local dialog, separate from the dlg field. show() is called before setContentView on
       // its window, so the custom layout replaces the default dialog content.
       final AlertDialog dlg = new AlertDialog.Builder(this).create();
           dlg.show();
           dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
               }
           });
       Window window = dlg.getWindow();

       window.setContentView(R.layout.option_select_picture);
       LinearLayout fromLocation = (LinearLayout)
               window.findViewById(R.id.select_from_album_layout);
       fromLocation.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dlg.dismiss();
               Intent intent =new Intent(PicturesUI.this, AddPictureUI.class);
               Bundle bundle = new Bundle();
               // isFrom 1 asks AddPictureUI for the album; the camera option below passes 2, and
               // both report back through REQ_ADD_PICTURE.
               bundle.putInt("isFrom", 1);
               intent.putExtras(bundle);
               startActivityForResult(intent, REQ_ADD_PICTURE);
           }
       });
       LinearLayout photograph = (LinearLayout)
               window.findViewById(R.id.photograph_layout);
       photograph.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dlg.dismiss();
               Intent intent =new Intent(PicturesUI.this, AddPictureUI.class);
               Bundle bundle = new Bundle();
               bundle.putInt("isFrom", 2);
               intent.putExtras(bundle);
               startActivityForResult(intent, REQ_ADD_PICTURE);
           }
       });
	}

	private void showAvatorItemOptions() {
	  // Kept in the field so the crop result can dismiss it.
	  dlg = new AlertDialog.Builder(this).create();
	      dlg.show();
	      dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	          public void onCancel(DialogInterface dialog) {
	          }
	      });
	  Window window = dlg.getWindow();

	  window.setContentView(R.layout.option_select_picture);
	  LinearLayout fromLocation = (LinearLayout)
	          window.findViewById(R.id.select_from_album_layout);
	  fromLocation.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	          dlg.dismiss();
	          fromAlbum();
	      }
	  });
	  LinearLayout photograph = (LinearLayout)
	          window.findViewById(R.id.photograph_layout);
	  photograph.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	          dlg.dismiss();
	          fromPhotograph();
	      }
	  });
	}

	private void fromPhotograph(){
		try {
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// A timestamped name gives each capture its own file.
			file = new File(ImageUtil.getPictureStorageDir(),"picture_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg");
			// Kept in the field, and in saved state, so the capture result can hand this file to
			// the crop.
			outputFileUri = Uri.fromFile(file);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent,AVA_CONSULT_DOC_CAMERA);

		} catch (Exception e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void fromAlbum() {
		// The pick result arrives as Crop.REQUEST_PICK in onActivityResult.
		Crop.pickImage(PicturesUI.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		User user = User.current();
		// Refreshes the avatar on every return to the screen, so an avatar stored while another
		// screen was open shows here.
		if(user != null && StringUtil.isNotEmpty(user.avatar)) {
			// 加上480命令
			avatarView.setImageUrl(user.avatar+ "!480");
			setAvatar.setVisibility(View.GONE);
		}

		// Reopens the avatar options only when paused is set and no captured path is recorded.
		if (filePathJustTaked == null && paused) {
			showAvatorItemOptions();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int imgIndex = viewIdIndexMap.get(id);
		if (imgIndex >= 0){
			showItemOptions();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case AVA_CONSULT_DOC_CAMERA:
					// The camera wrote to outputFileUri; the crop reads that file and writes a
					// square copy to a new timestamped file.
					File file1 = new File(ImageUtil.getPictureStorageDir(),"picture_"
							+ String.valueOf(System.currentTimeMillis()) + ".jpg");
					outPuteUri = Uri.fromFile(file1);
					new Crop(outputFileUri, "camera").output(outPuteUri).asSquare().start(this);
					break;
				case Crop.REQUEST_PICK:
					if (data != null) {
						// The picked image is cropped square into a new timestamped file.
						file = new File(ImageUtil.getPictureStorageDir(),"picture_"
								+ String.valueOf(System.currentTimeMillis()) + ".jpg");
						Uri uri = data.getData();
						outPuteUri = Uri.fromFile(file);
						new Crop(uri, "album").output(outPuteUri).asSquare().start(this);
						Log.e("uri", uri.toString());
					}
					break;
				case Crop.REQUEST_CROP:
					// The crop result itself is not read; the avatar shown comes from the stored
					// user, and a toast appears if it has none.
					if(dlg!=null)dlg.dismiss();
					User user = User.current();
					if(user != null && StringUtil.isNotEmpty(user.avatar)){
						setAvatar.setVisibility(View.GONE);
						avatarView.setImageUrl(user.avatar);
					}else{
						Toast.makeText(this, R.string.cant_fetch_image, Toast.LENGTH_SHORT).show();
					}
					break;
				case CONSULT_DOC_PICTURE:
					if (data != null) {
						Uri uri = data.getData();
						Log.e("uri", uri.toString());
						imageUrl = ImageUtil.getImagePath(uri, data, this);
						setPictureFromLocal(imageUrl);
					}
					break;
				case CONSULT_DOC_CAMERA:
					// The camera wrote to outputFileUri, so its path is the local image to load.
					imageUrl = outputFileUri.getPath();
					setPictureFromLocal(imageUrl);
					break;
				case REQ_ADD_PICTURE:
					// The added picture is shown locally first. The user cache is then synced and
					// the first page is fetched again.
					Picture pic = data.getParcelableExtra("picture");
					if (pic != null) {
						picGridViewAdapter.addPicture(pic);
					}
					// Syncing before the refetch stores the grid with the new picture in it; the
					// page 1 refetch then resets the adapter to the server's list.
					syncUserPictures();
					page = 1;
					getListMyPicture();
					break;
				case REQ_SET_PICTURE:
					deletePicture(data);
					break;
				default:
					break;
			}
		}
	}

	private void deletePicture(Intent data) {
		final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.deleting );
		progressDialog.setMessage(message);
		progressDialog.show();
		final Picture picture = data.getParcelableExtra("picture");
		// -1 when PictureUI returned no position.
		final int position = data.getIntExtra("position", -1);
		// On success the picture is removed locally by position, the stored user is synced, and
		// page 1 is fetched again; the progress dialog is dismissed in every callback.
		Api.get().delPicture(picture.id, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				picGridViewAdapter.remove(position);
				syncUserPictures();
				page = 1;
				getListMyPicture();
			}

			@Override
			public void onError(ApiResponse resp) {
				progressDialog.dismiss();
				Toast.makeText(PicturesUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				Toast.makeText(PicturesUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				progressDialog.dismiss();
				Toast.makeText(PicturesUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}

	private void syncUserPictures() {
		// An empty adapter is not copied, so the stored list keeps its previous contents.
		if(picGridViewAdapter.getCount() == 0)  return;
		User user = User.current();
		if (user != null) {
			// Hands the adapter's list to the user and stores the user through User.current(user).
			user.pictures = picGridViewAdapter.pictures;
			User.current(user);
		}
	}

	private void setPictureFromLocal(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the width and height without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		UploadParam param = new UploadParam();
		param.url = imageUrl;
		param.width = imageWidth;
		param.height = imageHeight;

		if(imageWidth>0 && imageHeight>0){
			// For example, totalFrameHeight 1060 gives size 706. For a 4000x3000 image, the
			// requested height is 706*3000/4000 = 529 after integer division, and the sample size
			// is chosen for that target.
			int size = totalFrameHeight * 2 / 3;
			options.inSampleSize = ImageUtil.calculateInSampleSize(options, size, size*imageHeight/imageWidth);
			// The second decode loads pixels at the chosen sample size.
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
				return;
			}
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			if (bw == 0 || bh == 0) {
				Toast.makeText(this, R.string.cant_compress_image, Toast.LENGTH_SHORT).show();
			} else {
				webImageView.setImageBitmap(bitmap);
				webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}else{
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets the camera preview rotation from the sensor's mounting angle and the current display
	 * rotation. Front camera: orientation 270 with rotation 90 gives (270+90)%360 = 0, then
	 * (360-0)%360 = 0. Back camera: orientation 90 with rotation 0 gives 90.
	 */
	public static void setCameraDisplayOrientation(Activity activity,int cameraId, Camera camera) {

	   int result;

	   Camera.CameraInfo info = new Camera.CameraInfo();

	   Camera.getCameraInfo(cameraId, info);

	   int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

	   int degrees = 0;

	   switch (rotation) {

	       case Surface.ROTATION_0:
	           degrees = 0;
	           break;

	       case Surface.ROTATION_90:
	           degrees = 90;
	           break;

	       case Surface.ROTATION_180:
	           degrees = 180;
	           break;

	       case Surface.ROTATION_270:
	           degrees = 270;
	           break;

	   }

	   if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	       result = (info.orientation + degrees) % 360;
	       result = (360 - result) % 360; // compensate the mirror
	   } else { // back-facing
	       result = (info.orientation - degrees + 360) % 360;
	   }

	   camera.setDisplayOrientation(result);

	}

	/**
	 * Merges saved pictures into the stored user. A position above 0 is a 1-based slot: with 3
	 * stored pictures, position 2 replaces index 1 and position 5 is appended. Positions of 0 or
	 * below are skipped. The user is saved when a picture changed or about is given. A JSON parse
	 * error is swallowed, and no toast is shown then.
	 */
	protected void onSaveSuccess(ApiResponse resp, String about) {
		User user = User.current();
		String jsonStr = resp.getResultString("pictures");
		try {
			if(jsonStr != null) {
				Picture[] pics = Model.gson().fromJson(jsonStr, Picture[].class);
				boolean changed = false;
				for (Picture pic : pics) {
					if (pic.position > 0) {
						if (pic.position <= user.pictures.size()) {
							user.pictures.set(pic.position - 1, pic);
						} else {
							user.pictures.add(pic);
						}
						changed = true;
					}
				}
				if (changed || about != null) {
					if (about != null) {
						user.about = about;
					}
					if (user.pictures.size() > 0) {
						Picture mainPic = user.pictures.get(0);
						if (mainPic.url != null && !mainPic.url.equals(user.avatar)) {
						}
					}
					UserStorage.saveCurrent(user);
				}
				if (changed) {
					// Result code 0 is set only when at least one picture slot changed.
					setResult(0);
				}
				Toast.makeText(this, getString(R.string.saving_profile_success), Toast.LENGTH_SHORT).show();
				confirmButton.setVisibility(View.GONE);
				// On first-time setup, success goes straight on to the main tabs.
				if (firstTime) {
					startMainActivity();
				}
			}
		}catch (JsonSyntaxException e){

		}
	}

	private boolean next;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore in onCreate so a capture survives recreation.
		outState.putParcelable("outputFileUri", outputFileUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startMainActivity() {
		startActivity(new Intent(this, MainTabUI.class));
		finish();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		String about = aboutText.getText().toString();
		// && binds tighter than ||. The confirm button shows when the text differs from the stored
		// about, or when it is non-empty and the stored about is null. Returning false lets the
		// key still reach the EditText.
		if (about.length() > 0 && User.current().about == null || !about.equals(User.current().about)) {
			if (confirmButton.getVisibility() != View.VISIBLE) {
				confirmButton.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}

	/**
	 * Width and height come from the bounds-only decode in setPictureFromLocal, and url from
	 * imageUrl.
	 */
	public final class UploadParam {
		public String url;
		public int width;
		public int height;
		public boolean uploaded;
	}
}
