/*
 * Changes either the start time or the duration of an activity, picked by the "choice" extra.
 * initialize loads both wheels from the intent but shows only the chosen layout. The OK click
 * reads both wheels, checks the start time in start mode, and calls updateTime with -1 as the
 * duration or null as the start time for the part left alone. updateHandler then returns both
 * values and finishes on success.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.seltanex.dougua.Arrays;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.ArrayWheelAdapter;
import com.seltanex.dougua.controls.DatetimeWheel;
import com.seltanex.dougua.controls.WheelView;
import com.mobclick.android.MobclickAgent;

import java.util.Date;

public class EditTimeActivity extends Activity {
	public static final int MODIFY_START_TIME = 0;
	public static final int MODIFY_LAST_TIME = 1;
	
	private int aid;
	private int modify;
	private DatetimeWheel wvStartTime;
	private WheelView wvLastTime;
	private Button btnOk;
	
	private Date startTime;
	private int lastTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_activity_time);
		
		Global.initialize(this);
		
		initialize();
	}
	
	@SuppressWarnings("deprecation")
	private void initialize() {
		Intent i = getIntent();
		aid = i.getIntExtra("id", 0);
		ViewHelper.setBackButton(R.id.btnBack, this);
		btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(onBtnOkClicked);
		// Initialize start time wheel
		long time = i.getLongExtra("start_time", System.currentTimeMillis());
		wvStartTime = (DatetimeWheel)findViewById(R.id.wvStartTime);
		wvStartTime.initialize(new Date(time));
		// Initialize last time wheel
		wvLastTime = (WheelView)findViewById(R.id.wvLastTime);
		wvLastTime.setAdapter(new ArrayWheelAdapter<String>(Arrays.LAST_TIMES, 40));
		wvLastTime.align_left = false;
		int last = i.getIntExtra("last_time", 0);
		// LAST_TIMES labels and LAST_TIMES_VALUES are index-parallel, so search turns the stored
		// duration into the wheel position.
		wvLastTime.setCurrentItem(Arrays.search(Arrays.LAST_TIMES_VALUES, last));
		
		modify = i.getIntExtra("choice", MODIFY_START_TIME);
		switch(modify) {
		case MODIFY_START_TIME:
			((LinearLayout)findViewById(R.id.layoutStartTime)).setVisibility(View.VISIBLE);
			break;
		case MODIFY_LAST_TIME:
			((LinearLayout)findViewById(R.id.layoutLastTime)).setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private View.OnClickListener onBtnOkClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startTime = wvStartTime.getDatetime();
			// The wheel index is mapped back to a duration through the same parallel array.
			lastTime = wvLastTime.getCurrentItem();
			lastTime = Arrays.LAST_TIMES_VALUES[lastTime];
			if (modify == MODIFY_START_TIME) {
				// A start time not after now is refused with a toast; returning here leaves the
				// button in its normal state.
				if (new Date().after(startTime)) {
					ViewHelper.showToast(EditTimeActivity.this, "开始时间不能早于当前");
					return;
				}
				com.seltanex.dougua.models.Activity.updateTime(aid, startTime, -1, updateHandler);
			}
			else { // MODIFY_LAST_TIME
				com.seltanex.dougua.models.Activity.updateTime(aid, null, lastTime, updateHandler);
			}
			// The waiting state is entered only after a request has been sent.
			ViewHelper.setButtonWaitingState(v);
		}
	};
	
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, EditTimeActivity.this)) {
				Intent i = new Intent();
				// Both values go back in every mode; the hidden wheel still holds what the intent
				// supplied, so the unchanged one returns as it came.
				i.putExtra("start_time", startTime.getTime());
				i.putExtra("last_time", lastTime);
				setResult(RESULT_OK, i);
				finish();
			}
			// The button gets its label back whether or not the save succeeded.
			ViewHelper.setButtonNormalState(btnOk, "保存");
			super.handleMessage(m);
		}
	};
}
