/*
 * Shows another user's profile: a header with avatar, name, an info line and a signature, a paged
 * picture list, a follow button and a report flow. The Intent carries either a parcelled contact
 * or a numeric uid. getlist fills the header from the contact and pages listPictures, or for a uid
 * fetches the user through getPicturesFromFeed, which fills the header from the reply. Once a
 * showId is known, getisfollow loads the follow flags, and the Handler runs setIsFollow to wire
 * the button. Follow taps change the flags and counts at once; addFollow and delFollow then set
 * the result for the caller, and undoFollow reverts when a request fails.
 */
package com.bravovex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.Contact;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Model;
import com.bravovex.model.Pair;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.base.widget.HeartLayout;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * The list's load-more trigger calls onLoadMore, which picks the paging path set up by getlist.
 */
public class ProfileUI extends CommonUI implements PicturesListView.OnLoadMoreListener {

	protected static final String TAG = "ProfileUI";

	/**
	 * getisfollow posts this code once the follow flags are stored, so that setIsFollow runs
	 * inside handleMessage.
	 */
	private static final int send_msg_code = 0x101;

	/**
	 * Request code for SingleProfileUI; onActivityResult hands its RESULT_OK data on to this
	 * screen's caller.
	 */
	private static final int REQ_SINGLE_PROFILE = 0x102;

	/**
	 * Id passed to api.listPicture: the Pair's id, the talkId for a Contact that has one, or null;
	 * listPictures replaces it with showId when one is known.
	 */
	private String contactId;
	/**
	 * "pm", "message" or "showId" on the contact path; on the uid path it stays null, and
	 * onLoadMore relies on that to keep paging getPicturesFromFeed.
	 */
	private String listPictureType;

	private PictureAdapter pictureAdapter;

	public LoadMoreListView ProfileListView;

	/**
	 * Next page for listPictures, from 1; it advances only when a reply holds pictures.
	 */
	private int currentPage = 1;

	/**
	 * Next page for getPicturesFromFeed, counted apart from currentPage.
	 */
	private int page = 1;

	private ImageView title_report;

	/**
	 * Starts from the "uid" extra (0 when absent) and is overwritten by the id that getisfollow
	 * returns; setIsFollow compares it with the signed-in user's id.
	 */
	private int uId;

	private WebImageView avatar;

	/**
	 * Static, and set again by every getlist call; the touch listener fills pointX and pointY with
	 * the raw screen position of each ACTION_DOWN on it.
	 */
	public static HeartLayout heartLayout;

	public static float pointX;

	public static float pointY;

	private String userId;

	private String type;

	private String showId;

	public ImageView icon_background;

	private RelativeLayout title_back;

	/**
	 * Profile shown; it comes from the Intent, or on the uid path from page 1 of getUserHome, and
	 * its pictures list is what the avatar tap passes to SingleProfileUI.
	 */
	public ContactBase contact;

	private RequestHandle slienced;

	private RequestHandle removeUserFromQueue;

	/**
	 * Confirm text that showReport builds for reportTpye; tStr holds the matching success toast.
	 */
	private String str;

	/**
	 * Set to 1 by the confirm buttons of slienced, removeUserFromQueue and clearAll, each of which
	 * sends its request only while it reads 1.
	 */
	private int handle;

	private String tStr;

	private int resId;

	/**
	 * The int "contactId" extra; 0 means no conversation, and a value above 0 makes a Contact list
	 * its pictures as "message".
	 */
	private int talkId;

	private RequestHandle clearAll;

	/**
	 * 1 while the signed-in user follows this profile, otherwise 0; a tap flips it before the
	 * request, undoFollow restores it, and back returns it as "isfollow".
	 */
	private int isFollow;

	/**
	 * 1 when the profile is a fan; a follow tap then also sets isFriend to 1.
	 */
	private int isFans;

	private Button title_follow;

	private RequestHandle getisfollow;

	private RequestHandle addFollow;

	private RequestHandle delFollow;

	/**
	 * Shared by both follow taps; addFollow and delFollow dismiss it in onSuccess and again in
	 * onComplete.
	 */
	private Dialog progressDialog;

