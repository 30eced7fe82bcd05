/*
 * Collects a confession, made of a recipient name in the title field, the text and photos, and
 * publishes it to "/service/biaobai/publish" through the PublishUI base. Submitting goes through
 * onConfirm. When no recipient id is set, the user is asked whether to notify the recipient.
 * Choosing to notify opens an options dialog to pick a Renren friend or type a QQ number; each
 * path sets toId, toName and toType, then shows a confirm dialog that calls onConfirm again. The
 * fields content, toId, toType and share are the shared state that setParameters writes into the
 * request, and initForm restores them from a resent request's extras.
 */
package com.bravovex.ui.forum.confession;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.forum.publish.FileToUpload;
import com.bravovex.ui.forum.publish.NameValue;
import com.bravovex.ui.forum.publish.PublishRequest;
import com.bravovex.ui.forum.publish.PublishUI;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ConfessionUI extends PublishUI {
	/**
	 * Texts returned by the notification and result getters below, for the sending, success and
	 * failure states.
	 */
	protected static String PUBLISH_CONTENT   = "主页君正在努力为你发送表白...";
	protected static String PUBLISH_RESULT_S  = "发送成功";
	protected static String PUBLISH_RESULT_F  = "表白发送失败,点击重试";
	/**
	 * Request codes that let onActivityResult tell its own results from those it hands to the base
	 * class.
	 */
	private final int REQUEST_CONTACT = 1555;
	private final int REQUEST_RENREN = 1557;
	protected EditText titleEdit;
	protected EditText contentEdit;
	protected PublishUI publishUI;
	protected LinearLayout photoHolder = null;
	protected Button addPhotoBtn;
	private String content;
	private String toName;
	private String toId;
	/**
	 * 0 until a recipient is chosen; set to 1 for a phone contact, 2 for a Renren friend and 3 for
	 * a QQ number.
	 */
	private int toType = 0;
	private AlertDialog dlog;
	private CustomDialog.Builder confirmBuilder;
	/**
	 * 1 when the user chose to notify or confirmed a recipient, 0 when they declined; sent as the
	 * "share" parameter.
	 */
	private int share;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.back);		
		titleEdit = (EditText)findViewById(R.id.publish_title);
		contentEdit = (EditText)findViewById(R.id.publish_content);
		photoHolder = (LinearLayout)findViewById(R.id.photo_holder);		
		addPhotoBtn = (Button)findViewById(R.id.publish_add_photo);
		addPhotoBtn.setOnClickListener(this);
		titleEdit.requestFocus();
		// Endpoint for confession posts, stored in the inherited postUrl field.
		postUrl = "/service/biaobai/publish";
	}
	
	@Override
    public void onClick(View v) {
    	// Only the add-photo button is handled here; any other click is ignored and not passed to
    	// the base class.
    	switch (v.getId()) {
    	case R.id.publish_add_photo:
    		onAddPhoto(v);
    		break;
    	default:
    		break;
    	}
    }
	
	@Override
	public String getMessageContentForNotification(){
		return PUBLISH_CONTENT;
	}
	public String getPUBLISH_RESULT_S() {
		return PUBLISH_RESULT_S;
	}
	public String getPUBLISH_RESULT_F() {
		return PUBLISH_RESULT_F;
	}
	
	@Override
	public void addPhoto(final String filePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		
		// The bounds-only decode reads the size without loading pixels; a file that cannot be
		// decoded leaves a non-positive width or height, which the check below rejects.
		BitmapFactory.Options options = new BitmapFactory.Options();						
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);		
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		
		if (imageWidth <= 0 || imageHeight <= 0) {
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
			return;
		}		
		
		int maxWidth = 200;
		// Keeps the aspect ratio for a 200-pixel-wide target, e.g. 1000x800 gives 200*800/1000 =
		// 160 (integer division).
		int maxHeight = maxWidth * imageHeight / imageWidth;
		
		// The second decode, with inJustDecodeBounds off, loads pixels at the sample size
		// ImageUtil computes for that target.
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;						
        
		bitmap = BitmapFactory.decodeFile(filePath, options);						
		if (bitmap == null) {
			Toast.makeText(this, R.string.cant_decode_image, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();		
		if ( w == 0 || h == 0 ) {
			Toast.makeText(this, R.string.cant_compress_image, Toast.LENGTH_SHORT).show();
			return;
		}
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping a thumbnail starts photo picking again, with the thumbnail as the view.
				onAddPhoto(v);					
			}
		});		
		
		// The path goes into the inherited upload list and onto the view's tag, so the list and
		// the thumbnails stay matched.
		imageFileList.add(filePath);
		imageView.setTag(filePath);
		
		// Computed once from the first layout's widths, e.g. holder 720, button 100:
		// (720-16)/(100+20) = 5 per line.
		if (photosInOneLine == 0 ) {
			photosInOneLine = (photoHolder.getWidth() - 16) / (addPhotoBtn.getWidth() + 20);
		}		
		
		float scale = getResources().getDisplayMetrics().density;		
		// Converts 63dp to pixels with rounding, e.g. density 2.0 gives (int)126.5 = 126.
		int dip = (int) ( 63 * scale + 0.5f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip, dip);
		params.rightMargin = 20;
		LinearLayout currentHolder = (LinearLayout)addPhotoBtn.getParent();
		// Inserting at the button's index keeps the add button last in its row.
		int i = currentHolder.indexOfChild(addPhotoBtn);			
		currentHolder.addView(imageView, i,  params);
		
		int itemWidth = (addPhotoBtn.getWidth() + 20);
		// When children times (button width + 20) exceed the row width, e.g. 6*120 = 720 > 700,
		// the button moves into a new row under photoHolder; later thumbnails then go into that
		// row, since the row is found through the button's parent.
		if (currentHolder.getChildCount() * itemWidth > currentHolder.getWidth()) {
			currentHolder.removeView(addPhotoBtn);
			
			LinearLayout newHolder = new LinearLayout(this);
			newHolder.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.FILL_PARENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
			
			params2.topMargin = 20;
			
			photoHolder.addView(newHolder, params2);
			newHolder.addView(addPhotoBtn);
		}
		
		photoCount++;
		// The button is hidden at 10 photos.
		if (photoCount >= MAX_PHOTO_COUNT) {
			addPhotoBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates a fresh dialog into dlog on each call; setQQ, showOne and onActivityResult dismiss
	 * dlog, so they rely on this having run first. The custom layout is set on the window after
	 * show(), replacing the default content.
	 */
	private void showItemOptions(){
		dlog = new AlertDialog.Builder(this).create();
		dlog.show();
		
		Window window = dlog.getWindow();
		window.setContentView(R.layout.option_confession);
		
		TextView fromRenren = (TextView)window.findViewById(R.id.select_confession_from_renren);
		fromRenren.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent bintent = new Intent(ConfessionUI.this, RenrenFriendsUI.class);
				// The picked friend comes back through onActivityResult under REQUEST_RENREN.
				startActivityForResult(bintent, REQUEST_RENREN);
			}
		});
		
		TextView fromQQ = (TextView)window.findViewById(R.id.select_confession_from_qq);
		fromQQ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(ConfessionUI.this);
				builder.setTitle(R.string.input_qq);
				
				View layout = getLayoutInflater().inflate(R.layout.input_edittext, null);
				final EditText input = (EditText) layout.findViewById(R.id.input);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				layout.setLayoutParams(lp);
				builder.setContentView(layout);
				
				builder.setPositiveButton(R.string.confirm,  
					new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {  		
						// The dialog is passed along so setQQ can leave it open when the input is
						// rejected.
						setQQ(dialog, input.getEditableText().toString());  					
					}  
				});  
				
				builder.setNegativeButton(R.string.cancel,  
					new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}  
				});  
				builder.create().show();				
			}						
		});
	}
		
	protected void setQQ(DialogInterface dialog, String QQ){
		
		// Empty input returns silently and leaves the dialog open.
		if(QQ.getBytes().length == 0){
			return;
		}
		
		// Accepts 5 to 11 digits, measured in bytes of the default charset: "12345" passes, while
		// "1234" or "12a45" shows an error.
		if(QQ.getBytes().length < 5 || QQ.getBytes().length > 11 || !isNumeric(QQ)){			
			Toast.makeText(this, R.string.input_qq_error, Toast.LENGTH_SHORT).show();
			return;
		} 
		
		dialog.dismiss();
		
		toId = QQ ;
		// The recipient name comes from the title field, not from the QQ dialog.
		toName = titleEdit.getEditableText().toString().trim();
		toType = 3;
		
		if(toId != null){ 
			dlog.dismiss();
			showOne(toName, getString(R.string.confession_by_qq) +toName);
		}else{
			Toast.makeText(ConfessionUI.this, R.string.confession_toid_hint, Toast.LENGTH_SHORT).show();
			showItemOptions();
		}
	}
	public static boolean isNumeric(String str){
		// matches() requires the whole string to be digits; "*" also lets the empty string match.
		Pattern pattern = Pattern.compile("[0-9]*"); 
		return pattern.matcher(str).matches();   
	}

	/**
	 * Captures content when the dialog opens. Confirm sets share to 1 and calls onConfirm, which
	 * now finds toId set and publishes, or returns focus to the text if it is empty. Cancel sets
	 * share to 0 and reopens the options dialog unless the text is empty.
	 */
	private void showOne(String toName , String message){
		dlog.dismiss();
		content = contentEdit.getEditableText().toString().trim();
		
		confirmBuilder = new CustomDialog.Builder(this);
		confirmBuilder.setTitle(getString(R.string.confession_to) +" "+toName +" ?");
		confirmBuilder.setMessage(message);		
		
		confirmBuilder.setPositiveButton(R.string.confirm,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				share = 1; 
				if(StringUtil.calculateLength(content) < 1) {
					dialog.dismiss();
					contentEdit.requestFocus();
					showKeyboard(contentEdit);
				} else {
					onConfirm();
				}
			}
		});
		
		confirmBuilder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						share = 0 ;
						dialog.dismiss();
						if(StringUtil.calculateLength(content) < 1) {
							contentEdit.requestFocus();
							showKeyboard(contentEdit);
						} else {
							dlog.show();
						}
					}
				});
		confirmBuilder.create().show();
	}
	
	@Override
    protected void onConfirm() {
		// This local shadows the field and is only used for the empty check; checks run in order:
		// name, text, recipient.
		String toName = titleEdit.getEditableText().toString().trim();
		content = contentEdit.getEditableText().toString().trim();
		if(toName.length() == 0) {
			Toast.makeText(this, R.string.name_null, Toast.LENGTH_SHORT).show();
			titleEdit.requestFocus();
		} else if(StringUtil.calculateLength(content) < 1) {
			Toast.makeText(this, R.string.confession_content_length_hint, Toast.LENGTH_SHORT).show();
			contentEdit.requestFocus();
		} else if(toId==null){
			// A null toId means no recipient has been picked or restored yet.
			whetherInform();
		} else {
			super.onConfirm();
		}
     }

    /**
     * Static access to the same success text as getPUBLISH_RESULT_S.
     */
    public static String getPublishResultS() {
        return PUBLISH_RESULT_S;
    }

    /**
     * Notify sets share to 1 and opens the recipient options. Decline sets share to 0 and
     * publishes without a recipient; it calls ConfessionUI.super.onConfirm so this class's
     * onConfirm, which would lead back here, is skipped.
     */
    private void whetherInform(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.confession_whether_inform);
		builder.setMessage(R.string.confession_whether_tip);
		builder.setPositiveButton(R.string.forum_nav_notification,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				share = 1;
				showItemOptions();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.forum_unnotification,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				share = 0 ;
				dialog.dismiss();
				ConfessionUI.super.onConfirm();
			}
		});
		builder.create().show(); 
	}

	@Override
	protected void initForm(Intent intent) {
		
		// Restores fields from a "requestParameters" NameValue list; photos are re-added through
		// addPhoto, which rebuilds the thumbnails, the upload list and the count, but only when
		// that list is present. Integer.valueOf throws on a non-numeric toType or share.
		Bundle bundle = intent.getExtras(); 
		if(bundle != null){ 			

			ArrayList<NameValue> requestParameters = bundle.getParcelableArrayList("requestParameters");
			if(requestParameters != null){
				ArrayList<FileToUpload> files = bundle.getParcelableArrayList("files");			
				for(NameValue nameValue : requestParameters){
					if("toName".equals(nameValue.getName())){
						titleEdit.setText(nameValue.getValue());
					}
					if("content".equals(nameValue.getName())){
						contentEdit.setText(nameValue.getValue());
					}	
					if("toType".equals(nameValue.getName())){
						toType = Integer.valueOf(nameValue.getValue());			
					}
					if("toId".equals(nameValue.getName())){
						toId = nameValue.getValue();			
					}
					if("share".equals(nameValue.getName())){
						share = Integer.valueOf(nameValue.getValue());
					}					
				}			
				for(FileToUpload fileToUpload : files){
					addPhoto(fileToUpload.getPath());
				}
			}
		}
	}
	
	@Override
	protected boolean setParameters(PublishRequest req){
		// The name is re-read from the title so later manual edits are sent; content is the value
		// last read by showOne or onConfirm.
		toName = titleEdit.getEditableText().toString().trim();
		
		req.addParameter("content", content);
		req.addParameter("toName", toName);
		req.addParameter("toId", toId);
		req.addParameter("toType", String.valueOf(toType));
		req.addParameter("share", String.valueOf(share));
		return true;
	}
	
	@Override	//联系人／朋友选择 返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the base class; a cancelled pick does nothing.
		if (REQUEST_CONTACT != requestCode && REQUEST_RENREN != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			
			if(REQUEST_CONTACT == requestCode){
				PhoneContact phoneContact = getPhoneContacts(data.getData());
				
				// A contact is rejected only when both its number and its name are empty.
				if(StringUtil.isEmpty(phoneContact.phoneNum) && StringUtil.isEmpty(phoneContact.name)) {
					Toast.makeText(this, R.string.confression_cant_get_contact, Toast.LENGTH_LONG).show();
				} else {
					toName = phoneContact.name;				
					toId = phoneContact.phoneNum;	
					toType = 1;						
					
					if(toId != null){
						dlog.dismiss();
						showOne(toName, getString(R.string.confession_by_contact) +toName);
					}else{
						Toast.makeText(ConfessionUI.this, R.string.confession_toid_hint, Toast.LENGTH_SHORT).show();	
						showItemOptions();
					}				
				}
			
			}else{
				// Bundle.getLong returns 0 for a missing "id", so toId becomes "0" rather than
				// null.
				long id = bundle.getLong("id") ;
				toId = String.valueOf(id);
				toName = bundle.getString("name");
				toType = 2;
				
				if(toId != null){
					dlog.dismiss();
					showOne(toName, getString(R.string.confession_by_renren) +toName);
				}else{
					Toast.makeText(ConfessionUI.this, R.string.confession_toid_hint, Toast.LENGTH_SHORT).show();
					showItemOptions();
				}	
			}
			// Shows the chosen name in the title field, which setParameters sends as toName.
			if(!StringUtil.isEmpty(toName)){
				titleEdit.setText(toName);
			}
		}
	}	
	
	/**
	 * Reads the display name and _ID from the first row of the picked contact, then queries the
	 * phone table for that contact id. Each number has "-", spaces and "+86" removed, e.g. "+86
	 * 12-34" becomes "1234", and is kept only if StringUtil accepts it as a phone number.
	 * Exceptions are printed, and whatever was filled so far is returned, possibly with both
	 * fields null.
	 */
	private PhoneContact getPhoneContacts(Uri data) {
		PhoneContact phoneContact = new PhoneContact();
		try {
			Cursor cursor = managedQuery(data, null, null, null, null);

			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String contactId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));				

				Cursor phone = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { String.valueOf(contactId) }, null);
				String phoneNum;
				while (phone.moveToNext()) {
					phoneNum = phone
							.getString(phone
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if(!StringUtil.isEmpty(phoneNum)){
						phoneNum = phoneNum.replaceAll("-", "").replaceAll(" ", "").replace("+86", "");
						if (StringUtil.isPhoneNumber(phoneNum)) {
							phoneContact.phoneNum = phoneNum;							
							// 因为有多个手机号码，取最后一个，需要研究如何展示多个号码
						}						
					}
				}
				phone.close();
				if (!StringUtil.isEmpty(name)) {
					phoneContact.name = name;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneContact;
	}	
	
	/**
	 * Both fields stay null until a value is found.
	 */
	private class PhoneContact {
		String name;
		String phoneNum;
	}	

	@Override
	protected int getContentViewId() {
		// The layout must contain the views that onCreate looks up.
		return R.layout.activity_confession;
	}
	

}
