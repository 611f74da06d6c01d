/*
 * Shows the sign-up confirmation and sends both its button and the back key through the same
 * goHome step, while reporting pause and resume to MobclickAgent.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.seltanex.dougua.R;
import com.mobclick.android.MobclickAgent;

/**
 * Shown after sign-up. Its button, like Back, leads into the app through LoginActivity.
 */
public class RegistrationSucceed extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_succeed);

		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does not return to the screen below; it goes home like the button.
		goHome();
	}

	private void goHome() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("action", "login");
		// CLEAR_TOP finishes any screens above an existing LoginActivity in the task, so that
		// instance receives this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing removes this screen, so going back from LoginActivity does not return to it.
		finish();
	}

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
