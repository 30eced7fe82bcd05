package com.bravovex.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bravovex.R;

/**
 * A small centred dialog with a spinner and a message (layout dialog), shown while a request
 * runs.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.progress_dialog);
		setContentView(R.layout.dialog);
	}

	public void setMessage(String message) {
		TextView messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
		messageView.setText(message);
	}
}
