/*
 * Records a voice clip while a button is held, writing 3GP/AMR to a cache path named after the
 * current time in ms. Pressing starts the MediaRecorder and a ticker that shows the elapsed time
 * every 500 ms. Releasing or cancelling stops it, measures the length and passes the file and
 * duration to the listener. A clip of 500 ms or less, or one whose stop failed, is reported as a
 * null file with duration 0. The default listener forwards the result to an attached AudioPlayer
 * for replay.
 */
package com.seltanex.dougua.controls;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.views.ViewHelper;

import java.io.IOException;
import java.util.Date;

/**
 * 음성메세지를 녹음한다.
 */
public class AudioRecorder {

	//class debug tag
	private static final String LOGTAG = LogHelper.makeLogTag(AudioRecorder.class);
	
	//context
	private Context context;
	
	//녹음된 음성을 재생시키기 위한 플레이어
	private AudioPlayer player;
	
	//녹음된 화일길이
	private long duration;
	
	//녹음 시작 시각(ms)
	private long startTs;
	
	//녹음화일이름
	private String filename = null;
	
	//Message Recorder
	private MediaRecorder recorder = null;
	
	//recording상태
	private boolean recording = false;
	
	//rec키
	private Button btnRecord;
	
	//녹음된 음성의 시간을 보여주는 WEDGET
	private TextView tvDuration;
	
	//Recorder deelegate
	private OnRecordCompletedListener listener;
	/**
	 * Installed by setDefaultRecordCompletedListener; it hands the clip to setAudio, which loads
	 * it into the attached player.
	 */
	private OnRecordCompletedListener defaultListener = new OnRecordCompletedListener() {

		@Override
		public void onCompleted(String file, long duration) {
			setAudio(file, duration);
		}
	};
	
	//rec키를 누르면 녹음을 시작하고 떼면 녹음을 끝낸다.
	private OnTouchListener onBtnRecordTouched = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // Press down
				// The file name is the current time in ms plus ".3gp". A null path starts no
				// recording, so recorder stays null.
				filename = IOHelper.getCacheFilePath(String.format("%d.3gp", new Date().getTime()), false, true);
				if (filename != null) {
					startRecording();
				} else {
					//there are no sd card available
					ViewHelper.showToast(context, R.string.prompt_no_sd_card);
				}
				break;
			case MotionEvent.ACTION_CANCEL: // Press taken away, as by a scrolling parent
			case MotionEvent.ACTION_UP: // Press up
				// recorder is null when no path was found on press, so the matching up event is
				// ignored.
				if (recorder != null) {
					stopRecording();
					// With a 500 ms cut-off, a 480 ms hold shows the toast and is reported as
					// (null, 0). The listener is still called.
					if (filename == null || duration <= 500) {
						filename = null;
						duration = 0;
						ViewHelper.showToast(context, R.string.prompt_message_too_short);
					} 
					if (listener != null) {
						listener.onCompleted(filename, duration);
					}
				}
			}
			// Returning false leaves the event unconsumed, so the button's own press handling
			// still runs.
			return false;
		}
	};

	private Handler ticker = new Handler();
	private Runnable updateCurrentPostion = new Runnable() {
		public void run() {
			duration = SystemClock.uptimeMillis() - startTs; 
			tvDuration.setText(Util.prettifyTs(duration) + "s");
			// Reposting only while recording lets the loop end by itself after stopRecording.
			if (recording) {
				ticker.postDelayed(this, 500);
			}
		}
	};

	public AudioRecorder(Context context, Activity container, int btnRecId, int tvDurationId) {
		this.context = context;
		this.btnRecord = (Button) container.findViewById(btnRecId);
		this.btnRecord.setOnTouchListener(onBtnRecordTouched);
		this.tvDuration = (TextView) container.findViewById(tvDurationId);
	}

	public void setAudio(String filename, long duration) {
		if (player != null) {
			this.filename = filename;
			this.duration = duration;
			player.setSource(filename, duration);
		}
	}

	public void setRecordCompletedListener(OnRecordCompletedListener listener) {
		this.listener = listener;
	}
	
	public void setDefaultRecordCompletedListener(AudioPlayer player) {
		this.player = player;
		this.listener = defaultListener;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public long getDuration() {
		return duration;
	}

	public boolean isRecording() {
		return recording;
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}		
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		this.ticker.removeCallbacks(updateCurrentPostion);
	}
	
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(filename);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			recorder.prepare();
		} catch (IOException e) {
			LogHelper.e(LOGTAG, "prepare() failed");
			return;
		}
		recorder.start();
		
		recording = true;
		
		// startTs is taken after start(), so the measured length leaves out recorder setup.
		startTs = SystemClock.uptimeMillis(); 
		ticker.removeCallbacks(updateCurrentPostion);
		// A zero delay shows the counter at once; the runnable then repeats every 500 ms.
		ticker.postDelayed(updateCurrentPostion, 0);
		tvDuration.setVisibility(View.VISIBLE);
	}

	private void stopRecording() {
		try{
			recorder.stop();
		}catch (Exception e) {
			filename = null;
		}
		recorder.release();
		recorder = null;
		recording = false;
		
		// The final length is computed here rather than read from the last tick, which can lag by
		// up to 500 ms.
		duration = SystemClock.uptimeMillis() - startTs;
		ticker.removeCallbacks(updateCurrentPostion);
		tvDuration.setVisibility(View.GONE);
	}

	public interface OnRecordCompletedListener {

		public void onCompleted(String file, long duration);
	}
}
