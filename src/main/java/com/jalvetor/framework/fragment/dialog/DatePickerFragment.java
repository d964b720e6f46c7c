/*
 * Shows a date picker that starts from a dash-separated year-month-day string and reports the
 * choice to a Handler as message 0 whose obj is the formatted text. dialogType selects the format:
 * DATE_YM, DATE_YMD, or DATETIME, which passes the date on to a TimePickerFragment with the same
 * handler. bool_twice stops a repeated date callback from sending again, and once cancel is
 * pressed any date callback sends an empty string.
 */
package com.jalvetor.framework.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	private int year, month, day;
	private String mDateVal;
	private FragmentActivity act = null;
	private Handler handler;

	private String dialogType;

	boolean bool_twice = false;
	boolean bool_cancel = true;

	/** Android re-creates a shown picker with this one (rotation, process restore); it has no handler to answer, so it closes. */
	public DatePickerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handler == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	public DatePickerFragment(FragmentActivity fragAct, Handler handler, String dateVal, String dialogType) {
		this.mDateVal = dateVal;
		this.handler = handler;

		this.dialogType = dialogType;

		act = fragAct;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Expects at least three numeric parts; the month is made 0-based for DatePickerDialog, so
		// a second part of 03 opens on month index 2.
		String[] tmpDate = mDateVal.split("-");
		year = Integer.parseInt(tmpDate[0]);
		month = Integer.parseInt(tmpDate[1]) - 1;
		day = Integer.parseInt(tmpDate[2]);

		DatePickerDialog dppd = new DatePickerDialog(getActivity(), this, year,
				month, day);
		// Using the dialog itself as the positive listener makes DatePickerDialog call onDateSet
		// with the chosen values.
		dppd.setButton(DialogInterface.BUTTON_POSITIVE, "확인", dppd);
		dppd.setButton(DialogInterface.BUTTON_NEGATIVE, "취소",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bool_cancel = false;

						Message msg = Message.obtain(handler, 0, 0, 0, "");
						handler.sendMessage(msg);
					}
				});

		return dppd;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		String rv = "";

		System.out.println("bool_cancel:" + bool_cancel + " bool_twice:"
				+ bool_twice);

		// False once the cancel button was pressed; rv then stays empty.
		if (bool_cancel == true) {
			// ignore the second callback fired for the same selection
			if (bool_twice == true) {
				return;
			}
			bool_twice = true;

			// The time picker gets the 1-based month, and this method still sends an empty message
			// below.
			if ("DATETIME".equals(dialogType)) {
				final TimePickerFragment timeFragment = new TimePickerFragment(handler, dialogType, year, (month + 1), day);
				timeFragment.show(act.getSupportFragmentManager(), "timePicker");
			}
			else if ("DATE_YM".equals(dialogType)) {
				rv = year
						+ "-"
						+ String.format("%02d", Integer.valueOf((month + 1)));
			} 
			else if ("DATE_YMD".equals(dialogType)) {
				// With month index 2 and day 5 this gives year-03-05.
				rv = year
						+ "-"
						+ String.format("%02d", Integer.valueOf((month + 1)))
						+ "-"
						+ String.format("%02d", Integer.valueOf(day));
			}
		}

		Message msg = Message.obtain(handler, 0, 0, 0, rv);
		handler.sendMessage(msg);
	}

}
