/*
 * Asks whether to share the current location in reply to a notification, then hands the intent's
 * "id" and "user_id" to LocationService and closes itself once a reply or a timeout reaches the
 * handler. The dialog is shown only when "user_id" is non-zero. Otherwise the activity finishes at
 * once.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.LocationService;
import com.seltanex.dougua.models.Notification;

public class ResponsePositionActivity extends Activity {
	private int aid;
	private int uid;
	private DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ViewHelper.showToast(ResponsePositionActivity.this, R.string.prompt_requiring_location);
			LocationService locSvc = LocationService.getInstance(ResponsePositionActivity.this);
			locSvc.startLocationUpdates();
			locSvc.updateLoationNow(aid, uid, handler);
			// Message 999 is the timeout. If updateLoationNow has not answered the handler within
			// 6000 ms, this message arrives first and, being non-zero, shows the failure prompt.
			handler.sendMessageDelayed(handler.obtainMessage(999), 6000); //6秒超时
		}
	};
	private DialogInterface.OnClickListener onCancelClicked = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	private Handler handler = new Handler() {
		// Set to false by the first message, so whichever of the location reply or the timeout
		// comes second is ignored, and the service is stopped and the activity finished just once.
		private boolean meAlive = true;
		@Override
		public void handleMessage(Message msg) {
			if (meAlive) {
				// A value of 0 means the location was provided. Any other value, including the 999
				// timeout, is reported as failure.
				if (msg.what == 0)
					ViewHelper.showToast(ResponsePositionActivity.this, R.string.prompt_location_provided);
				else
					ViewHelper.showToast(ResponsePositionActivity.this, R.string.prompt_unable_to_require_location);
				meAlive = false;
				LocationService.stopService();
				finish();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.initialize(this);
		Notification.read(getIntent());
		aid = getIntent().getIntExtra("id", 0);
		uid = getIntent().getIntExtra("user_id", 0);
		String content = getIntent().getStringExtra("content");
		if (uid != 0) {
			AlertDialog dlg = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dlg_info)
				.setMessage(content.replaceAll("\\<.*?\\>", "") + getString(R.string.dlg_provide_location))
				.setPositiveButton(R.string.btn_yes, onPositiveClicked)
				.setNegativeButton(R.string.btn_no, onCancelClicked)
				.create();
			dlg.show();
		} else
			finish();
	}
}
