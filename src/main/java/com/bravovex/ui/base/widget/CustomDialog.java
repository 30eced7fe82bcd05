/*
 * Builds a CustomDialog from the custom_dialog layout. The Builder collects a title, message,
 * content view, button texts and their listeners through chained setters. create inflates the
 * layout and shows or hides each part depending on which fields were set. create reads the fields
 * only at that moment, so setters called afterwards do not change a dialog already built.
 */
package com.bravovex.ui.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;

/**
 * The app's alert dialog (layout custom_dialog): an optional title, a message or a custom view,
 * and up to two buttons. A button does not close the dialog by itself; its listener gets the
 * dialog and dismisses it when it is done.
 */
public class CustomDialog extends Dialog {

	/**
	 * create always passes R.style.Dialog as the theme.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The int setters resolve the string resource at once through the builder's context.
		 */
		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** Shown in place of the message. */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Calling this again replaces both the text and the listener; a button shows only once its
		 * text is set.
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			// Made before the layout so that the final button handlers can capture it and hand it
			// to click.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// With a null parent, the root's layout_ attributes from the XML are not applied, and
			// setContentView gives the layout the dialog window's parameters.
			View layout = LayoutInflater.from(context).inflate(
					R.layout.custom_dialog, null);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// Only a null title hides the view; an empty string still shows an empty title.
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			Button positiveButton = (Button) layout
					.findViewById(R.id.positive_button);
			if (positiveButtonText != null) {
				positiveButton.setText(positiveButtonText);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						click(dialog, positiveButtonClickListener,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			Button negativeButton = (Button) layout
					.findViewById(R.id.nagative_button);
			if (negativeButtonText != null) {
				negativeButton.setText(negativeButtonText);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						click(dialog, negativeButtonClickListener,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}

			// The divider between the buttons shows only when both are there.
			if (positiveButtonText == null || negativeButtonText == null) {
				layout.findViewById(R.id.dialog_btn_center).setVisibility(View.GONE);
			}
			if (positiveButtonText == null && negativeButtonText == null) {
				layout.findViewById(R.id.dialog_buttons).setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.message);
			// contentView takes precedence over message. removeAllViews drops whatever the layout
			// had in that container, and contentView then fills its width and wraps its height.
			if (contentView != null) {
				LinearLayout content = (LinearLayout) layout
						.findViewById(R.id.dialog_layout_content);
				content.removeAllViews();
				content.addView(contentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (message != null) {
				messageView.setText(message);
			} else {
				// Hidden only when neither a content view nor a message was given; with a content
				// view, messageView is left untouched.
				messageView.setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}

		/** Without a listener the button just closes the dialog. */
		private void click(CustomDialog dialog,
				DialogInterface.OnClickListener listener, int which) {
			// The listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog
			// stays open unless the listener dismisses it.
			if (listener != null) {
				listener.onClick(dialog, which);
			} else {
				dialog.dismiss();
			}
		}
	}
}
