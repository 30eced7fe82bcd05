/*
 * Shows a contact's profile from a Parcelable Contact passed in the launching Intent, with about
 * and hobby text taken from a locally fetched record. The action-bar menu opens an options dialog
 * with two flows. Reporting confirms, asks for a reason through radio buttons, then posts it with
 * Api.report. Deleting confirms, calls Api.deleteContact, then clears local storage and the chat
 * SDK's conversation. The "type" extra steers several branches: when it is "user", the send button
 * only finishes and a successful delete hands the list position back to the caller.
 */
package com.bravovex.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.Contact;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.easemob.chat.EMChatManager;

import org.apache.http.Header;

/**
 * Activity that is its own click listener for the send-message button; every other click is
 * handled by an anonymous listener.
 */
public class ContactUI extends CommonUI implements View.OnClickListener{
	/**
	 * Comes from the "contact" Parcelable extra; all view binding and later callbacks read it, so
	 * when it is absent no view is bound at all.
	 */
	private Contact contact;
	private TextView name;
	private TextView about;
	private TextView age; // 有年龄
	private SmartImageView avatar;
	private SmartImageView image1;
	private SmartImageView image2;
	private SmartImageView image3;
	
	private TextView school;
	private TextView hobby;
	private TextView constellationTv;
	private String uId;
	
	private Button sendBtn;
	/**
	 * Returned under "position" in the delete result, only for the "user" caller.
	 */
	private int position; //对象在联系人列表中的位置
	
	/**
	 * Confirmation prompt and success toast text; each option reassigns both before opening its
	 * next dialog.
	 */
	private String str;
	private String tStr;
	/**
	 * Read from the "type" extra; the report flow replaces a null with "user" in this field, which
	 * also changes the later branches in onClick and deleteContact.
	 */
	private String type ;
    public static final int REQ_OPEN_TALK = 1;
    /**
     * Request code for the photo-wall screen, matched in onActivityResult.
     */
    private static int RESULT_TALK = 2131;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		Intent intent = getIntent();
		contact = intent.getParcelableExtra("contact");
		type = intent.getStringExtra("type");
		
