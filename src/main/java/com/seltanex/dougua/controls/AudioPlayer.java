/*
 * Plays a recorded clip named by a source string, using a play/stop button, a spinner, the elapsed
 * time and the duration. Pressing play creates a MediaPlayer, then a background thread caches the
 * source through IOHelper, sets it as the data source and prepares it. The thread reports back
 * through handler, which starts playback on the UI thread. While playing, ticker refreshes the
 * elapsed time and blinks the mic icon every 500 ms. Completion, a stop press and failures each
 * end in release(), which frees the player and resets the UI.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.views.ViewHelper;

import java.io.IOException;

/**
 * 녹음된 음성을 재생한다.
 */
public class AudioPlayer extends LinearLayout {
	
	private static final int MODE_STOP_PLAYING = 0;
	private static final int MODE_LOADING = 1;
	private static final int MODE_NOW_PLAYING = 2;

	private Button btnPlay;
	private ProgressBar pgb;
	private MediaPlayer player;
	private TextView tvCurrent;
	private TextView tvDuration;
	private ImageView imgMic;
	private String source;
	/**
	 * In ms; first set by setSource, then replaced with the player's own value once it is
	 * prepared.
	 */
	private long duration;
	private Context context;

	/**
	 * Runs on the thread that created this view. A "what" of 0 means the player is prepared, and is
	 * dropped when release() has cleared the player meanwhile. Any other value (1 when caching
	 * failed, 2 on an IOException) shows the failure toast, resets the UI and releases the player.
	 */
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (player == null)
					break;
				duration = player.getDuration();
				tvDuration.setText(Util.prettifyTs(player.getDuration()));
				changeUI(MODE_NOW_PLAYING);
				// Removing before posting keeps a single ticker loop running.
				ticker.removeCallbacks(updateCurrentPostion);
				ticker.postDelayed(updateCurrentPostion, 500);
				player.start();
				break;
			default:
				ViewHelper.showToast(context, R.string.prompt_play_audio_failed);
				changeUI(MODE_STOP_PLAYING);
				release();
			}
		}
	};
	
	private Handler ticker = new Handler();
	private Runnable updateCurrentPostion = new Runnable() {
		public void run() {
			int pos;
			// Once release() has nulled the player, the runnable returns without reposting, so the
			// loop ends.
			if (tvCurrent != null && player != null && ticker != null) {
				pos = player.getCurrentPosition();
				if (imgMic != null) {
					// The icon flips every 500 ms of playback: pos 0–499 gives dark, 500–999
					// light, 1000–1499 dark again.
					if ((pos / 500) % 2 == 0) {
						imgMic.setImageResource(R.drawable.ic_mic_dark);
					} else {
						imgMic.setImageResource(R.drawable.ic_mic_light);
					}
				}
				tvCurrent.setText(Util.prettifyTs(pos));
				ticker.postDelayed(this, 500);
			}
		}
	};

	private OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopPlaying();
		}
	};

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		int layout = R.layout.audio_player;
		
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayer);
			// Index 0 of the AudioPlayer styleable can supply another layout, which must still
			// hold every id looked up below.
			layout = ta.getResourceId(0, R.layout.audio_player);
			ta.recycle();
		}

		LayoutInflater.from(context).inflate(layout, this, true);
		// Stays hidden until setSource or show finds a non-empty source.
		setVisibility(View.GONE);
		imgMic = (ImageView) findViewById(R.id.imgMic);
		tvCurrent = (TextView) findViewById(R.id.tvCurrent);
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		pgb = (ProgressBar) findViewById(R.id.pgbP);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the clip plays, a press stops it; otherwise a press starts a fresh load.
				if (player != null && player.isPlaying()) {
					stopPlaying();
				} else {
					startPlaying();
				}
			}
		});
	}

	public void setSource(String source, long duration) {
		if (!Util.isNullOrEmpty(source)) {
			this.source = source;
			this.duration = duration;
			setVisibility(View.VISIBLE);
			tvDuration.setText(Util.prettifyTs(duration));
		} else {
			this.source = null;
			this.duration = 0;
			setVisibility(View.GONE);
		}
	}
	
	public void show() {
		if (!Util.isNullOrEmpty(source)) {
			setVisibility(View.VISIBLE);
		}
	}

	public String getSource() {
		return source;
	}

	public long getDuration() {
		return duration;
	}

	public void release() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			changeUI(MODE_STOP_PLAYING);
			ticker.removeCallbacks(updateCurrentPostion);
			player.release();
			player = null;
		}
	}

	private void startPlaying() {
		player = new MediaPlayer();
		// Each start builds a new player, and completionListener sends the end of playback into
		// release().
		player.setOnCompletionListener(completionListener);

		new Thread() {
			@Override
			public void run() {
				try {
					String cachedFilepath = IOHelper.cacheInternetContent(source, true);
					if (cachedFilepath != null) {
						// player is read again here because release() on the UI thread may have
						// cleared it while caching ran.
						if (player != null) {
							player.setDataSource(cachedFilepath);
							player.prepare();
							handler.sendMessage(handler.obtainMessage(0));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(1));
					}
				} catch (IOException e) {
					handler.sendMessage(handler.obtainMessage(2));
				}
			}
		}.start();

		// The loading state makes the button invisible, so it takes no presses until the handler
		// resets the UI.
		changeUI(MODE_LOADING);
	}

	private void stopPlaying() {
		release();
	}

	private void changeUI(int mode) {
		switch (mode) {
		case MODE_STOP_PLAYING:
			btnPlay.setBackgroundResource(R.drawable.btn_play);
			tvCurrent.setText(Util.prettifyTs(0));
			btnPlay.setVisibility(View.VISIBLE);
			pgb.setVisibility(View.GONE);
			break;
		case MODE_LOADING:
			btnPlay.setBackgroundResource(R.drawable.btn_play);
			btnPlay.setVisibility(View.INVISIBLE);
			pgb.setVisibility(View.VISIBLE);
			break;
		case MODE_NOW_PLAYING:
			btnPlay.setBackgroundResource(R.drawable.btn_stop);
			btnPlay.setVisibility(View.VISIBLE);
			pgb.setVisibility(View.GONE);
			break;
		}
	}
}
