/*
 * Lets the user change the fee of the activity whose id arrives in the "id" extra. Fees travel as
 * whole hundredths: initialize shows the incoming value with two decimals, and the OK click
 * converts the typed text back and sends it through updateFee. The field fee is set on each click
 * and read by updateHandler, which returns it as the "fee" result extra and closes the screen once
 * checkResult accepts the reply.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Converter;
import com.mobclick.android.MobclickAgent;

public class EditFeeActivity extends Activity {
	private int aid;
	private int fee;
	private Button btnOk;
	private EditText txtFee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_activity_fee);
		
		Global.initialize(this);
		
		initialize();
	}
	
	private void initialize() {
		Intent i = getIntent();
		aid = i.getIntExtra("id", 0);
		ViewHelper.setBackButton(R.id.btnBack, this);
		btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(onBtnOkClicked);
		txtFee = (EditText)findViewById(R.id.txtFee);
		// This local shadows the field, so the field stays 0 until OK is pressed; an incoming 1250
		// shows as "12.50", while 0 or less leaves the box empty.
		int fee = i.getIntExtra("fee", 0);
		if (fee > 0)
			txtFee.setText(String.format("%.2f", (double)fee / 100));
		// Selecting the whole text lets the first keystroke replace the old amount.
		txtFee.selectAll();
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
			ViewHelper.setButtonWaitingState(v);
			// The typed amount goes back to hundredths, rounded as NewActivity1 does, so "2.3"
			// gives 230.
			fee = (int)Math.round(Converter.parseDouble(txtFee.getText().toString(), .0) * 100);
			com.seltanex.dougua.models.Activity.updateFee(aid, fee, updateHandler);
		}
	};
	
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, EditFeeActivity.this)) {
				Intent i = new Intent();
				i.putExtra("fee", fee);
				setResult(RESULT_OK, i);
				finish();
			}
			// The button is reset on failure too, so a rejected save can be retried.
			ViewHelper.setButtonNormalState(btnOk);
			super.handleMessage(m);
		}
	};
}
