/*
 * Binds a phone number to the signed-in user in two steps: request an SMS code for the typed
 * number, then verify the typed code. A successful send sets codeSent, locks the get-code button
 * in a 60-second countdown and moves focus to the code field. Once codeSent is set, leaving with
 * back asks for confirmation first. A successful verify saves the number taken at send time into
 * the current user, then finishes with RESULT_BOUND_SUCCESS.
 */
package com.bravovex.ui.forum.confession;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class BindPhoneNumUI extends CommonUI {

	private EditText phoneNo;
	private EditText phoneCo;
	/**
	 * Taken when a code is requested, not when binding, so the saved number is the one the code
	 * was sent to even if the field changed afterwards.
	 */
	private String phoneNum;
	private Button bind;
	private Button getCheckCode;
	private CustomProgressDialog progressDialog;
	/**
	 * Set only after a code was sent successfully; onBack uses it to ask before leaving.
	 */
	private boolean codeSent;

	/**
	 * Result code handed to setResult after a successful bind.
	 */
	public static int RESULT_BOUND_SUCCESS = 2333;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// before CommonUI.onCreate, whose getActionBar() installs the window's decor
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone_num);
		// Installs the titlebar layout into the custom title area that was requested before
		// super.onCreate.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		setTitle(R.string.bind_phone_number_to_search);
		enableTitleBack();

		this.getCheckCode = (Button) findViewById(R.id.get_check_code);
		this.phoneNo = (EditText) findViewById(R.id.yourself_ph_num);
		this.phoneCo = (EditText) findViewById(R.id.check_code);
		this.bind = (Button) findViewById(R.id.bind);

		showKeyBoard(phoneNo);

		this.getCheckCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送验证码短信
				phoneNum = phoneNo.getText().toString();
				Api api = Api.get();
				// Only success changes state: countdown, focus moves to the code field, codeSent
				// becomes true. Failures only toast, and onComplete is empty because no dialog was
				// shown.
				api.sendSMSCode(0, phoneNum, new ApiHandler() {
					@Override
					public void onSuccess(ApiResponse resp) {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.send_sucess), Toast.LENGTH_SHORT).show();
						getCodeButton(60);
						showKeyBoard(phoneCo);
						codeSent = true;
					}

					@Override
					public void onNetworkFailre() {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(ApiResponse resp) {
						Toast.makeText(BindPhoneNumUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete() {
					}
				});
			}
		});
		this.bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Api api = Api.get();

				// A new dialog is made on each tap and dismissed in onComplete whatever the
				// outcome.
				progressDialog = new CustomProgressDialog(BindPhoneNumUI.this);
				String message = getString(R.string.binding);
				progressDialog.setMessage(message);
				progressDialog.show();
				String code = phoneCo.getText().toString();

				// Only the code is sent here. On success the current user, if any, gets phoneNum
				// and is stored back through User.current(user), then the screen closes with the
				// success result.
				api.verifySMSCode(0, code, new ApiHandler() {
					@Override
					public void onSuccess(ApiResponse resp) {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.bind_sucess), Toast.LENGTH_SHORT)
								.show();
						User user = User.current();
						if (user != null) {
							user.phoneNum = phoneNum;
							User.current(user);
						}
						setResult(RESULT_BOUND_SUCCESS);
						finish();
					}

					@Override
					public void onNetworkFailre() {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(BindPhoneNumUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(ApiResponse resp) {
						Toast.makeText(BindPhoneNumUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onBack() {
		// After a code has been sent, back opens a dialog: "wait" only dismisses it, "give up"
		// closes the screen. Before that, back closes at once.
		if (codeSent) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.back);
			builder.setMessage(R.string.give_up_bind_phone_number);
			builder.setPositiveButton(R.string.wait, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}

			});
			builder.setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			});
			builder.create().show();
		} else {
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void hideKeyboard(final EditText edit) {
		// Posted so the keyboard is hidden after the current message finishes; a null edit is
		// ignored.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (edit != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}
			}
		});
	}

	private void showKeyBoard(final EditText edit) {
		// The 100 ms delay gives the view time to attach before focus is requested and the
		// keyboard shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (edit != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					edit.requestFocus();
					inputMethodManager.showSoftInput(edit,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 100);
	}

	/**
	 * Runs the countdown by rescheduling itself one second later with time - 1. For 60, the button
	 * reads "(60)" and stays disabled on the pressed background. It counts down through "(1)", and
	 * at 0 it is re-enabled with the normal background and plain label, about 60 seconds in all.
	 */
	private void getCodeButton(final int time) {
		if (time > 0) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					getCodeButton(time - 1);
				}
			}, 1000);
			this.getCheckCode.setText(getString(R.string.get_check_code) + "(" + time + ")");
			getCheckCode.setEnabled(false);
			this.getCheckCode.setBackgroundResource(R.drawable.chat_sendbtn_pressed);
		} else {
			this.getCheckCode.setBackgroundResource(R.drawable.chat_sendbtn_normal);
			getCheckCode.setEnabled(true);
			getCheckCode.setText(getString(R.string.get_check_code));
		}

	}

}
