/*
 * Lets the user set two pairing filters, a friend switch and a school filter with its own switch,
 * either in this activity or in a dialog that showFilterDialog opens over any context. Both
 * screens load the filters through getFilterDescription, which fills the static
 * filterDescriptionFriend and filterDescriptionSchool. showGFriend and saveSchool send changes
 * with Api.setFilter and write them into User.current() on success. Views, filters and the
 * progress dialog are static, so the activity and the dialog share one set, and whichever opened
 * last owns it. A school picked in SelectSchoolUI returns through onActivityResult and is saved
 * when the school switch is on.
 */
package com.bravovex.ui.pair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.FilterDescription;
import com.bravovex.model.FilterRow;
import com.bravovex.model.Model;
import com.bravovex.model.University;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.Header;

public class PairSettingUI extends CommonUI {
	/**
	 * The activity and the dialog share these static widget fields. onCreate binds them to the
	 * activity's views and showFilterDialog rebinds them to the dialog's, so every callback
	 * updates whichever screen assigned them last.
	 */
	private static Button switchBtnGFriend;
	private static Button switchBtnSchool;
	public static RelativeLayout addSchool;
	private static RelativeLayout findGfriendLayout;
	private static LinearLayout setLayout;
	private static TextView findGfriend;
	private static TextView footschool;
	private int resId;
	private SelectedSchoolAdapter selectedSchoolAdapter;
	private University university;
	private LinearLayout schoolList;
	private ListView schoolListView;
	public static TextView viewSchoolName;
	private static TextView schoolName;
	private static ImageView close;
	private static CustomProgressDialog progressDialog;
	public Button confirmButton;
	/**
	 * These are the loaded filters, kept across instances. Element 0 of the server array is the
	 * friend filter, with row 0 as its switch. Element 1 is the school filter, with row 0 as its
	 * switch and row 1 as the school name. Both stay null until a load succeeds, and the save
	 * methods return early while they are null.
	 */
	private static FilterDescription filterDescriptionFriend;
	/**
	 * This is rebuilt as an empty pair on each onCreate and showFilterDialog, and showGFriend's
	 * success branch stores the saved friend filter in slot 0.
	 */
	private static FilterDescription[] filterDescription;
	private static FilterDescription filterDescriptionSchool = null;
	private static User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_setting);
		setTitle(R.string.title_activity_set_condition_by_school);
		Button button = (Button) findViewById(R.id.title_back);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The result is set up front, so leaving through the title back button or finish still
		// reports RESULT_OK.
		setResult(RESULT_OK);
		addSchool = (RelativeLayout) findViewById(R.id.add_school);
		switchBtnGFriend = (Button) findViewById(R.id.btn_switch_gfriend);
		switchBtnSchool = (Button) findViewById(R.id.btn_switch_school);
		findGfriend = (TextView) findViewById(R.id.find);
		footschool = (TextView) findViewById(R.id.set_school);
		schoolName = (TextView) findViewById(R.id.name);
		filterDescription = new FilterDescription[2];
		user = User.current();
		addSchool.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent bintent = new Intent(PairSettingUI.this,
						SelectSchoolUI.class);
				// onActivityResult matches request code 3001 to read the picked school.
				startActivityForResult(bintent, 3001);
			}
		});
		// Type 2 makes the load fill the activity's schoolName rather than the dialog's
		// viewSchoolName.
		getFilterDescription(2, PairSettingUI.this);
		// The load reports through callbacks, so at this point filterDescriptionSchool may still
		// hold an earlier load's value, or be null, in which case the name is left to the
		// callback. An empty row 1 value shows the set-school prompt instead of a blank name.
		if (filterDescriptionSchool != null) {
			if (filterDescriptionSchool.getRows().get(1).defaultValue
					.isEmpty()) {
				schoolName.setText(R.string.click_to_set_school);
			} else {
				schoolName.setText(filterDescriptionSchool.getRows().get(1).defaultValue);
			}
		}
		switchBtnGFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showGFriend(PairSettingUI.this);
			}
		});
		switchBtnSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 makes saveSchool read and restore the activity's schoolName.
				saveSchool(true, 2, PairSettingUI.this);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// This is Umeng session timing, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home item and the more item both finish with RESULT_OK and an empty intent.
		case android.R.id.home:
		case R.id.action_more:
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Flips row 0 of the friend filter between "true" and "false" and sends it. The button
	 * background changes before the request goes out. The failure callbacks reset it from row 0's
	 * stored value, where anything but "true" means off. The button stays disabled while a request
	 * is in flight, so a second tap can't send again.
	 */
	private static void showGFriend(final Context context) {
		// The progress dialog is built before the filter check but is shown only once a friend
		// filter is loaded. With none loaded, the tap does nothing.
		progressDialog = new CustomProgressDialog(context);
		String message = "正在保存设置";
		progressDialog.setMessage(message);
		if (filterDescriptionFriend == null) {
			return;
		}
		progressDialog.show();
		switchBtnGFriend.setEnabled(false);
		if (filterDescriptionFriend != null) {
			String defaultValue = filterDescriptionFriend.rows.get(0)
					.getDefaultValue();
			// For example, a stored "true" sends "false" and shows table_off. Any other value,
			// null included, sends "true" and shows table_on.
			if ("true".equals(defaultValue)) {
				defaultValue = "false";
				switchBtnGFriend.setBackgroundResource(R.drawable.table_off);
			} else {
				defaultValue = "true";
				switchBtnGFriend.setBackgroundResource(R.drawable.table_on);
			}
			final List<FilterRow> rows = filterDescriptionFriend.getRows();
			final FilterRow row = filterDescriptionFriend.rows.get(0);
			Api api = Api.get();
			final String finalDefaultValue = defaultValue;
			// Only row 0's key and the new value are sent. The local row keeps its old value until
			// onSuccess, and the failure branches compare against that old value to put the
			// background back.
			api.setFilter(filterDescriptionFriend.rows.get(0).key, defaultValue,
					new ApiHandler() {

						@Override
						public void onSuccess(ApiResponse resp) {
							// The new value reaches row 0 only here, so the next tap flips from
							// it. With no user, nothing local changes.
							if (user != null) {
								row.setDefaultValue(finalDefaultValue);
								if (rows.size() > 0) {
									rows.set(0, row);
								} else {
									rows.add(0, row);
								}
								user.filterDescription[0]
										.setRows(rows);
								filterDescription[0] = user.filterDescription[0]; 
								
								User.current(user);
							}
							setActionBarShowMenu(0);
							Toast.makeText(context, R.string.saving_profile_success,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onNetworkFailre() {
							Toast.makeText(context, R.string.network_error,
									Toast.LENGTH_SHORT).show();
							// row still holds the value from before the tap, so the background
							// returns to what it showed then.
							if (!"true".equals(row.getDefaultValue())) {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_off);
							} else {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_on);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Toast.makeText(context, R.string.server_error,
									Toast.LENGTH_SHORT).show();
							// This is the same reset as in the network failure branch.
							if (!"true".equals(row.getDefaultValue())) {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_off);
							} else {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_on);
							}
						}

						@Override
						public void onError(ApiResponse resp) {
							Toast.makeText(context, resp.getErrorMessage(),
									Toast.LENGTH_SHORT).show();
							// This is the same reset as in the network failure branch.
							if (!"true".equals(row.getDefaultValue())) {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_off);
							} else {
								switchBtnGFriend
										.setBackgroundResource(R.drawable.table_on);
							}
						}

						@Override
						public void onComplete() {
							progressDialog.dismiss();
							switchBtnGFriend.setEnabled(true);
						}
					});

		}
	}

	/**
	 * This overload shows the confirm drawable in the action bar menu. The save paths call the int
	 * overload with 0 instead.
	 */
	public void setActionBarShowMenu() {
		setActionBarShowMenu(R.drawable.btn_confirm);
	};

	/**
	 * Fetches the filters of the given type. On success it stores the first two in the cached user
	 * and the static fields, then fills the labels. Type 1 fills the dialog's views: it hides the
	 * friend row when user.gender is 0 and puts the school name in viewSchoolName. Any other type
	 * fills the activity's schoolName. The error callbacks only show a toast and leave the statics
	 * as they were.
	 */
	private static void getFilterDescription(final int type,
			final Context context) {
		// The user is captured when the request is made, and onSuccess writes into this user and
		// saves it back as current.
		final User user = User.current();
		Api api = Api.get();
		api.getFilterDescription(type, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String jsonstring = resp.getResultString("json");
				FilterDescription[] filterDescriptions = Model.gson().fromJson(
						jsonstring, FilterDescription[].class);
				// Elements 0 and 1 are both read, so the response must hold the friend filter
				// first and the school filter second.
				if (filterDescriptions != null && filterDescriptions.length > 0) {
					user.getFilterDescription();
					user.filterDescription[0] = filterDescriptions[0];
					user.filterDescription[1] = filterDescriptions[1];
					filterDescriptionFriend = user.filterDescription[0];
					filterDescriptionSchool = user.filterDescription[1];
					user.setFilterDescription(filterDescriptions);
					User.current(user);
					if (type == 1) {
						footschool.setText(filterDescriptionSchool.footerText);
						if (user.gender == 0) {
							findGfriendLayout.setVisibility(View.GONE);
						} else {
							findGfriendLayout.setVisibility(View.VISIBLE);
							findGfriend
							.setText(filterDescriptionFriend.rows.get(0).name);
						}
						viewSchoolName.setText(filterDescriptionSchool.getRows()
								.get(1).defaultValue);
					} else {
						footschool.setText(filterDescriptionSchool.footerText);
						schoolName.setText(filterDescriptionSchool.getRows()
								.get(1).defaultValue);
						findGfriend
								.setText(filterDescriptionFriend.rows.get(0).name);
					}
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(context, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(context, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				if (filterDescriptionFriend != null) {

				}
				// Each switch background follows row 0 of its filter: "true" shows table_on and
				// any other value shows table_off. A filter that is still null leaves its button
				// as it was.
				if (filterDescriptionFriend != null) {
					if ("true".equals(filterDescriptionFriend.getRows().get(0)
							.getDefaultValue())) {
						switchBtnGFriend
								.setBackgroundResource(R.drawable.table_on);
					} else {
						switchBtnGFriend
								.setBackgroundResource(R.drawable.table_off);
					}
				}
				if (filterDescriptionSchool != null) {
					if ("true".equals(filterDescriptionSchool.getRows().get(0)
							.getDefaultValue())) {
						// 状态为on
						switchBtnSchool
								.setBackgroundResource(R.drawable.table_on);
					} else {
						switchBtnSchool
								.setBackgroundResource(R.drawable.table_off);
					}
				}
			}
		});
	}

	/**
	 * Opens the filter settings as an AlertDialog over any context, binds the shared static
	 * widgets to the dialog's views and loads with type 1. The close icon and the set layout are
	 * hidden, so start is the visible way to dismiss. The switches call the same save paths as the
	 * activity, passing this context for toasts and the progress dialog.
	 */
	public static void showFilterDialog(final Context context) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		Window window = dlg.getWindow();
		dlg.show();
		window.setContentView(R.layout.view_setfilter_description);
		filterDescription = new FilterDescription[2];
		addSchool = (RelativeLayout) window.findViewById(R.id.add_school);
		findGfriendLayout = (RelativeLayout) window
				.findViewById(R.id.find_gfriend);
		setLayout = (LinearLayout) window.findViewById(R.id.set_layout);
		switchBtnGFriend = (Button) window
				.findViewById(R.id.dlgbtn_switch_gfriend);
		switchBtnSchool = (Button) window
				.findViewById(R.id.dlgbtn_switch_school);
		Button start = (Button) window.findViewById(R.id.start);
		findGfriend = (TextView) window.findViewById(R.id.find);
		footschool = (TextView) window.findViewById(R.id.set_school);
		viewSchoolName = (TextView) window.findViewById(R.id.name);
		close = (ImageView) window.findViewById(R.id.close);

		close.setVisibility(View.GONE);
		setLayout.setVisibility(View.GONE);
		getFilterDescription(1, context);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Refreshes the static user that showGFriend's success branch updates.
		user = User.current();
		switchBtnGFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showGFriend(context);
			}
		});
		switchBtnSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 1 makes saveSchool read and restore the dialog's viewSchoolName.
				saveSchool(true, 1, context);
			}
		});
	}


	/**
	 * Saves the school filter: row 1 is the name and row 0 is the switch. With cSwitch true the
	 * switch flips. With false it keeps its value and only the name is resent, which
	 * onActivityResult uses after a pick. Type 2 reads the activity's schoolName; any other type
	 * reads the dialog's viewSchoolName. Does nothing until filterDescriptionSchool is loaded.
	 */
	public static void saveSchool(boolean cSwitch, int type,
			final Context context) {
		final User user = User.current();
		progressDialog = new CustomProgressDialog(context);
		String message = "正在保存资料";
		progressDialog.setMessage(message);
		if (filterDescriptionSchool == null) {
			return;
		}
		String swithdefaultValue = filterDescriptionSchool.rows.get(0)
				.getDefaultValue();
		final String finalDefaultValue;
		final String finalSwithdefaultValue;
		final TextView textView;
		if (type == 2) {
			textView = schoolName;
		} else {
			textView = viewSchoolName;
		}
		// str keeps the text from before any change below, so the failure branches can put it back
		// after a switch-off has cleared the field.
		final String str = textView.getText().toString();
		if (cSwitch) {
			if ("true".equals(swithdefaultValue)) {
				textView.setHint(R.string.click_to_set_school);
				// Switching off clears the name, so the value sent below is empty. For example, a
				// stored name with the switch on sends "" and stores "false".
				textView.setText(null);
				swithdefaultValue = "false";
				switchBtnSchool.setBackgroundResource(R.drawable.table_off);
			} else {
				// Switching on needs a name. An empty field or the placeholder text shows
				// please_set_school and returns before anything is shown or sent, leaving the
				// button unchanged.
				if (str.isEmpty() || "轻触设置学校".equals(str)) {
					Toast.makeText(context, R.string.please_set_school,
							Toast.LENGTH_SHORT).show();
					return;
				}
				swithdefaultValue = "true";
				switchBtnSchool.setBackgroundResource(R.drawable.table_on);
			}
		}
		progressDialog.show();
		final List<FilterRow> rows = filterDescriptionSchool.getRows();
		final FilterRow row = filterDescriptionSchool.rows.get(1);
		final FilterRow rowSwitch = filterDescriptionSchool.rows.get(0);

		Api api = Api.get();
		// This holds only when str equals the placeholder, which is then sent as an empty name.
		// Any other text, empty included, is sent as the field's current text.
		if (("轻触设置学校".equals(str)) && (str.isEmpty() || "轻触设置学校".equals(str.toString()))) {

			finalDefaultValue = "";
		} else {
			finalDefaultValue = textView.getText().toString();

		}
		finalSwithdefaultValue = swithdefaultValue;
		// Only row 1's key and the name go to the server. The switch value is stored locally in
		// row 0 once the call succeeds.
		api.setFilter(filterDescriptionSchool.rows.get(1).key,
				finalDefaultValue, new ApiHandler() {

					@Override
					public void onSuccess(ApiResponse resp) {
						if (user != null) {
							row.setDefaultValue(finalDefaultValue);
							rowSwitch.setDefaultValue(finalSwithdefaultValue);
							// Both rows are put back into the list at their fixed slots before the
							// list is set on the user's school filter.
							rows.set(0, rowSwitch);
							rows.set(1, row);
							user.filterDescription[1]
									.setRows(rows);
							
							User.current(user);
						}
						setActionBarShowMenu(0);
						Toast.makeText(context,
								R.string.saving_profile_success,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNetworkFailre() {
						Toast.makeText(context, R.string.network_error,
								Toast.LENGTH_SHORT).show();
						// rowSwitch is still unchanged here, so the button returns to its state
						// before the tap and the field gets its old text back.
						restoreSchoolSwitch(textView, str, rowSwitch);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(context, R.string.server_error,
								Toast.LENGTH_SHORT).show();
						restoreSchoolSwitch(textView, str, rowSwitch);
					}

					@Override
					public void onError(ApiResponse resp) {
						Toast.makeText(context, resp.getErrorMessage(),
								Toast.LENGTH_SHORT).show();
						restoreSchoolSwitch(textView, str, rowSwitch);
					}

					@Override
					public void onComplete() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

					}
				});
	}

	/**
	 * Undoes a failed saveSchool on screen: the field gets back the earlier text, and the school
	 * button follows rowSwitch, where "true" means table_on.
	 */
	private static void restoreSchoolSwitch(TextView textView, String text,
			FilterRow rowSwitch) {
		textView.setText(text);
		switchBtnSchool.setBackgroundResource("true".equals(rowSwitch
				.getDefaultValue()) ? R.drawable.table_on : R.drawable.table_off);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A 3001 result with no data is passed to super like any other result.
		if (requestCode == 3001 && data != null) {
			Bundle bundle = data.getExtras();
			bundle.getInt("id");
			String setName = bundle.getString("name");
			// An empty name keeps the current text, and the save below then resends that text.
			if (!StringUtil.isEmpty(setName)) {
				schoolName.setText(setName);
			}
			// The new name is sent at once only while the school switch is on. With the switch
			// off, the name is sent later, when the switch is turned on.
			if (filterDescriptionSchool != null
					&& "true".equals(filterDescriptionSchool.getRows().get(0).defaultValue)) {
				saveSchool(false, 2, PairSettingUI.this);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