	/**
	 * -1 unless the "acposition" string extra is present; only a value of 0 or more makes back
	 * return a result.
	 */
	private int acposition = -1;

	private RequestHandle report;

	private boolean showAction;

	private TextView user_name;

	private TextView user_info;

	private TextView user_about;

	private View headerView;

	public PicturesListView pictureListView;

	private LinearLayout loadingView;

	private RequestHandle getPicturesFromFeed;

	private int isFriend;

	/**
	 * Toast text chosen when the button is tapped and shown only after the follow request
	 * succeeds.
	 */
	private String isFollow_str;

	private MenuItem passItem;

	private MenuItem likeItem;

	public User contactUser;

	/**
	 * Created as a field when the activity is built, so its messages run on the main thread even
	 * when they are sent from getisfollow's worker thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == send_msg_code) {
				setIsFollow();
			}

		}
	};

	/**
	 * Builds the follow progress dialog, reads the Intent extras and leaves every choice about
	 * what to show to getlist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		progressDialog = new Dialog(this,
				com.bravovex.R.style.progress_dialog);
		progressDialog.setContentView(com.bravovex.R.layout.dialog);
		// The dialog can be closed with back. addFollow and delFollow dismiss it when the request
		// ends.
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		Intent intent = getIntent();

		contact = intent.getParcelableExtra("contact");
		talkId = intent.getIntExtra("contactId", 0);

		type = intent.getStringExtra("type");

		uId = intent.getIntExtra("uid", 0);

		showId = intent.getStringExtra("showId");

		// The position arrives as a String; Integer.valueOf throws NumberFormatException for text
		// that is not an integer, such as "", which ends onCreate.
		String postion = intent.getStringExtra("acposition");
		if (postion != null) {
			acposition = Integer.valueOf(postion);
		}
		showAction = intent.getBooleanExtra("showAction", false);

		getlist(); // 统一在下面的函数中判读uId、contact、contentid的各种清空
		
		

	}

	public void getlist() {

		// Returning false from the listener lets the touch go on to the views inside; the listener
		// only records where the finger went down.
		heartLayout = (HeartLayout) findViewById(R.id.heart_layout);
		heartLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					pointX = event.getRawX();
					pointY = event.getRawY();
					break;
				}

				return false;
			}
		});

		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		// On the uid path contact is still null here; getPicturesFromFeed later hands the adapter
		// each page's parsed contact through setContact.
		this.pictureListView = (PicturesListView) findViewById(R.id.profile_list);
		this.pictureAdapter = new PictureAdapter(this.pictureListView, this,
				contact);
		this.pictureListView.setOnLoadMoreListener(this);
		if (showId != null) {
			pictureAdapter.setShowId(showId);
		}

		headerView = this.pictureListView.getHeaderView2();
		// The avatar opens the full-screen photos, whose like or pass goes back to this screen's
		// caller (onActivityResult).
		headerView.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contact != null) {
					Intent intent = new Intent(ProfileUI.this, SingleProfileUI.class);
					intent.putExtra("contact", (Parcelable) contact);
					intent.putExtra("talkId", talkId);
					intent.putExtra("showAction", showAction);
					startActivityForResult(intent, REQ_SINGLE_PROFILE);
				}
			}
		});
		// n is 0..9, so k = n % 6 is 0..5; n = 7 gives k = 1 and icon_background_1. Values 0 to 3
		// come from two n each and 4 and 5 from one, e.g. n = 3 and n = 9 both give 3.
		int n = (int) (Math.random() * 10);
		int k = n % 6;
		switch (k) {
		case 0:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_0);
			break;
		case 1:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_1);
			break;
		case 2:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_2);
			break;
		case 3:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_3);
			break;
		case 4:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_4);
			break;
		case 5:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_5);
			break;
		case 6:
			this.pictureListView.getHeaderView().setImageResource(
					R.drawable.icon_background_6);
			break;
		}
		this.pictureListView.getHeaderView().setScaleType(
				ImageView.ScaleType.CENTER_CROP);

		this.pictureListView.setAdapter(this.pictureAdapter);
		this.pictureAdapter.setEnableSlideToLike(true);
		this.pictureListView.enableLoadMore();

		this.title_back = (RelativeLayout) findViewById(R.id.title_back);
		this.title_report = (ImageView) findViewById(R.id.title_report);
		// Back returns acposition and the current isFollow with RESULT_CANCELED, so the caller can
		// update its list row; this also replaces a RESULT_OK that addFollow or delFollow set
		// earlier.
		this.title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (acposition >= 0) {
					Intent intent = new Intent();
					intent.putExtra("acposition", acposition);
					intent.putExtra("isfollow", isFollow);
					setResult(RESULT_CANCELED, intent);
				}
				finish();

			}
		});
		this.title_report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showReport();
			}
		});
		// With neither a contact nor a uid there is nothing to load, so the screen closes.
		if (contact == null && uId == 0) {
			finish();
		} else if (contact != null) {
			final ContactBase c = contact;

			// The null checks on avatar and user_info make sure the header is filled, and
			// ProfileSecondPersonal added, once even though getPicturesFromFeed repeats this code
			// on every page.
			if (this.avatar == null) {
				this.avatar = (WebImageView) findViewById(R.id.avatar);
				this.avatar.setImageUrl(c.avatar + "!200");
			}

			getisfollow(showId);

			if (user_info == null) {
				user_info = (TextView) findViewById(R.id.user_info);
				user_name = (TextView) findViewById(R.id.user_name);
				user_about = (TextView) findViewById(R.id.user_about);
				String gender = "";
				// Only 1 and 2 get a symbol; any other gender gives "" and is left out of the info
				// line.
				if (c.gender == 1) {
					gender = "♂";

				} else if (c.gender == 2) {

					gender = "♀";
				} else {
					gender = "";
				}

				String about = "";
				if (c.about == null || c.about.equals("")) {
					about = "主人很懒,没有留下什么签名^_^";
				} else {
					about = c.about;
				}

				user_name.setText(c.name);

				// Non-empty parts are joined with "|", each after the first getting the separator;
				// e.g. an empty school, gender 2, a birthday and age "20" give
				// "|♀|<constellation>|20岁".
				String info = "";
				if (c.school != null && !c.school.equals("")) {
					info += c.school;
				}
				if (gender != null && !gender.equals("")) {
					info += "|" + gender;
				}
				if (c.birthday != null && !c.birthday.equals("")) {
					info += "|" + c.constellation(c.birthday, this);
				}
				if (c.age != null && !c.age.equals("")) {
					info += "|" + c.age + "岁";
				}
				user_info.setText(info);

				user_about.setText(about);

				user_name.setGravity(Gravity.CENTER);
				user_info.setGravity(Gravity.CENTER);
				user_about.setGravity(Gravity.CENTER);
				pictureListView.addHeaderView(new ProfileSecondPersonal(this, null, c), null, false);

			}

			// A Pair lists by its own id as "pm". A Contact with talkId > 0 reports under its own
			// id and lists by the talk id as "message", and one without talkId lists as "pm" with
			// a null id.
			if (contact instanceof Pair) {
				contactId = ((Pair) contact).id;
				userId = contactId;
				listPictureType = "pm";
			} else if (contact instanceof Contact) {
				if (talkId > 0) {
					userId = String.valueOf(((Contact) contact).id);

					contactId = String.valueOf(talkId);
					listPictureType = "message";
				} else {
					contactId = null;
					listPictureType = "pm";
				}
			}

			// Pictures already in the parcel appear at once; when listPictures gets a non-empty
			// page 1 it resets the adapter and replaces them.
			if (contact.pictures != null && contact.pictures.size() > 0) {
				renderPictures();
			}

			listPictures();
		} else if (uId != 0) {
			// The loading view stays until the first reply that holds a user; an empty "user"
			// result leaves it shown.
			loadingView.setVisibility(View.VISIBLE);
			getPicturesFromFeed();
		}
	}

	/**
	 * onResume and onPause report the screen's session to the analytics agent.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The handles are only dropped, not cancelled, and the placeholder layout replaces the views
	 * before the superclass teardown.
	 */
	@Override
	public void onDestroy() {

		report = null;
		getPicturesFromFeed = null;
		removeUserFromQueue = null;
		clearAll = null;
		getisfollow = null;
		delFollow = null;
		addFollow = null;
		slienced = null;

		setContentView(R.layout.null_contant);
		super.onDestroy();
	}

