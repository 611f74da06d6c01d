/*
 * Reuses the destination picker inherited from NewActivityDest to change an existing activity's
 * destination. onCreate seeds the inherited lat, lng and destination text from the intent, the OK
 * click sends them through updateDestination after checkInput passes, and updateHandler returns
 * what was sent as result extras once the server accepts it. saveInput and onNext are overridden
 * to do nothing, so the picker's inherited steps neither store input nor move on.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Activity;

public class EditLocationActivity extends NewActivityDest {
	private int aid;
	// What the update in flight sends; it goes back to the caller once the server saved it.
	private String sentDest;
	private double sentLat, sentLng;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_location);
		
		Global.initialize(this);
		
		ViewHelper.setBackButton(R.id.btnBack, this);
		
		// The OK button is kept in the inherited btnNext field, which updateHandler resets after
		// each reply.
		btnNext = (Button)findViewById(R.id.btnOk);
		btnNext.setOnClickListener(onBtnOkClicked);
		
		Intent i = getIntent();
		aid = i.getIntExtra("id", 0);
		// When the intent carries no coordinates, lat and lng are -255 before initialize(dest)
		// runs.
		lat = i.getDoubleExtra("destination_lat", -255);
		lng = i.getDoubleExtra("destination_lng", -255);
		String dest = i.getStringExtra("destination");
		initialize(dest);
	}
	
	private View.OnClickListener onBtnOkClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkInput()) {
				ViewHelper.setButtonWaitingState(v);
				// Taken at send time so the returned extras match the request even if the text or
				// coordinates change before the reply.
				sentDest = txtDestination.getText().toString();
				sentLat = lat;
				sentLng = lng;
				Activity.updateDestination(aid, sentDest, lat, lng, updateHandler);
			}
		}
	};
	
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, EditLocationActivity.this)) {
				Intent i = new Intent();
				i.putExtra("destination", sentDest);
				i.putExtra("destination_lat", sentLat);
				i.putExtra("destination_lng", sentLng);
				setResult(RESULT_OK, i);
				finish();
			}
			ViewHelper.setButtonNormalState(btnNext);
			super.handleMessage(m);
		}
	};

	@Override
	protected void saveInput() {
		// Do nothing
	}

	@Override
	protected void onNext() {
		// Do nothing
	}
}
