/*
 * Final step for public activities: it gathers visibility and publish-to-RR options, saves them
 * into the shared model and submits it through activity.create. The publish choice is also kept in
 * shared preferences under "publish_to_rr", so the checkbox starts where the user last left it.
 * While processing is set, navigation is locked and Back is ignored until handler gets the reply.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.CheckboxPlus;
import com.seltanex.dougua.helper.LogHelper;

import org.json.JSONObject;

public class NewActivity4 extends NewActivityBase {
	private static final String LOGTAG = LogHelper.makeLogTag(NewActivity4.class);
	private CheckboxPlus chkVisibleOutside;
	private CheckboxPlus chkVisibleInContact;
	private CheckboxPlus chkPublishToRR;
	private boolean processing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicInitialize(R.layout.new_act_4);
	}

	@Override
	protected void initialize() {
		chkVisibleOutside = (CheckboxPlus) findViewById(R.id.chkVisibleOutside);
		chkVisibleInContact = (CheckboxPlus) findViewById(R.id.chkVisibleInContact);
		chkPublishToRR = (CheckboxPlus) findViewById(R.id.chkPublishToRR);
		// Preset from the last saved choice, true on first use.
		boolean isPublishToRR = Global.sharedPreferences.getBoolean("publish_to_rr", true);
		chkPublishToRR.setChecked(isPublishToRR);
	}

	@Override
	protected void onNext() {
		saveInput();
		// Logs the model's string form just before it is sent.
		LogHelper.i(LOGTAG, "json="+activity.toString());
		ViewHelper.setButtonWaitingState(btnNext);

		btnPrev.setEnabled(false);
		btnCancel.setEnabled(false);
		activity.create(handler);
		processing = true;
	}

	@Override
	protected void saveInput() {
		boolean isVisibleOutside = chkVisibleOutside.isChecked();
		boolean isVisibleInContact = chkVisibleInContact.isChecked();
		boolean isPublishToRR = chkPublishToRR.isChecked();

		activity.setVisibleOpts(isVisibleOutside, isVisibleInContact);
		activity.setPublishToRR(isPublishToRR);

		SharedPreferences.Editor editor = Global.sharedPreferences.edit();
		editor.putBoolean("publish_to_rr", isPublishToRR);
		// commit writes synchronously, so the preference is stored before create is called.
		editor.commit();
	}

	/**
	 * this just for the last step of the whole process, do not call this in not submiting
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Success opens CreateSucceed with is_private false, matching this public path; the
			// button state and navigation are reset whatever the result.
			if (ViewHelper.checkResult(msg, NewActivity4.this) && msg.obj instanceof JSONObject) {
				JSONObject json = (JSONObject) msg.obj;
				int id = json.optInt("id");
				Intent intent = new Intent(NewActivity4.this, CreateSucceed.class);
				intent.putExtra("id", id);
				intent.putExtra("type", "mine");
				intent.putExtra("is_private", false);
				startActivity(intent);
			}
			ViewHelper.setButtonNormalState(btnNext);

			btnPrev.setEnabled(true);
			btnCancel.setEnabled(true);
			processing = false;

			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		if (!processing) {
			super.onBackPressed();
		}
	}

}