		if (contact != null) {
			// Reloads the stored record by id because about and hobby are read from it, not from
			// the passed contact.
			Contact c=Contact.fetch(contact.id);
    		// For the "admin" account, 0 is passed instead of the delete drawable.
    		if ("admin".equals(contact.emName)) {
    			setActionBarMenu(0);
    		} else {
    			setActionBarMenu(R.drawable.btn_delete);
    		}
			avatar= (SmartImageView) findViewById(R.id.avatar);
			image1 = (SmartImageView) findViewById(R.id.image1);
			image2 = (SmartImageView) findViewById(R.id.image2);
			image3 = (SmartImageView) findViewById(R.id.image3);
			name = (TextView) findViewById(R.id.name);
			school = (TextView) findViewById(R.id.school_tv);

			age = (TextView) findViewById(R.id.age);
			about = (TextView) findViewById(R.id.about_tv);
			hobby = (TextView) findViewById(R.id.hobby_tv);
            sendBtn= (Button) findViewById(R.id.send_msg);
			sendBtn.setOnClickListener(this);
			constellationTv = (TextView) findViewById(R.id.constellation);


            RelativeLayout photoWall= (RelativeLayout) findViewById(R.id.picture_wall);

			avatar.setImageUrl(contact.avatar);
			name.setText(contact.name);
			about.setText(c.about);
			hobby.setText(c.hobby);
			// The localized unit string is appended to the number, e.g. 25 followed by the unit.
			age.setText(contact.age + getString(R.string.age_unit));
			// The constellation is computed only when a birthday exists; otherwise the view keeps
			// its layout text.
			if (contact.birthday != null) {
				constellationTv.setText(contact.constellation(contact.birthday, this));
			}
			uId=String.valueOf(contact.id);
			school.setText(contact.school);
			// Each check amounts to size >= n. With two pictures, image1 and image2 get URLs and
			// image3 is left as it is; pictures beyond the third are not shown.
			if (contact.pictures.size() > 1 || contact.pictures.size() == 1 ) {
				ContactBase.Picture pic = contact.pictures.get(0);
				image1.setImageUrl(pic.url);
			}
			if (contact.pictures.size() > 2 || contact.pictures.size() == 2 ) {
				ContactBase.Picture pic2 = contact.pictures.get(1);
				image2.setImageUrl(pic2.url);
			}
			if (contact.pictures.size() > 3 || contact.pictures.size() == 3 ) {
				ContactBase.Picture pic3 = contact.pictures.get(2);
				image3.setImageUrl(pic3.url);
			}
			
			// Opens the profile screen for this id and waits for its result, so a deletion made
			// there can close this screen too.
			photoWall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ContactUI.this, ProfileUI.class);
					intent.putExtra("uid", contact.id);
					startActivityForResult(intent, RESULT_TALK);
				}
			});

		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the overflow action opens the options dialog; every item still reaches the
		// superclass afterwards.
		case R.id.action_more: {
			showOptions();	
			break;
		}
				default:
					break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	private void showOptions() {
		// The custom layout is set on the window after show(), so it replaces the content the
		// dialog installed on showing.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置布局
		window.setContentView(R.layout.option_contact);

		TextView talkTv = (TextView) window.findViewById(R.id.talk_id);
		talkTv.setText(contact.name);
		
		TextView reportTv = (TextView) window.findViewById(R.id.report);
		reportTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
                // The prompt wraps the localized report label in a fixed Chinese question.
                str="你确定要 "+getString(R.string.report)+" 吗？";
                tStr=getString(R.string.report) + getString(R.string.success);
                // This default is written to the field, so it persists for the rest of the
                // screen's life.
                if (type == null) {
                	type = "user";
                }
                reportTpye(str,type,uId,tStr);

			}
		});
		
		TextView delete = (TextView) window.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				str=getString(R.string.delete_talk);
				tStr=getString(R.string.delete_success);
				showActions(str,tStr);
			}
		});
	}

	
	 /**
	  * Only the positive button starts the delete, and the passed success text becomes its toast.
	  */
	 private void showActions(String str,final String tStr) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(str);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						deleteContact(contact.id, tStr);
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

	 /**
	  * Local cleanup runs only in onSuccess, so a failed request leaves storage and chat history
	  * unchanged.
	  */
	 private void deleteContact(int id, final String tStr) { 
        final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
        String message = getString(R.string.progress_loading);
		progressDialog.setMessage(message);
		// show() is guarded so that a failure to display the dialog does not stop the request from
		// being sent.
		try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

		Api api = Api.get();
		api.deleteContact(id, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				Toast.makeText(ContactUI.this, tStr,
						Toast.LENGTH_SHORT).show();
				Contact.storage();
				// Removes both the contact and its talk from local storage under the same id.
				ContactStorage.delete(contact.id);
				Talk.storage().delete(contact.id);
				progressDialog.dismiss();
				// Sets a static flag on the list activity so it reloads.
				ExpandableListTestActivity.refresh = true;
				// Only a "user" caller gets the position and the delete flag as its result.
				if ("user".equals(type)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putBoolean("delete", true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				// Deletes and clears the SDK conversation for the contact's chat name, then
				// reloads all conversations so that unread counts no longer include it.
				EMChatManager.getInstance().deleteConversation(contact.emName, false, true);
				EMChatManager.getInstance().clearConversation(contact.emName);
				EMChatManager.getInstance().loadAllConversations();
				// The unread badge and the chat list are refreshed on the UI thread before the
				// screen finishes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshChatUnreadText();
						ChatUI.newInstance().refresh();
					}
					
				});
				finish();
			}
			
			@Override
			public void onNetworkFailre() {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}

			@Override
			public void onError(ApiResponse resp) {
			}

			@Override
			public void onComplete() {
				// Runs whatever the outcome; after a success the dialog has already been dismissed
				// once.
				progressDialog.dismiss();
			}

		});
	}
	 
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Handles only a successful result with data from the profile screen. The data is
			// passed back unchanged to this screen's caller, and a true "delete" flag finishes
			// this screen as well.
			if (resultCode == RESULT_OK) {
				if (requestCode == RESULT_TALK) {
					if (data != null) {
						boolean delete = data.getExtras().getBoolean("delete");
						this.setResult(RESULT_OK, data);
						if (delete) {
							finish();
						}
					}
				}
			}
		}
	 
	 	/**
	 	 * Shows the main tab's chat badge with the SDK's total unread count, or hides it when the
	 	 * count is zero or less.
	 	 */
	 	public void refreshChatUnreadText(){
			int unreadMsgCountTotal = getUnreadMsgCountTotal();
			if(unreadMsgCountTotal > 0){
				MainTabUI.showUnread(R.id.main_tab_chat_unread_tv, unreadMsgCountTotal);
			}else{
				MainTabUI.hideUnread(R.id.main_tab_chat_unread_tv);
			}
		}
		
		/**
		 * 获取未读消息数
		 */
		public int getUnreadMsgCountTotal() {
			int unreadMsgCountTotal = 0; // 消息
			// The total comes straight from the chat SDK; the initial 0 is always overwritten.
			unreadMsgCountTotal = EMChatManager.getInstance()
					.getUnreadMsgsCount();
			return unreadMsgCountTotal;
		}
		
	 /**
     * 举报 
     */
	 private void reportTpye(String str,final String type,final String id,final String tStr){
		 // Two steps: a confirmation dialog, then a radio list of reasons. Nothing is shown when
		 // str is null.
		 if (str != null) {
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle(R.string.tip);
				builder.setMessage(str);

				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								final AlertDialog dlg = new AlertDialog.Builder(
										ContactUI.this).create();
								dlg.show();
								Window window = dlg.getWindow();
								// 设置布局
								window.setContentView(R.layout.opnion_view_selete_report_type);
								RadioGroup radiogroup = (RadioGroup) window
										.findViewById(R.id.radioGroup1);
								radiogroup
										.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

											public void onCheckedChanged(
													RadioGroup group, int checkedId) {
												// Picking any button both closes the list and sends
												// the report, so there is no separate confirm step.
												dlg.dismiss();
												RadioButton rb = (RadioButton) window
														.findViewById(checkedId);
												String rt = (String) rb.getText();

												if (StringUtil.isNotEmpty(rt)) {
													// The reason code is the label's first character
													// parsed as an int: a label beginning with "3" sends
													// 3. The label must start with a digit, or
													// Integer.valueOf throws NumberFormatException.
													int reportT = Integer.valueOf((String) rt
															.subSequence(0, 1));
													report(type,id,reportT,tStr);
												}

											}
										});

							}
						});

				// Giving up only closes the dialog, and nothing is sent.
				builder.setNegativeButton(R.string.give_up,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 放弃
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
	 }
	 
	 /**
	     * 举报
	     */
	    private void report(String type, String id, int reportT , final String tStr) {
	        // A progress dialog covers the request; each outcome shows its own toast, and
	        // onComplete dismisses the dialog.
	        final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
	        String message = getString(R.string.progress_loading);
	        progressDialog.setMessage(message);
	        progressDialog.show();

	        final Api api = Api.get();
	        api.report(type,id, reportT, new ApiHandler() {
	            @Override
	            public void onSuccess(ApiResponse resp) {
	            	Toast.makeText(ContactUI.this, tStr,
							Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onNetworkFailre() {
	                Toast.makeText(ContactUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	                Toast.makeText(ContactUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onError(ApiResponse resp) {
	                // Shows the error message carried in the server's response.
	                Toast.makeText(ContactUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onComplete() {
	                progressDialog.dismiss();
	            }
	        });
	    }

		@Override
		public void onClick(View view) {
			// A "user" caller just gets control back. Otherwise a chat opens only if the contact
			// still exists in user storage, and the screen finishes in either case.
			if (view.getId() == R.id.send_msg) {
				if (type != null && "user".equals(type)) {
					finish();
				} else {
					if (contact != null) {
						if (User.storage().exist(contact.id)) {
							Intent toChatIntent = new Intent(ContactUI.this, TalkUI.class);
	                        toChatIntent.putExtra("id", contact.id);
	                        ChatContactUI.setChat();
	                        ContactUI.this.startActivity(toChatIntent);
	                        finish();
						} else {
							Toast.makeText(ContactUI.this, "联系人已删除", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			} 
		}
}
