// Stand-in for the Umeng feedback SDK, written from the app's calls; not the real SDK.
package com.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The SDK's feedback screen. No feedback service can be had here, so it only says so.
 */
public class SendFeedback extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Feedback can't be sent: there is no feedback service here.");
		setContentView(text);
	}
}
