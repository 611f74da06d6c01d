package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.MessageBaseAdapter;
import com.seltanex.dougua.controls.AudioRecorder;
import com.seltanex.dougua.controls.AudioRecorder.OnRecordCompletedListener;
import com.seltanex.dougua.controls.LinearLayoutPlus;
import com.seltanex.dougua.controls.OnSizeChangedListener;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.MessageBase;
import com.mobclick.android.MobclickAgent;

import org.androidpn.client.NotificationService;

/**
 * Subclasses supply initialize, loadCache, list and gotData. list is expected to post its result
 * to handler, which drives the polling loop.
 */
public abstract class MessageActivityBase<T extends MessageBase> extends ListActivity {
	protected MessageBaseAdapter<T> adapter;
	protected long ts = 0;
	protected boolean pull = true;
	protected boolean isPulling = false;
	protected boolean firstLoad = true;
	protected boolean totallyReload = false;
	
	/**
	 * control
	 */
	protected ImageView btnSend;
	protected EditText txtContent;
	protected ImageView btnChange;
	protected FrameLayout btnRecord;
	
	/**
	 * Order matters. Controls exist before the subclass initializes, and cached rows show before
	 * the network list arrives.
	 */
	protected void basicInitialize(int layout) {
		setContentView(layout);
		Global.initialize(this);
		totallyReload = getIntent().getBooleanExtra("totally_reload", false);
		
		initInputLayout();
		initialize();
		loadCache();
        getList(true);
	}
	private void initInputLayout() {
		LinearLayoutPlus layout = (LinearLayoutPlus)findViewById(R.id.layoutRoot);
		layout.setOnSizeChangedListener(new OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// oldh == 0 is the first layout pass and is skipped. After a resize, such as the
				// soft keyboard appearing, scrolling is delayed 50 ms so it runs on the new
				// height.
				if(oldh != 0)
					delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
			}
		});
		
        ListView lv = getListView();
        lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					hideSoftInput();
				return false;
			}
		});
        
		
		btnChange = (ImageView)findViewById(R.id.btnChange);
        // Tag true means text-input mode and false means voice-record mode; onBtnChangeClicked
        // flips it.
        btnChange.setTag(true);
        btnChange.setOnClickListener(onBtnChangeClicked);
        txtContent = (EditText)findViewById(R.id.txtContent);
		// The preference is read only here, so changing it takes effect when the activity is next
		// created.
		if(Global.prefEnterToSend)
			txtContent.setOnKeyListener(keyListener);
        btnRecord = (FrameLayout)findViewById(R.id.record_bg);
        btnRecord.setEnabled(false);
        AudioRecorder recorder = new AudioRecorder(this, this, R.id.btnRecord, R.id.tvRecordDuration);
        recorder.setRecordCompletedListener(onRecordCompleted);
		btnSend = (ImageView)findViewById(R.id.btnSend);
        btnSend.setEnabled(false);
        btnSend.setOnClickListener(onBtnSendClicked);
	}
	
	protected abstract void initialize();
	protected abstract void loadCache();
	protected abstract void list(boolean loadHistory);
	/**
	 * isPulling is cleared by every result in handler, so while a request is in flight onResume
	 * does not start another.
	 */
	protected void getList(boolean loadHistory) {
		isPulling = true;
		list(loadHistory);
	}
	protected String getAtUsernames() {
		return null;
	}
	protected String getAtIdsString() {
		return null;
	}
	protected void messageSent() {
	}
	
	protected abstract void gotData(Object data);
	
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(firstLoad) {
				View pgb = findViewById(R.id.pgb);
				if(pgb instanceof com.seltanex.dougua.controls.ProgressBar)
					((com.seltanex.dougua.controls.ProgressBar)pgb).stop();
				else
					((android.widget.ProgressBar)pgb).setVisibility(View.GONE);
			}
			if(ViewHelper.checkResult(msg, MessageActivityBase.this)) {
				// arg1 is an int, so ts only ever holds int-range values.
				ts = msg.arg1;
				gotData(msg.obj);
			}
			isPulling = false;
			// Each result, failed or not, schedules the next pull 4000 ms later. onPause sets pull
			// false and drops a pull already scheduled, and pullHandler checks pull again before
			// fetching.
			if(pull)
				pullHandler.sendEmptyMessageDelayed(1, 4000);
			super.handleMessage(msg);
		}
	};
	protected Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(adapter != null)
				setSelection(adapter.getCount() - 1);
		}
	};
	private Handler pullHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(pull)
				getList(false);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		pull = true;
		// Skips starting a second request while one is still in flight.
		if(!isPulling)
			getList(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		pull = false;
		pullHandler.removeMessages(1);
		NotificationService.setNotificationFilter(null);
	}
	
	
	private void hideSoftInput() {
		ViewHelper.hideSoftInput(this, txtContent);
	}
	
	/**
	 * listeners
	 */
	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter is consumed even when sending is disabled, so it never inserts a newline.
			if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				if(btnSend.isEnabled())
					btnSend.performClick();
				return true;
			}
			return false;
		}
	};
	private OnRecordCompletedListener onRecordCompleted = new OnRecordCompletedListener() {
		@Override
		public void onCompleted(String filename, long duration) {
			// An empty or null filename means nothing was recorded, and nothing is sent.
			if(!Util.isNullOrEmpty(filename)) {
				adapter.send(filename, duration, getAtIdsString(), getAtUsernames());
				setSelection(adapter.getCount() - 1);
				
				messageSent();
			}
		}
	};
	private OnClickListener onBtnChangeClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(btnChange.getTag().equals(true)) {
				btnChange.setTag(false);
	        	btnChange.setImageResource(R.drawable.change_to_text);
	        	txtContent.setVisibility(View.GONE);
	        	btnSend.setVisibility(View.GONE);
	        	btnRecord.setVisibility(View.VISIBLE);
	        	ViewHelper.hideSoftInput(MessageActivityBase.this, txtContent);
	        } else {
	        	btnChange.setTag(true);
				btnChange.setImageResource(R.drawable.change_to_record);
	        	txtContent.setVisibility(View.VISIBLE);
	        	btnSend.setVisibility(View.VISIBLE);
	        	btnRecord.setVisibility(View.GONE);
	        	txtContent.setText("");
	        	txtContent.requestFocus();
	        }
		}
	};
	private OnClickListener onBtnSendClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = txtContent.getText().toString();
			// The content length limit is 255 characters.
			if(Util.isNullOrEmpty(content))
				ViewHelper.showToast(MessageActivityBase.this, R.string.prompt_message_empty);
			else if(content.length() > MessageBase.MAX_CONTENT_LENGTH)
				ViewHelper.showToast(MessageActivityBase.this, R.string.prompt_message_too_long);
			else {
				adapter.send(content, getAtIdsString(), getAtUsernames());
				txtContent.setText("");
				messageSent();
				// The scroll to the last row is delayed so it runs after the adapter has taken the
				// new row.
				delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
			}
		}
	};
}
