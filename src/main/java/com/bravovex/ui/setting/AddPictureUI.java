/*
 * Lets the user pick a picture from the album or the camera, shows a preview, and publishes it
 * with a text description. A chosen path is decoded on a background task, where it is rotated by
 * its EXIF orientation, downsampled, checked for a minimum size and then previewed by setBitmap,
 * which also fills uploadParam. On confirm, onConfirm reuses cached upload credentials or fetches
 * them, UploadTask converts, shrinks and uploads the file, and addPicture posts the remote URL
 * with the text. onSaveSuccess returns the saved Picture as the activity result and clears
 * picSignature so the next confirm fetches new credentials. clickflag keeps a second confirm out
 * while an upload is in progress.
 */
package com.bravovex.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.model.ContactBase.Picture;
import com.bravovex.model.Model;
import com.bravovex.model.UploadParam;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Extras read at start: "path" and "pictureUrl" preload a local picture, and "isFrom"
 * (CONSULT_DOC_PICTURE or CONSULT_DOC_CAMERA) opens a picker at once.
 */
public class AddPictureUI extends CommonUI {

    protected static final String TAG = AddPictureUI.class.getSimpleName();
    /**
     * These values serve both as request codes for startActivityForResult and as the "isFrom"
     * extra values that choose which picker onCreate opens.
     */
    public static final int CONSULT_DOC_PICTURE = 1;
    public static final int CONSULT_DOC_CAMERA = 2;
    /**
     * Where the camera writes its photo; onActivityResult reads the path from here rather than
     * from the result intent, and it is saved across recreation.
     */
    private Uri outputFileUri;
    private EditText contentEdit;
    private File file;
    private RelativeLayout rootView;
    private RelativeLayout imageHolder;
    private ImageView mainImageView;
    private ProgressBar progressBar;
    /**
     * Set to the chosen path when decoding starts; while it is null, onResume offers the picker
     * again after any pause.
     */
    private String filePathJustTaked;
    /**
     * Set in onPause and never reset, so only the first onResume, before any pause, skips the
     * picker check.
     */
    private boolean paused;
    /**
     * Target width for downsampling in setPictureFromLocal, so decoded bitmaps stay near screen
     * width.
     */
    private int screenWidth;
    private int screenHeight;
    private CustomProgressDialog progressDialog;
    /**
     * Its url stays null until setBitmap stores a picture; a null url makes confirm open the
     * picker instead of uploading. UploadTask later swaps the url for the remote one and marks it
     * uploaded.
     */
    private UploadParam uploadParam;
    private Button sendBtn;
    private int clickTime;
    /**
     * Set false while an upload is in progress to block a second confirm. It is set true again
     * when no picture is chosen or the secret request, the upload or addPicture fails.
     */
    private boolean clickflag = true;
    /**
     * policy, signature and bucket come from getUploadSecret and are passed to Uploader.upload; a
     * non-null picSignature means they are cached and reused.
     */
    private String signature;
    private String bucket;
    private String picSignature;
    private String policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_picture);
        setTitle(R.string.pub_picture);
        setActionBarMenu(R.drawable.btn_confirm);

        rootView = (RelativeLayout) findViewById(R.id.root);
        mainImageView = (ImageView) findViewById(R.id.image);
        imageHolder = (RelativeLayout) mainImageView.getParent();
        contentEdit = (EditText) findViewById(R.id.content_edit);
        hideKeyboard(contentEdit);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        screenWidth = ScreenUtil.getScreenWidthInPx(this);
        screenHeight = ScreenUtil.getScreenHeightInPx(this);
        // If "path" is given and "isFrom" also selects a source, the picker still opens over the
        // preloaded picture.
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("path");
        if (path != null) {
            setPictureFromLocal(path);
        }
        int isFrom = extras.getInt("isFrom");
        if (isFrom == CONSULT_DOC_PICTURE) {
            fromAlbum();
        } else if (isFrom == CONSULT_DOC_CAMERA) {
            fromPhotograph();
        }
        // Restoring after the picker call lets a camera result that arrives after recreation read
        // the file chosen by the earlier launch.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        }

        String url = extras.getString("pictureUrl");
        if (url != null) {
            setPictureFromLocal(url);
        }

        // setPictureFromLocal may already be running, but its onPostExecute, which writes to
        // uploadParam, runs on the main thread after onCreate returns, so uploadParam exists by
        // then.
        uploadParam = new UploadParam();
        setListenerToRootView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action-bar confirm item and the send button both go through onConfirm, so the same
        // clickflag guard covers both.
        case R.id.action_more:
            onConfirm();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void showSelectPictureOption() {
        // The custom layout is set on the window after show(), once the dialog has built its own
        // content, so it is not replaced.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.option_select_picture);

        LinearLayout selectFromAlbum = (LinearLayout) window.findViewById(R.id.select_from_album_layout);
        selectFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option closes the dialog before launching its picker, so the dialog is gone
                // when the activity resumes.
                dlg.dismiss();
                fromAlbum();
            }
        });

        LinearLayout photographLayout = (LinearLayout) window.findViewById(R.id.photograph_layout);
        photographLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                fromPhotograph();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the user cancels the album picker, so no path is set; on return paused is true
        // and the option dialog appears again.
        if (filePathJustTaked == null && paused) {
            showSelectPictureOption();
        }
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        MobclickAgent.onPause(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    /**
     * Whether the soft keyboard is taken as open, so the image holder's margin changes only when
     * that state flips.
     */
    boolean isOpened = false;

    public void setListenerToRootView() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // When the soft keyboard resizes this layout, the window's root view keeps its
                // height, and the gap shows the keyboard height. Example: root 1920, layout 1100
                // gives 820, above the 160 px threshold, so the holder gets topMargin -410 and
                // moves up by half the keyboard height.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                if (heightDiff > 160) {
                    // The margin is set only on the transition to open; later changes in height
                    // while the keyboard stays open leave it as is.
                    if (!isOpened) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageHolder.getLayoutParams();
                        layoutParams.topMargin = -heightDiff / 2;
                        imageHolder.setLayoutParams(layoutParams);
                    }
                    isOpened = true;
                } else if (isOpened) {
                    isOpened = false;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageHolder.getLayoutParams();
                    layoutParams.topMargin = 0;
                    imageHolder.setLayoutParams(layoutParams);
                }
            }
        });

    }

    /**
     * 拍照
     */
    private void fromPhotograph() {
        try {
            final Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The timestamp makes a new file name for each shot; any existing file of that name is
            // deleted so the camera writes into an empty target.
            File file = new File(ImageUtil.getPictureStorageDir(), "picture_" + String.valueOf(System.currentTimeMillis())
                    + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            Uri pictureUri = Uri.fromFile(file);
            // Kept in the field because, with EXTRA_OUTPUT set, the camera's result intent is not
            // relied on to carry the file location.
            outputFileUri = Uri.fromFile(file);
            recordError("photograph", intent);
            // 将拍照结果保存至该文件中
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            startActivityForResult(intent, CONSULT_DOC_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "失败", Toast.LENGTH_SHORT).show();
            showSelectPictureOption();
            e.printStackTrace();
        }
    }

    /**
     * 相册
     */
    private void fromAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), CONSULT_DOC_PICTURE);
        } catch (Exception e) {
            Toast.makeText(this, "失败", Toast.LENGTH_SHORT).show();
            showSelectPictureOption();
            e.printStackTrace();
        }
    }

    /**
     * Looks up the MediaStore DATA column for the URI. loadInBackground is called directly, so the
     * query runs on the calling thread. Returns null and shows a message when no cursor comes back
     * or reading fails, for example when the provider has no DATA column and getColumnIndexOrThrow
     * throws.
     */
    public String getPath(Context context, Uri uri) {
        CursorLoader loader = new CursorLoader(context, uri, new String[] {
                MediaStore.Images.Media.DATA
        }, null, null, null);
        String path = null;
        Cursor cursor = loader.loadInBackground();
        int column_index = 0;
        if (cursor != null) {
            try {
                // The activity takes over the cursor's lifecycle, so it is not closed here.
                startManagingCursor(cursor);
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } catch (Exception e) {
                Log.d("AddPictureUI", e.toString());
                Toast.makeText(this, "无法获取该照片，换一张吧o(╯□╰)o", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(this, "无法获取该照片，换一张吧o(╯□╰)o", Toast.LENGTH_SHORT).show();
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the album request, a result intent with no data URI ends the activity before any
        // other handling.
        if (requestCode == 1 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String path = getPath(this, uri);
                if (path != null) {
                    Uri.parse(path);
                }

            } else {
                this.finish();
                return;
            }

        }

        // Everything below runs only for RESULT_OK; a cancelled picker falls through, and onResume
        // then offers the picker again.
        String path = null;
        recordError("result", data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CONSULT_DOC_PICTURE:
                if (data != null) {
                    Uri uri = data.getData();
                    recordError("result_pic", data);
                    Log.e("uri", uri.toString());
                    // A file URI already holds the path; other schemes, such as content URIs, are
                    // resolved through ImageUtil.getImagePath.
                    if ("file".equals(uri.getScheme())) {
                        path = uri.getPath();

                    } else {
                        path = ImageUtil.getImagePath(uri, data, this);
                    }

                    if (path != null) {
                        setPictureFromLocal(path);
                    } else {
                        Toast.makeText(this, R.string.cant_fetch_image, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case CONSULT_DOC_CAMERA:
                // The camera result takes the path from outputFileUri, set before launch or
                // restored from saved state, not from the result intent.
                path = outputFileUri.getPath();
                recordError("result_camera", path);
                if (path != null) {
                    setPictureFromLocal(path);
                } else {
                    Toast.makeText(this, R.string.cant_fetch_image, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reports the intent's data URI string under the given type through Api.recordError; with no
     * intent or no URI nothing is sent. The handler only logs on success and ignores every
     * failure.
     */
    private void recordError(String type, Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                final String info = uri.toString();
                Api api = Api.get();
                api.recordError(type, info, new ApiHandler() {

                    @Override
                    public void onSuccess(ApiResponse resp) {
                        Log.e("info", info);
                    }

                    @Override
                    public void onError(ApiResponse resp) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }

                    @Override
                    public void onNetworkFailre() {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

            }
        }
    }

    /**
     * Same report as the intent overload, but sends the given string directly with no null check.
     */
    private void recordError(String type, final String info) {
        Api api = Api.get();
        api.recordError(type, info, new ApiHandler() {

            @Override
            public void onSuccess(ApiResponse resp) {
                Log.e("info", info);
            }

            @Override
            public void onError(ApiResponse resp) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onNetworkFailre() {
            }

            @Override
            public void onComplete() {
            }
        });

    }

    private void setPictureFromLocal(final String filePath) {
        // Marking the path before decoding stops onResume from reopening the picker even if
        // decoding then fails; on failure onPostExecute opens it instead.
        filePathJustTaked = filePath;
        progressBar.setVisibility(View.VISIBLE);

        new AsyncTask<String, Void, TaskReturn>() {

            @Override
            protected TaskReturn doInBackground(String... params) {
                String filePath = params[0];

                TaskReturn res = new TaskReturn();

                try {
                    // An orientation above 1 means the pixels are not stored upright, so the file
                    // is rotated and decoding continues on the path rotateImage returns. An
                    // unreadable EXIF block is ignored and the original file is used.
                    ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    if (orientation > 1) {
                        filePath = ImageUtil.rotateImage(filePath, orientation);
                    }
                } catch (IOException e) {
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels; a width or
                // height of zero or less means the file is not a readable image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                if (imageWidth <= 0 || imageHeight <= 0) {
                    res.errorResId = R.string.cant_decode_image;
                    return res;
                }

                // The target height keeps the image's aspect at screen width. Example: screen 1080
                // px and a 4000x3000 image give 1080 by 810.
                options.inSampleSize = ImageUtil.calculateInSampleSize(options, screenWidth, screenWidth * imageHeight
                        / imageWidth);
                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap == null) {
                    res.errorResId = R.string.cant_decode_image;
                    return res;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                if (width == 0 || height == 0) {
                    res.errorResId = R.string.cant_compress_image;
                    return res;
                }

                // The minimum of 400x200 is checked on the decoded, possibly downsampled, bitmap,
                // and these decoded sizes are what setBitmap later stores as the upload
                // dimensions.
                if (width < 400 || height < 200) {
                    res.errorResId = R.string.picture_to_small;
                    return res;
                }

                res.bitmap = bitmap;
                res.filePath = filePath;
                res.width = width;
                res.height = height;
                return res;
            }

            @Override
            protected void onPostExecute(TaskReturn res) {
                // A non-zero errorResId marks failure, since TaskReturn's int defaults to 0 and
                // resource ids are positive.
                if (res.errorResId > 0) {

                    Toast.makeText(AddPictureUI.this, res.errorResId, Toast.LENGTH_SHORT).show();
                    showSelectPictureOption();
                } else {
                    setBitmap(res.bitmap, res.width, res.height, res.filePath);
                }

                // The spinner is hidden on both success and failure.
                progressBar.setVisibility(View.GONE);
            }
        }.execute(new String[] {
                filePath
        });
    }

    protected void setBitmap(Bitmap bitmap, int width, int height, String filePath) {
        // The preview fills the root's width and keeps the bitmap's aspect. Example: root 1080 px
        // and bitmap 540x405 give 810; with a root height of 1700 the holder takes 1700 and the
        // image gets topMargin (1700-810)/2-10 = 435, centred and nudged 10 px up.
        int destWidth = rootView.getWidth();
        int destHeight = destWidth * height / width;
        int rootHeight = rootView.getHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainImageView.getLayoutParams();
        layoutParams.width = destWidth;
        layoutParams.height = destHeight;

        if (rootHeight > destHeight) {
            RelativeLayout.LayoutParams holderLayoutParams = (RelativeLayout.LayoutParams) imageHolder.getLayoutParams();
            holderLayoutParams.height = rootHeight;
            imageHolder.setLayoutParams(holderLayoutParams);
            layoutParams.topMargin = (rootHeight - destHeight) / 2 - 10;
        }
        mainImageView.setLayoutParams(layoutParams);
        mainImageView.setImageBitmap(bitmap);

        // From here on uploadParam.url is non-null, which lets onConfirm start an upload.
        uploadParam.width = width;
        uploadParam.height = height;
        uploadParam.url = filePath;
        contentEdit.setHint(R.string.click_to_write_description);
        contentEdit.setHintTextColor(Color.GRAY);

    }

    protected void onConfirm() {
        // The flag is cleared before any work, and each failure path sets it back; success keeps
        // it false until addPicture's onComplete.
        if (clickflag) {
            clickflag = false;
            if (uploadParam.url == null) {
                showSelectPictureOption();
                clickflag = true;
            } else {
                progressDialog = new CustomProgressDialog(this);
                String message = getString(R.string.uploading_picture);
                progressDialog.setMessage(message);
                progressDialog.show();
                final Api api = Api.get();
                hideKeyboard(contentEdit);
                String type = "socialAvatar";
                // Cached credentials skip the secret request; they stay cached until onSaveSuccess
                // clears picSignature.
                if (picSignature != null) {

                    new UploadTask().execute(uploadParam);
                } else {
                    api.getUploadSecret(type, new ApiHandler() {

                        @Override
                        public void onSuccess(ApiResponse resp) {
                            // All four values are stored before the task starts, because
                            // UploadTask reads the fields on its background thread.
                            policy = resp.getResultString("policy");
                            signature = resp.getResultString("signature");
                            bucket = resp.getResultString("bucket");
                            picSignature = resp.getResultString("picSignature");
                            new UploadTask().execute(uploadParam);

                        }

                        @Override
                        public void onNetworkFailre() {
                            Toast.makeText(AddPictureUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT)
                                    .show();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Each failure branch closes the dialog and re-enables confirm itself,
                            // as onComplete does nothing for this request.
                            clickflag = true;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e(TAG, responseBody == null ? "" : new String(responseBody), error);
                            Toast.makeText(AddPictureUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT)
                                    .show();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            clickflag = true;
                        }

                        @Override
                        public void onError(ApiResponse resp) {
                            Toast.makeText(AddPictureUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            clickflag = true;

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

                }

            }
        }

    }

    /**
     * Prepares and uploads each parameter, then returns the first one, or null on any failure, so
     * onPostExecute can continue or report the failure.
     */
    public class UploadTask extends AsyncTask<UploadParam, Void, UploadParam> {

        @Override
        protected UploadParam doInBackground(UploadParam... params) {

            try {
                if (params != null)
                    for (UploadParam param : params) {
                        // Parameters already holding an http URL or marked uploaded are skipped.
                        // So when addPicture fails, the next confirm reuses the remote URL and
                        // goes straight to addPicture without a second upload.
                        if (param != null && param.url.indexOf("http://") < 0 && param.uploaded == false) {
                            // Both ImageUtil conversions return the path to use next, which may
                            // differ from the input.
                            param.url = ImageUtil.jpegToJpg(param.url);
                            param.url = ImageUtil.bmpToJpg(param.url);
                            // Width here is the decoded preview width from setBitmap, not the
                            // file's width. Example: 1080x810 becomes 750 by 810*750/1080 = 562
                            // after integer division.
                            if (param.width > 750) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(param.url, options);
                                int newWidth = 750;
                                int newHeight = param.height * newWidth / param.width;
                                // Sampling first keeps the decoded bitmap small;
                                // createScaledBitmap then sets the exact 750 px target size.
                                options.inSampleSize = ImageUtil.calculateInSampleSize(options, newWidth, newHeight);
                                options.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeFile(param.url, options);
                                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                                param.width = newWidth;
                                param.height = newHeight;
                                if (bitmap == null) {
                                    return null;
                                }
                                // The resized copy is written as JPEG at quality 80 under the
                                // external storage cache folder with a timestamped name, and its
                                // path replaces the local url.
                                String path = Environment.getExternalStorageDirectory().toString() + "/bravovex/cache/";
                                File dir = new File(path);
                                File f = new File(path,
                                        "picture_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                try {
                                    FileOutputStream out = new FileOutputStream(f);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    out.close();
                                    param.url = f.getPath();
                                } catch (FileNotFoundException e) {
                                    return null;
                                } catch (IOException e) {
                                    return null;
                                }

                            }
                            // The upload returns the remote URL, or null when it fails, which ends
                            // the task with a null result.
                            String uploadedUrl = Uploader.upload(policy, signature, bucket, param.url);
                            if (uploadedUrl == null) {
                                return null;
                            }
                            param.url = uploadedUrl;
                            param.uploaded = true;
                        }
                    }

            } catch (UpYunException e) {
                return null;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(UploadParam result) {
            super.onPostExecute(result);
            // A non-null result carries the remote URL and the final width and height into
            // addPicture, which keeps the progress dialog open.
            if (result != null) {
                Log.d(TAG, "Uploader:成功" + result);
                addPicture(result);
            } else {
                progressDialog.dismiss();
                clickflag = true;
                Toast.makeText(getApplicationContext(), getString(R.string.upload_picture_failure), Toast.LENGTH_LONG)
                        .show();
            }

        }

    }

    /**
     * Posts the remote URL, the current description text and the dimensions. Error callbacks only
     * show messages; onComplete closes the dialog and re-enables confirm.
     */
    private void addPicture(UploadParam uploadParam) {
        Api api = Api.get();
        String content = contentEdit.getEditableText().toString();

        api.addPicture(uploadParam.url, content, uploadParam.width, uploadParam.height, new ApiHandler() {

            @Override
            public void onSuccess(ApiResponse resp) {
                onSaveSuccess(resp);
            }

            @Override
            public void onNetworkFailre() {
                Toast.makeText(AddPictureUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, responseBody == null ? "" : new String(responseBody), error);
                Toast.makeText(AddPictureUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(ApiResponse resp) {
                Toast.makeText(AddPictureUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                clickflag = true;
            }
        });
    }

    protected void onSaveSuccess(ApiResponse resp) {
        String jsonStr = resp.getResultString("picture");
        // Cleared first, so a later confirm always requests new upload credentials.
        picSignature = null;
        if (jsonStr != null) {
            try {
                // The "picture" field holds JSON that is parsed into a Picture; malformed JSON is
                // ignored and the activity stays open.
                final Picture pic = Model.gson().fromJson(jsonStr, Picture.class);

                if (pic != null) {
                    Intent intent = new Intent();
                    intent.putExtra("picture", (Parcelable) pic);
                    // The saved Picture goes back to the caller as a Parcelable extra with
                    // RESULT_OK, and the activity finishes.
                    setResult(RESULT_OK, intent);
                    this.finish();

                    // For a picture at position 1, the current user's avatar becomes its URL and
                    // their picture list is replaced by this one picture, then stored back through
                    // User.current.
                    if (pic.position == 1) {
                        User user = User.current();
                        if (user != null) {
                            user.avatar = pic.url;
                            user.pictures = new ArrayList<Picture>();
                            user.pictures.add(pic);
                            User.current(user);
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
            }
        }
    }

    /**
     * Result of the background decode: either errorResId is set, or bitmap, path and decoded
     * dimensions are filled.
     */
    private class TaskReturn {
        public int errorResId;
        public Bitmap bitmap;
        public String filePath;
        public int width;
        public int height;
    }
}
