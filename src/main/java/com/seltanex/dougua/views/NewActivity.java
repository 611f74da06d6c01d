package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;

public class NewActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.new_activity);
    	Global.initialize(this);
		ViewHelper.setBackButton(R.id.btnBack, NewActivity.this);
		
		Button btn = (Button)findViewById(R.id.btnCreatePub);
		// The button labels contain HTML markup, so they go through Html.fromHtml.
		btn.setText(Html.fromHtml(getString(R.string.btn_new_public_event)));
		btn.setOnClickListener(onBtnClicked);
		btn = (Button)findViewById(R.id.btnCreatePri);
		btn.setText(Html.fromHtml(getString(R.string.btn_new_private_event)));
		btn.setOnClickListener(onBtnClicked);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Global.activity = null;
	}

    private View.OnClickListener onBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewActivity.this, NewActivity1.class);
			// Both buttons share this listener, so is_private is true only for the private-event
			// button.
			intent.putExtra("is_private", v.getId() == R.id.btnCreatePri);
			startActivity(intent);
		}
    };
}
