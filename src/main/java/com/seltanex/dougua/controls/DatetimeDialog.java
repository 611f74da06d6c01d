/*
 * Wraps a DatetimeWheel in an AlertDialog. The wheel starts at the given calendar, and only the OK
 * button reports the picked value.
 */
package com.seltanex.dougua.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seltanex.dougua.R;

import java.util.Calendar;
import java.util.Date;

/**
 * DatetimeDialog popups up a dialog to let user specify a datetime value,
 * and then notify the listener with the selected datetime.
 */
public class DatetimeDialog {

	private DatetimeWheel wheel;
	private OnDatetimeSetListener listener;
	private AlertDialog dialog;
	
	public DatetimeDialog(Context context, String title, Calendar initialDate, OnDatetimeSetListener listener) {
		this.listener = listener;
		wheel = new DatetimeWheel(context, null);
		// Uses the wheel's default window of 18 days starting 3 days back. An initial date outside
		// that window is not applied to the wheels.
		wheel.initialize(initialDate);
		
		dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setPositiveButton(R.string.btn_ok, onBtnPositiveClicked)
				.setNegativeButton(R.string.btn_cancel, null)
				.setView(wheel).create();
	}
	
	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	public void setDatetime(Date date) {
		wheel.setDatetime(date);
	}
	
	public void setDatetime(Calendar calendar) {
		wheel.setDatetime(calendar);
	}

	public Date getDatetime() {
		return wheel.getDatetime();
	}
	
	private DialogInterface.OnClickListener onBtnPositiveClicked = new DialogInterface.OnClickListener() {
		// Reads the wheels at the moment OK is pressed. With a null listener, OK just closes the
		// dialog, as Cancel does.
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				listener.onDatetimeSet(getDatetime());
			}
		}
	};

	public static interface OnDatetimeSetListener {
		public void onDatetimeSet(Date datetime);
	}
}
