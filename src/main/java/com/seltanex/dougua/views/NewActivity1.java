/*
 * Collects the first step of a new activity (name, start time, duration, participant limit and
 * fee), writes it into the shared activity model and opens NewActivityDest. Each picker button
 * keeps its current choice in its view tag: a Date for the start time and a wheel index for the
 * others. The dialogs set that tag and the label through updateButton, and onNext reads the tags
 * back. The "is_private" extra, true when absent, decides whether the participant picker exists at
 * all, and it is stored on the model before onNext reads it.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltanex.dougua.Arrays;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.DatetimeDialog;
import com.seltanex.dougua.controls.WheelDialog;
import com.seltanex.dougua.controls.WheelView;
import com.seltanex.dougua.helper.Converter;
import com.seltanex.dougua.helper.Util;

import java.util.Calendar;
import java.util.Date;

public class NewActivity1 extends NewActivityBase {
	private EditText txtName;
	private Button btnStartTime;
	private Button btnLastTime;
	private Button btnJoining;
	private EditText txtFee;
	private WheelDialog dlgMaxJoinings;
	private WheelDialog dlgLastTime;
	private DatetimeDialog dlgStartTime;

	/**
	 * Format strings loaded in initialize; updateButton passes each one to String.format together
	 * with the chosen item's text.
	 */
	private String START_TIME_FORMAT;
	private String LAST_TIME_FORMAT;
	private String MAX_JOINING_FORMAT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicInitialize(R.layout.new_act_1);
	}

	@Override
	protected void initialize() {
		START_TIME_FORMAT = getString(R.string.format_start_time);
		LAST_TIME_FORMAT = getString(R.string.format_last_time);
		MAX_JOINING_FORMAT = getString(R.string.format_max_joinings);
		txtName = (EditText) findViewById(R.id.txtName);
		txtName.setOnKeyListener(keyListener);

		btnStartTime = (Button) findViewById(R.id.btnStartTime);
		btnStartTime.setOnClickListener(onSelectButtonClicked);

		// The default start time is two hours ahead, rounded down to the hour: at 14:37 it first
		// becomes 16:37, then 16:00 once the minute is cleared.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, 2);
		calendar.set(Calendar.MINUTE, 0);
		updateStartTimeButton(calendar.getTime());
		dlgStartTime = new DatetimeDialog(this, getString(R.string.dlg_select_start_time), calendar, onDatetimeSetListener);
		dlgStartTime.setDatetime(calendar);

		btnLastTime = (Button) findViewById(R.id.btnLastTime);
		btnLastTime.setOnClickListener(onSelectButtonClicked);
		// The duration button starts at wheel index 0, so onNext finds a valid index even if this
		// dialog is never opened.
		updateButton(btnLastTime, 0, LAST_TIME_FORMAT,
				Arrays.LAST_TIMES[0]);
		dlgLastTime = new WheelDialog(this, getString(R.string.dlg_select_last_time),
				Arrays.LAST_TIMES, 40,
				createOnItemSetListener(btnLastTime, LAST_TIME_FORMAT));

		btnJoining = (Button) findViewById(R.id.btnMaxJoinings);

		txtFee = (EditText) findViewById(R.id.txtFee);
		txtFee.setOnKeyListener(keyListener);

		// Stored on the model here because onNext and the later steps branch on
		// activity.isInviteOnly().
		final boolean isInviteOnly = getIntent().getBooleanExtra(
				"is_private", true);
		activity.setInviteOnly(isInviteOnly);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

		if (isInviteOnly) {
			tvTitle.setText(R.string.title_new_private_activity);
			// Invite-only activities hide the participant picker and never create dlgMaxJoinings,
			// so only the public branch gives that button a click listener.
			btnJoining.setVisibility(View.GONE);
		} else {
			tvTitle.setText(R.string.title_new_public_activity);
			btnJoining.setOnClickListener(onSelectButtonClicked);
			updateButton(btnJoining, 0,
					MAX_JOINING_FORMAT, getString(R.string.unlimited));
			dlgMaxJoinings = new WheelDialog(this,
					getString(R.string.dlg_select_max_joinings),
					getJoiningArray(), 40,
					createOnItemSetListener(btnJoining, MAX_JOINING_FORMAT));
		}
	}

	@Override
	protected void onNext() {
		final String name = txtName.getText().toString();
		int joining;
		int lastTime;
		if (Util.isNullOrEmpty(name)) {
			ViewHelper.showToast(this, R.string.prompt_activity_name_empty);
			return;
		} else if (!name.matches("^.{1,32}$")) { // not one to thirty two
													// characters
			ViewHelper.showToast(this, R.string.prompt_activity_name_format_incorrect);
			return;
		}

		// The tag is the Date last set by updateStartTimeButton. It is compared with the current
		// time at submission because a time chosen earlier can already be past.
		final Date startTime = (Date) btnStartTime.getTag();
		if (startTime == null) {
			ViewHelper.showToast(this, R.string.prompt_start_time_empty);
			return;
		}
		if (new Date().after(startTime)) {
			ViewHelper.showToast(this, R.string.prompt_start_time_before_now);
			return;
		}

		if (activity.isInviteOnly()) {
			joining = 1000;
		} else {
			// 第一项为“不限”，记为1000
			joining = ViewHelper.getIntTag(btnJoining) + 1;
			if (joining < 1) {
				ViewHelper.showToast(this, R.string.prompt_max_joinings_less_than_one);
				return;
			}
			// Wheel index i gives i + 1. Index 0 is "unlimited" and yields 1, which the wheel
			// never offers as a real limit, so 1 becomes 1000; index 3 yields 4.
			if (joining == 1) {
				joining = 1000;
			}
		}

		// The tag is a wheel index checked against LAST_TIMES but used to read LAST_TIMES_VALUES,
		// so both arrays must keep the same length and order.
		lastTime = ViewHelper.getIntTag(btnLastTime);
		if (lastTime < 0 || lastTime >= Arrays.LAST_TIMES.length) {
			ViewHelper.showToast(this, R.string.prompt_last_time_empty);
			return;
		}

		final String fee = txtFee.getText().toString();
		activity.setName(name);
		activity.setStartTime(startTime);
		activity.setLastTime(Arrays.LAST_TIMES_VALUES[lastTime]);
		activity.setMaxJoinings(joining);
		// The fee text is parsed with 0.0 supplied as the default value.
		activity.setFee(Converter.parseDouble(fee, 0.0));
		Intent intent = new Intent(this, NewActivityDest.class);
		startActivity(intent);
	}

	/**
	 * Shared by all three picker buttons. Each dialog is positioned on the value held in its
	 * button's tag before it is shown, and the name field's keyboard is then closed.
	 */
	private View.OnClickListener onSelectButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = ViewHelper.getIntTag(v);
			switch (v.getId()) {
			case R.id.btnStartTime:
				// Only the start-time button holds a Date tag. When that tag is set, the dialog
				// reopens on it instead of the default it was built with.
				Date date = (Date) v.getTag();
				if (date != null)
					dlgStartTime.setDatetime(date);
				dlgStartTime.show();
				break;
			case R.id.btnLastTime:
				dlgLastTime.setCurrentItem(pos);
				dlgLastTime.show();
				break;
			case R.id.btnMaxJoinings:
				dlgMaxJoinings.setCurrentItem(pos);
				dlgMaxJoinings.show();
				break;
			}
			hideSoftInput(txtName);
		}
	};

	/**
	 * Enter on the name field only closes the keyboard, while Enter on the fee field submits the
	 * step as if Next was pressed. Returning true marks the key as handled.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean b = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				if (v.getId() == R.id.txtName) {
					hideSoftInput(v);
				} else {
					btnNext.performClick();
				}
				b = true;
			}
			return b;
		}
	};

	private DatetimeDialog.OnDatetimeSetListener onDatetimeSetListener = new DatetimeDialog.OnDatetimeSetListener() {
		@Override
		public void onDatetimeSet(Date datetime) {
			updateStartTimeButton(datetime);
		}
	};

	/**
	 * Binds one button and its format so that each wheel dialog writes the chosen index into that
	 * button's tag and the chosen text into its label.
	 */
	private WheelDialog.OnItemSetListener createOnItemSetListener(
			final View btn, final String btnFormat) {
		return new WheelDialog.OnItemSetListener() {
			@Override
			public void onItemSet(WheelView wv, int which, String text) {
				updateButton(btn, which, btnFormat, text);
			}
		};
	}

	private void updateStartTimeButton(Date date) {
		updateButton(btnStartTime, date, START_TIME_FORMAT, DateFormat.format(
				getString(R.string.format_datetime_for_dateformat), date));
	}

	/**
	 * The tag is what onNext and onSelectButtonClicked read back, so it is always set together
	 * with the visible text.
	 */
	private void updateButton(View btn, Object value, String format,
			Object... args) {
		btn.setTag(value);
		((Button) btn).setText(String.format(format, args));
	}

	/**
	 * Fifty wheel entries: index 0 is the "unlimited" label and index i shows i + 1, so the
	 * numbers run from 2 to 50.
	 */
	private String[] getJoiningArray() {
		String[] array = new String[50];
		array[0] = getString(R.string.unlimited);
		for (int i = 1; i < 50; i++)
			array[i] = String.format("%d", (i + 1));
		return array;
	}

}
