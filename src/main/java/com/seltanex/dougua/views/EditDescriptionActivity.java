/*
 * Edits an event's text description and its attached voice note, then saves both through
 * Activity.update. The launching intent supplies the event id, the current description, and the
 * audio file name and duration; the recorder and player are set up with these. When the root
 * layout gets shorter, the player and record button are hidden, and they return when it grows. On
 * OK the description length is checked, the recorder is released and the update is sent. On
 * success the new values are returned as the result and the screen closes.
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
import android.widget.FrameLayout;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.AudioRecorder;
import com.seltanex.dougua.controls.LinearLayoutPlus;
import com.seltanex.dougua.controls.OnSizeChangedListener;
import com.mobclick.android.MobclickAgent;

public class EditDescriptionActivity extends Activity {

    private Button btnOk;
    private EditText txtDescription;
    private FrameLayout btnRecord;
    private AudioRecorder recorder;
    private AudioPlayer player;
    private String filename;
    private int aid;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_description);

        Global.initialize(this);
        initialize();
    }

    private void initialize() {

        Intent intent = this.getIntent();
        aid = intent.getIntExtra("id", 0);

        ((LinearLayoutPlus) this.findViewById(R.id.layoutRoot)).setOnSizeChangedListener(onSizeChanged);
        ViewHelper.setBackButton(R.id.btnBack, this);

        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(onBtnOkClicked);

        txtDescription = (EditText) findViewById(R.id.txtDescription);
        txtDescription.setText(intent.getStringExtra("description"));
        int length = txtDescription.getText().length();
        txtDescription.requestFocus();
        // Puts the cursor after the existing text.
        txtDescription.setSelection(length);

        btnRecord = (FrameLayout) this.findViewById(R.id.record_bg);

        filename = intent.getStringExtra("filename");

        recorder = new AudioRecorder(this, this, R.id.btnRecord, R.id.tvRecordDuration);
        player = (AudioPlayer) this.findViewById(R.id.player);
        // Finished recordings go straight to the player, and the existing file and duration are
        // loaded into the recorder.
        recorder.setDefaultRecordCompletedListener(player);
        recorder.setAudio(filename, intent.getLongExtra("duration", 0));

    }

    private OnSizeChangedListener onSizeChanged = new OnSizeChangedListener() {
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The first layout, with old height 0, is ignored. A taller layout shows the controls
            // after 100 ms and a shorter one hides them after 50 ms; for example, a height change
            // from 800 to 500 sends message 1.
            if (oldh != 0) {
                if (h > oldh) {
                    delayHandler.sendMessageDelayed(delayHandler.obtainMessage(0), 100);
                } else {
                    delayHandler.sendMessageDelayed(delayHandler.obtainMessage(1), 50);
                }

            }
        }
    };

    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A what value of 0 shows the player and record button; any other value hides both.
            if (msg.what == 0) {
                player.show();
                btnRecord.setVisibility(View.VISIBLE);
            } else {
                player.setVisibility(View.GONE);
                btnRecord.setVisibility(View.GONE);
            }

        }
    };

    private View.OnClickListener onBtnOkClicked = new View.OnClickListener() {

        public void onClick(View v) {

            String description = txtDescription.getText().toString();
            // Over-long text only shows a prompt: nothing is sent and the button stays usable.
            if (description.length() > com.seltanex.dougua.models.Activity.MAX_DESC_LENGTH) {

                ViewHelper.showToast(EditDescriptionActivity.this, R.string.prompt_note_too_long);

            } else {

                // The recorder is released before its file name and duration are read.
                recorder.release();
                String newFilename = recorder.getFilename();
                long newDuration = recorder.getDuration();
                // Audio is sent when the recorder's file name differs from the original, compared
                // without case, or is null. An unchanged name sends null and 0 so only the
                // description changes; for example, "X" against "x" counts as unchanged.
                if (newFilename == null || !newFilename.equalsIgnoreCase(filename)) {

                    com.seltanex.dougua.models.Activity.update(
                        aid,
                        description,
                        newFilename,
                        newDuration,
                        updateHandler
                    );

                } else {

                    com.seltanex.dougua.models.Activity.update(
                        aid,
                        description,
                        null,
                        0,
                        updateHandler
                    );

                }

                // The button stays in its waiting state until updateHandler restores it.
                ViewHelper.setButtonWaitingState(v);

            }

        }
    };

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // On success the caller gets the edited text and the recorder's current file name and
            // duration, even when the audio was not resent. The OK button is restored whether or
            // not the update succeeded.
            if (ViewHelper.checkResult(msg, EditDescriptionActivity.this)) {

                Intent intent = new Intent();
                intent.putExtra("description", txtDescription.getText().toString());
                intent.putExtra("filename", recorder.getFilename());
                intent.putExtra("duration", recorder.getDuration());
                setResult(Activity.RESULT_OK, intent);

                finish();
            }

            ViewHelper.setButtonNormalState(btnOk);
            super.handleMessage(msg);

        }
    };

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

}
