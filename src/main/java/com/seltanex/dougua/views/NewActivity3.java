/*
 * Edits the description and an optional voice recording of the activity being created. onNext
 * checks the length and saves both into the shared model. Public activities then continue to
 * NewActivity4, while invite-only ones are submitted here through activity.create, and handler
 * opens CreateSucceed on success. The recorder and player are shown only while the layout has
 * grown, and the processing flag blocks Back while a submission is pending.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.AudioRecorder;
import com.seltanex.dougua.controls.LinearLayoutPlus;
import com.seltanex.dougua.controls.OnSizeChangedListener;
import com.seltanex.dougua.helper.Util;

import org.json.JSONObject;

public class NewActivity3 extends NewActivityBase {
	private EditText txtDescription;
	private FrameLayout btnRecord;
	private AudioPlayer player;
	private AudioRecorder recorder;
	/**
	 * True from submission until handler gets the reply; onBackPressed ignores Back while it is
	 * set.
	 */
	private boolean processing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicInitialize(R.layout.new_act_3);
	}

	@Override
	protected void initialize() {
		((LinearLayoutPlus) findViewById(R.id.layoutRoot)).setOnSizeChangedListener(onSizeChanged);

		// For invite-only activities this is the final screen, so Next is relabelled as publish.
		if (activity.isInviteOnly()) {
			btnNext.setText(R.string.btn_publish);
		}

		txtDescription = (EditText) findViewById(R.id.txtDescription);

		btnRecord = (FrameLayout) findViewById(R.id.record_bg);
		recorder = new AudioRecorder(this, this, R.id.btnRecord,
				R.id.tvRecordDuration);

		player = (AudioPlayer) findViewById(R.id.player);

		// Restores whatever description the model already holds, with the cursor placed at its
		// end.
		String txt = activity.getDescription();
		int len = txt.length();
		txtDescription.setText(txt);
		txtDescription.setSelection(len);
	}

	@Override
	protected void onNext() {
		String txt = txtDescription.getText().toString();
		// Checked before saveInput, so an overlong description is never written into the model.
		if (txt.length() > com.seltanex.dougua.models.Activity.MAX_DESC_LENGTH) {
			ViewHelper.showToast(this, R.string.prompt_note_too_long);
			return;
		}

		saveInput();

		if (!activity.isInviteOnly()) {
			Intent intent = new Intent(this, NewActivity4.class);
			startActivity(intent);
		} else {
			// Navigation stays locked until handler receives the create reply, whatever its
			// outcome.
			ViewHelper.setButtonWaitingState(btnNext);
			btnPrev.setEnabled(false);
			btnCancel.setEnabled(false);
			activity.create(handler);
			processing = true;
		}
	}

	@Override
	protected void saveInput() {
		String txt = txtDescription.getText().toString();
		activity.setDescription(txt);
		// Audio in the model is overwritten only when the recorder has a file, so leaving without
		// recording keeps the earlier audio.
		if (!Util.isNullOrEmpty(recorder.getFilename())) {
			activity.setAudio(recorder.getFilename());
			activity.setAudioDuration(recorder.getDuration());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (recorder != null) {
			recorder.release();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		recorder.setDefaultRecordCompletedListener(player);
		// Reloaded from the model on every resume because onPause releases the recorder.
		recorder.setAudio(activity.getAudio(), activity.getAudioDuration());
	}

	private OnSizeChangedListener onSizeChanged = new OnSizeChangedListener() {
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			// An old height of 0 is the first layout and triggers nothing. Message 0 (show)
			// follows a growing height after 100 ms, and message 1 (hide) follows a shrinking one
			// after 50 ms.
			if (oldh != 0) {
				if (h > oldh)
					// 布局变高（键盘收起），显示录音控件
					delayHandler.sendMessageDelayed(delayHandler.obtainMessage(0), 100);
				else
					delayHandler.sendMessageDelayed(delayHandler.obtainMessage(1), 50);
			}
		}
	};

	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				player.show();
				btnRecord.setVisibility(View.VISIBLE);
			} else {
				player.setVisibility(View.GONE);
				btnRecord.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * this just for the last step of the whole process, do not call this in not submiting
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On failure no screen is opened. Either way the buttons and the processing flag are
			// restored below, so the user can try again.
			if (ViewHelper.checkResult(msg, NewActivity3.this) && msg.obj instanceof JSONObject) {
				JSONObject json = (JSONObject) msg.obj;
				int id = json.optInt("id");
				Intent intent = new Intent(NewActivity3.this, CreateSucceed.class);
				intent.putExtra("id", id);
				intent.putExtra("type", "mine");
				intent.putExtra("is_private", true);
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
