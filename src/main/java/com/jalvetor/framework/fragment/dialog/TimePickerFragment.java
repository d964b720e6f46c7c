package com.jalvetor.framework.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time dialog seeded with the current time. Like DatePickerFragment, every outcome is sent to the
 * handler as what 0 with the result string as obj: "HH:mm" for TIME, "yyyy-MM-dd HH:mm" for
 * DATETIME (the date handed in by DatePickerFragment, month 1-based), "" on Cancel or an unknown
 * dialogType.
 */
public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {
	private int year, month, day;
	private Handler handler;

	private String dialogType;

	boolean bool_twice = false;
	boolean bool_cancel = true;

	/** Android re-creates a shown picker with this one (rotation, process restore); it has no handler to answer, so it closes. */
	public TimePickerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handler == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	public TimePickerFragment(Handler handler, String dialogType) {
		this.handler = handler;
		this.dialogType = dialogType;
	}

	public TimePickerFragment(Handler handler, String dialogType, int year, int month, int day) {
		this(handler, dialogType);
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		TimePickerDialog tpd = new TimePickerDialog(getActivity(), this,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		// The dialog is its own positive listener, so OK leads to onTimeSet.
		tpd.setButton(DialogInterface.BUTTON_POSITIVE, "확인", tpd);
		tpd.setButton(DialogInterface.BUTTON_NEGATIVE, "취소",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bool_cancel = false;

						Message msg = Message.obtain(handler, 0, 0, 0, "");
						handler.sendMessage(msg);
					}
				});

		return tpd;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		String rv = "";

		if (bool_cancel == true) {
			// ignore the second callback fired for the same selection
			if (bool_twice == true) {
				return;
			}
			bool_twice = true;

			String time = String.format("%02d:%02d", hourOfDay, minute);
			if ("DATETIME".equals(dialogType)) {
				rv = year + "-" + String.format("%02d-%02d", month, day) + " " + time;
			}
			else if ("TIME".equals(dialogType)) {
				rv = time;
			}
		}

		Message msg = Message.obtain(handler, 0, 0, 0, rv);
		handler.sendMessage(msg);
	}

}
