/*
 * Shows an untitled, non-cancelable message dialog over the given activity with OK and Cancel
 * buttons; OK dismisses it and hands the shown message to the registered listener, Cancel only
 * dismisses.
 */
package com.jalvetor.framework.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alrarex.barcode.R;

public class AlertCustomDialog {
	private final Dialog dialog;
	private MyDialogOKClickedListener listener;

	public AlertCustomDialog(Activity activity) {
		dialog = new Dialog(activity);
	}

	public void show(String message) {
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alert);
		// Back presses and outside touches cannot close it; only the buttons dismiss it.
		dialog.setCancelable(false);

		TextView content = (TextView) dialog.findViewById(R.id.content);
		Button dialogOK = (Button) dialog.findViewById(R.id.ok);
		Button dialogCancel = (Button) dialog.findViewById(R.id.cancel);

		content.setText(message);
		// The listener field is read at click time, so one set after show still gets the message.
		dialogOK.setOnClickListener(v -> { dialog.dismiss(); if (listener != null) listener.onOKClicked(message); });
		dialogCancel.setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	public void setOnOKClickedListener(MyDialogOKClickedListener listener) {
		this.listener = listener;
	}

	public interface MyDialogOKClickedListener {
		void onOKClicked(String message);
	}
}