	/**
	 * Centred dialog with the option_select_picture layout; its album row only closes the dialog.
	 */
	public void showItemOptions() {

		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		Window window = dlg.getWindow();
		window.setContentView(R.layout.option_select_picture);

		window.setGravity(Gravity.CENTER);
		LinearLayout fromLocation = (LinearLayout) window
				.findViewById(R.id.select_from_album_layout);
		fromLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.dismiss();
			}
		});

	}

	private void getPicturesFromFeed() {
		Api api = Api.get();
		getPicturesFromFeed = api.getUserHome(uId, page, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				// With an empty "user" result nothing is parsed or shown; onComplete still ends
				// the load-more spinner.
				String userJSON = resp.getResultString("user");
				boolean empty = TextUtils.isEmpty(userJSON);
				try {
					if (!empty) {
						// The same "user" JSON is parsed twice; the Contact copy feeds the
						// adapter. Page 1's becomes this screen's contact, and later pages add
						// their pictures to it, so the avatar's photos hold every loaded page.
						User user = Model.gson().fromJson(userJSON, User.class);
						Contact c = Model.gson()
								.fromJson(userJSON, Contact.class);

						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}

						if (c != null) {

							if (page == 1) {
								contact = c;
							} else if (c.pictures != null) {
								contact.pictures.addAll(c.pictures);
							}
							// Every page updates the adapter's contact and showId and asks
							// getisfollow again, so the follow button is rewired for each page.
							pictureAdapter.setContact(c);
							pictureAdapter.setShowId(c.showId);
							showId = c.showId;
							getisfollow(showId);

							if (avatar == null) {
								avatar = (WebImageView) findViewById(R.id.avatar);
								avatar.setImageUrl(c.avatar + "!200");
							}

							icon_background = null;

							if (user_info == null) {
								user_info = (TextView) findViewById(R.id.user_info);
								user_name = (TextView) findViewById(R.id.user_name);
								user_about = (TextView) findViewById(R.id.user_about);
								String gender = "";
								if (c.gender == 1) {
									gender = "♂";

								} else if (c.gender == 2) {

									gender = "♀";
								} else {
									gender = "";
								}

								String about = "";
								if (c.about == null || c.about.equals("")) {
									about = "主人很懒,没有留下什么签名^_^";
								} else {
									about = c.about;
								}

								user_name.setText(c.name);

								String info = "";
								if (c.school != null && !c.school.equals("")) {
									info += c.school;
								}
								if (gender != null && !gender.equals("")) {
									info += "|" + gender;
								}
								if (c.birthday != null && !c.birthday.equals("")) {
									info += "|" + c.constellation(c.birthday, ProfileUI.this);
								}
								if (c.age != null && !c.age.equals("")) {
									info += "|" + c.age + "岁";
								}
								user_info.setText(info);
								user_about.setText(about);

								user_name.setGravity(Gravity.CENTER);
								user_info.setGravity(Gravity.CENTER);
								user_about
										.setGravity(Gravity.CENTER);
								pictureListView.addHeaderView(new ProfileSecondPersonal(
										ProfileUI.this, null, c), null, false);

							}

							if (c.pictures != null && c.pictures.size() > 0) {

								// Only the first page replaces what is shown.
								if (page == 1) {
									pictureAdapter.reset();
								}
								pictureAdapter.addPictures(c.pictures);

								// page is advanced before the check: with pageCount 3, after page
								// 1 page is 2 and loading stays on; after page 3 page is 4 and
								// loading is turned off. A reply without pictures leaves page
								// unchanged.
								int pageCount = resp.getResultInt("pageCount");
								page++;
								if (pageCount >= page) {
									pictureListView.enableLoadMore();
								} else {
									pictureListView.onLoadMoreComplete();
									pictureListView.disableLoadMore();
								}

								if (c.pictures == null
										|| c.pictures.size() == 0) {
									pictureListView.onLoadMoreComplete();
									pictureListView.disableLoadMore();
								}

							}

						}
					}
				} catch (JsonSyntaxException e) {
					
					// A malformed "user" JSON gives the generic server-error toast instead of
					// throwing on the main thread.
					onServerError();
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(ProfileUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The raw body is logged, or "" when there is none, before the toast.
				Log.e(TAG, responseBody == null ? "" : new String(responseBody));
				onServerError();

			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(ProfileUI.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				// Runs whatever the outcome, so the list's spinner always stops.
				pictureListView.onLoadMoreComplete();
			}
		});
	}

	/**
	 * Dialog with the option_report layout; its report row closes it, builds the messages and
	 * starts the two-step confirmation in reportTpye.
	 */
	private void showReport() {

		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.option_report);

		// 举报信息
		TextView reportTv = (TextView) window.findViewById(R.id.report_thread);
		reportTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				str = "你确定要 " + getString(R.string.report) + " 吗？";
				tStr = getString(R.string.report) + getString(R.string.success);
				// Without a userId from getlist, the report goes to uId, which getisfollow may by
				// then have replaced with the server's id; type falls back to "user" when the
				// Intent gave none.
				if (userId == null) {
					userId = String.valueOf(uId);
				}
				if (type == null) {
					type = "user";
				}
				reportTpye(str, type, userId, tStr);

			}
		});
	}

	/**
	 * Nothing is shown for a null str. Confirm opens a radio list of reasons, and checking one
	 * closes it and calls report; give up only closes the dialog.
	 */
	private void reportTpye(String str, final String type,
			final String userId, final String tStr) {
		if (str != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(str);

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							final AlertDialog dlg = new AlertDialog.Builder(
									ProfileUI.this).create();
							dlg.show();
							final Window window = dlg.getWindow();
							window.setContentView(R.layout.opnion_view_selete_report_type);

							RadioGroup radiogroup = (RadioGroup) window
									.findViewById(R.id.radioGroup1);
							radiogroup
									.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(
												RadioGroup group, int checkedId) {
											dlg.dismiss();
											RadioButton rb = (RadioButton) window
													.findViewById(checkedId);
											String text = (String) rb.getText();
											if (StringUtil.isNotEmpty(text)) {

												// the first character of the option text is the reason number
												int reportT = Integer
														.valueOf((String) text
																.subSequence(
																		0, 1));

												report(type, userId, reportT,
														tStr);
											}

										}
									});
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}

	}

	/**
	 * Sends the report behind its own progress dialog and toasts tStr on success or an error
	 * message otherwise.
	 */
	private void report(String type, String userId, int reasonType,
			final String tStr) {

		// This local dialog shadows the follow progressDialog field, so onComplete dismisses only
		// the one shown here.
		CustomProgressDialog progressDialog = new CustomProgressDialog(
				ProfileUI.this);
		String message = getString(R.string.progress_loading);
		progressDialog.setMessage(message);
		progressDialog.show();

		Api api = Api.get();
		report = api.report(type, userId, reasonType, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				Toast.makeText(ProfileUI.this, tStr, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(ProfileUI.this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ProfileUI.this, getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(ProfileUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Asks for confirmation when str is non-null; when handle is 1 at the check below, the silence
	 * request goes out and its success toasts tStr and closes the screen.
	 */
	private void slienced(String str, final String type, final String userId,
			final String tStr) {

		if (str != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(str);

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							handle = 1;
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
		if (handle == 1) {
			CustomProgressDialog progressDialog = new CustomProgressDialog(
					ProfileUI.this);
			String message = getString(R.string.progress_loading);
			progressDialog.setMessage(message);
			progressDialog.show();
			Api api = Api.get();
			slienced = api.slienced(type, userId, new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse resp) {
					Toast.makeText(ProfileUI.this, tStr, Toast.LENGTH_SHORT)
							.show();
					finish();
				}

				@Override
				public void onNetworkFailre() {
					Toast.makeText(ProfileUI.this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(ProfileUI.this, getString(R.string.server_error),
							Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onError(ApiResponse resp) {
					Toast.makeText(ProfileUI.this, resp.getErrorMessage(),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete() {
					progressDialog.dismiss();
				}
			});
		}

	}

	/**
	 * Same pattern as slienced: confirm sets handle, and with handle at 1 api.removeUserFromQueue
	 * runs and closes the screen on success.
	 */
	private void removeUserFromQueue(String str, final String type,
			final String userId, final String tStr) {

		if (str != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(str);

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							handle = 1;
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
		if (handle == 1) {
			CustomProgressDialog progressDialog = new CustomProgressDialog(
					ProfileUI.this);
			String message = getString(R.string.progress_loading);
			progressDialog.setMessage(message);
			progressDialog.show();
			Api api = Api.get();
			removeUserFromQueue = api.removeUserFromQueue(type, userId,
					new ApiHandler() {

						@Override
						public void onSuccess(ApiResponse resp) {
							Toast.makeText(ProfileUI.this, tStr,
									Toast.LENGTH_SHORT).show();
							finish();
						}

						@Override
						public void onNetworkFailre() {
							Toast.makeText(ProfileUI.this, getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Toast.makeText(ProfileUI.this, getString(R.string.server_error),
									Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onError(ApiResponse resp) {
							Toast.makeText(ProfileUI.this,
									resp.getErrorMessage(), Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onComplete() {
							progressDialog.dismiss();
						}
					});

		}

	}

	/**
	 * Same pattern again for api.clearAll; success toasts tStr and finishes, and failures only
	 * toast.
	 */
	private void clearAll(String str, final String type, final String userId,
			final String tStr) {
		if (str != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(str);

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							handle = 1;
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
		if (handle == 1) {
			CustomProgressDialog progressDialog = new CustomProgressDialog(
					ProfileUI.this);
			String message = getString(R.string.progress_loading);
			progressDialog.setMessage(message);
			progressDialog.show();
			Api api = Api.get();
			clearAll = api.clearAll(type, userId, new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse resp) {
					Toast.makeText(ProfileUI.this, tStr, Toast.LENGTH_SHORT)
							.show();
					finish();
				}

				@Override
				public void onNetworkFailre() {
					Toast.makeText(ProfileUI.this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(ProfileUI.this, getString(R.string.server_error),
							Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onError(ApiResponse resp) {
					Toast.makeText(ProfileUI.this, resp.getErrorMessage(),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete() {
					progressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Fetches currentPage of this profile's pictures and appends them; onLoadMore calls it again
	 * for later pages while listPictureType is set.
	 */
	public void listPictures() {
		Api api = Api.get();
		// A known showId takes precedence over the Pair or talk id, e.g. a contact opened with a
		// "showId" extra always lists by type "showId".
		if (showId != null) {
			contactId = showId;
			pictureAdapter.setShowId(showId);
			listPictureType = "showId";

		}
		api.listPicture(contactId, listPictureType, currentPage,
				new ApiHandler() {
					@Override
					public void onSuccess(ApiResponse resp) {
						String json = resp.getResultString("pictures");
						ContactBase.Picture[] pictures = Model.gson().fromJson(
								json, ContactBase.Picture[].class);
						// Gson gives null for a missing "pictures" value, so a reply without
						// pictures changes nothing and does not advance currentPage.
						if (pictures != null && pictures.length > 0) {
							// On page 1 the adapter is cleared and the contact's own pictures are
							// replaced, so SingleProfileUI sees the fresh list; later pages go
							// only to the adapter.
							if (currentPage == 1) {
								pictureAdapter.reset();
								contact.updatePictures(pictures);
							}
							pictureAdapter.addPictures(pictures);
							int pageCount = resp.getResultInt("pageCount");
							currentPage++;
							// With pageCount 2, after page 1 currentPage is 2 and loading stays
							// on; after page 2 it is 3 and the list stops offering more.
							if (pageCount >= currentPage) {
								pictureListView.enableLoadMore();
							} else {
								pictureListView.onLoadMoreComplete();
								pictureListView.disableLoadMore();
							}

							if (pictures == null || pictures.length == 0) {
								pictureListView.onLoadMoreComplete();
								pictureListView.disableLoadMore();
							}
						}
					}

					@Override
					public void onError(ApiResponse resp) {
						Toast.makeText(ProfileUI.this,
								resp.getErrorMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e(TAG, responseBody == null ? "" : new String(responseBody));
						onServerError();
					}

					@Override
					public void onNetworkFailre() {
						Toast.makeText(ProfileUI.this, R.string.network_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete() {
						pictureListView.onLoadMoreComplete();
					}
				});
	}

	/**
	 * Shared by both loaders for HTTP failures and, in getPicturesFromFeed, for unparsable JSON.
	 */
	protected void onServerError() {
		Toast.makeText(ProfileUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Appends the pictures that came with the parcelled contact; getlist calls it only when that
	 * list is non-empty.
	 */
	private void renderPictures() {
		if (this.contact.pictures != null && this.contact.pictures.size() > 0) {
			if (this.contact.pictures != null)
				pictureAdapter.addPictures(contact.pictures);
		}
	}

	/**
	 * Ends and disables load-more from a posted task; the delay, 1500 minus the current wall-clock
	 * time in ms, is clamped to at least 0.
	 */
	protected void onFetchComplete1() {
		long t0 = System.currentTimeMillis();
		long delayed = 1500 - t0;
		if (delayed < 0L) {
			delayed = 0;
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				pictureListView.onLoadMoreComplete();
				pictureListView.disableLoadMore();
			}
		}, delayed);
	}

	/**
	 * Looks up the profile by showId and stores isFollow, isFriend, isFan and the user's id;
	 * errors are only logged, so the button keeps its earlier state.
	 */
	public void getisfollow(String showId) {
		Api api = Api.get();
		getisfollow = api.getuserbyshowId(showId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String json = resp.getResultString("user");
				User users = Model.gson().fromJson(json, User.class);

				isFollow = users.isFollow;
				isFriend = users.isFriend;
				uId = users.id;
				isFans = users.isFan;

				// The message goes through the Handler so that setIsFollow touches the button on
				// the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						handler.sendEmptyMessage(send_msg_code);

					}
				}).start();
			}

			@Override
			public void onError(ApiResponse resp) {
				Log.d("ffcont", "onError");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("ffcont", "onFailure");
			}

			@Override
			public void onNetworkFailre() {
				Log.d("ffcont", "onNetworkFailre");
			}

			@Override
			public void onComplete() {
			}

		});
	}

	/**
	 * Finds the button once, hides it on the signed-in user's own profile, and otherwise sets its
	 * label from isFollow and installs a tap listener.
	 */
	public void setIsFollow() {

		if (title_follow == null) {
			title_follow = (Button) findViewById(R.id.title_follow);
		}

		User user = User.current();
		if (user != null) {
			if (uId == user.id) {
				if (title_follow != null) {
					title_follow.setVisibility(View.GONE);
				}

			} else {
				if (title_follow != null) {
					if (isFollow == 1) {
						title_follow.setText("已关注");
						title_follow.setTextColor(Color.parseColor("#FFFFFF"));
						title_follow.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								User user = User.current();
								if (user != null) {
									// The tap decides unfollow or follow from the button's current
									// label, which addFollow and delFollow switch only after a
									// successful request.
									if (title_follow.getText() == "已关注") {
										progressDialog.show();
										isFollow_str = "已取消关注";
										// Unfollow also deletes and clears the chat conversation
										// with the contact's emName, reloads all conversations and
										// removes the stored contact for uId before the request
										// goes out.
										if (contact.emName != null) {
											String username = contact.emName;
											EMChatManager.getInstance()
													.deleteConversation(
															username, false,
															true);
											EMChatManager.getInstance()
													.clearConversation(username);
											EMChatManager.getInstance()
													.loadAllConversations();
										}
										User.storage();
										ContactStorage.delete(uId);
										delFollow(showId);

										// Follow state, the friend flag and followCount change at
										// once, without waiting for the server response. A failed
										// request undoes isFollow and followCount (undoFollow).
										isFollow = 0;

										user.followCount--;

									} else {
										progressDialog.show();
										isFollow_str = "已关注";
										addFollow(showId);
										isFollow = 1;
										// Following someone who is already a fan makes the pair
										// friends locally; no request sets this flag.
										if (isFans == 1) {
											isFriend = 1;
										}
										user.followCount++;
									}

								}

							}
						});

					} else {
						title_follow.setText("关注");
						title_follow.setTextColor(Color.parseColor("#FFFFFF"));
						title_follow.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								User user = User.current();
								if (user != null) {
									if (title_follow.getText() == "已关注") {
										progressDialog.show();
										isFollow_str = "已取消关注";
										User.storage();
										ContactStorage.delete(uId);
										if (contact.emName != null) {
											String username = contact.emName;
											EMChatManager.getInstance()
													.deleteConversation(
															username, false,
															true);
											EMChatManager.getInstance()
													.clearConversation(username);
											EMChatManager.getInstance()
													.loadAllConversations();
										}
										delFollow(showId);
										isFollow = 0;

										user.followCount--;
									} else {
										progressDialog.show();
										isFollow_str = "已关注";
										addFollow(showId);
										isFollow = 1;
										if (isFans == 1) {
											isFriend = 1;
										}

										user.followCount++;
									}

								}

							}
						});
					}
				}
			}
		}

	}

	public void addFollow(String showId) {
		Api api = Api.get();
		addFollow = api.addFollowUser(showId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {

				progressDialog.dismiss();
				title_follow.setText("已关注");
				title_follow.setTextColor(Color.parseColor("#FFFFFF"));
				Toast.makeText(ProfileUI.this, isFollow_str, Toast.LENGTH_SHORT)
						.show();
				// Sets ExpandableListTestActivity.refresh to true and marks the result as a like;
				// the screen stays open, so the caller gets it only when this screen finishes.
				ExpandableListTestActivity.refresh = true;
				Intent intent = new Intent();
				intent.putExtra("like", true);
				setResult(RESULT_OK, intent);

			}

			@Override
			public void onError(ApiResponse resp) {
				Log.d("User", "onError");
				// Each failure path reverts the tap's changes, isFollow back to 0 and followCount
				// down by one.
				undoFollow(1);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("User", "onFailure");
				undoFollow(1);
			}

			@Override
			public void onNetworkFailre() {
				Log.d("User", "onNetworkFailre");
				undoFollow(1);
			}

			@Override
			public void onComplete() {
				Log.d("User", "onComplete");
				progressDialog.dismiss();
			}
		});
	}

	public void delFollow(String showId) {
		Api api = Api.get();
		delFollow = api.delFollowUser(showId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				progressDialog.dismiss();
				title_follow.setText("关注");
				title_follow.setTextColor(Color.parseColor("#FFFFFF"));
				Toast.makeText(ProfileUI.this, isFollow_str, Toast.LENGTH_SHORT)
						.show();
				// The result carries "delete" = true; as with addFollow, the screen stays open
				// after this.
				ExpandableListTestActivity.refresh = true;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("delete", true);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}

			@Override
			public void onError(ApiResponse resp) {
				Log.d("User", "onError");
				// A failed unfollow sets isFollow back to 1 and restores the count; the cleared
				// conversation and the deleted stored contact are not restored.
				undoFollow(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("User", "onFailure");
				undoFollow(0);
			}

			@Override
			public void onNetworkFailre() {
				Log.d("User", "onNetworkFailre");
				undoFollow(0);
			}

			@Override
			public void onComplete() {
				Log.d("User", "onComplete");
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * A follow (1) or unfollow (0) that the server did not take: isFollow and the own followCount
	 * go back to what they were before the tap.
	 */
	private void undoFollow(int follow) {
		// E.g. a failed follow (follow = 1) sets isFollow to 0 and lowers followCount by 1,
		// undoing the tap's increment.
		isFollow = 1 - follow;
		User.current().followCount += (follow == 1) ? -1 : 1;
	}

	@Override
	public void onLoadMore() {
		// A profile opened by uid pages getUserHome; one opened with a contact pages listPictures.
		if (listPictureType == null) {
			getPicturesFromFeed();
		} else {
			listPictures();
		}
	}

	/** The Back key leaves as the title's back does, with the result for the caller. */
	@Override
	public void onBackPressed() {
		// Goes through the title's listener, so acposition and isFollow reach the caller either
		// way.
		title_back.performClick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SingleProfileUI answers RESULT_OK only with "like" or "pass"; the caller gets it.
		if (requestCode == REQ_SINGLE_PROFILE && resultCode == RESULT_OK) {
			// SingleProfileUI's data is forwarded unchanged and this screen closes, so the caller
			// receives the like or pass directly.
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
