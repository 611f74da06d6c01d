/*
 * Base screen for the steps of a multi-step form that fills one shared model object.
 * basicInitialize sets the layout, wires the cancel, next and optional previous buttons, takes the
 * model from Global (creating it on first use) and then calls the subclass's initialize. Next runs
 * the subclass's onNext. Back and previous both call saveInput before finishing, so values typed
 * on a step survive going backwards. Subclasses override saveInput to copy their fields into the
 * model.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.mobclick.android.MobclickAgent;

public abstract class NewActivityBase extends Activity {

	protected Button btnCancel, btnPrev, btnNext;
	/**
	 * Same object as Global.activity, so every step reads and writes one shared model.
	 */
	protected com.seltanex.dougua.models.Activity activity;

	@Override
	public void onBackPressed() {
		// Saves before finishing so leaving this step backwards keeps what was typed in the shared
		// model.
		saveInput();
		this.finish();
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

	abstract protected void initialize();

	abstract protected void onNext();

	/**
	 * Subclasses call this from onCreate. The layout must contain btnCancel and btnNext; btnPrev
	 * may be absent.
	 */
	protected void basicInitialize(int layout) {
		this.setContentView(layout);
		Global.initialize(this);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		ViewHelper.setBackButton(btnCancel, this, NewActivity.class);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onBtnClicked);

		btnPrev = (Button) findViewById(R.id.btnPrev);
		if(btnPrev != null) {
			btnPrev.setOnClickListener(onBtnClicked);
		}

		// Creates the shared model only when no earlier step has, so the first step always finds
		// one.
		if(Global.activity == null) {
			Global.activity = new com.seltanex.dougua.models.Activity();
		}
		activity = Global.activity;
		// Runs after activity is assigned, so subclass initialize can read stored values from the
		// model.
		initialize();

		// tvLastStep is optional in the layout and is hidden for invite-only models.
		if (activity.isInviteOnly()) {
			TextView tvLastStep = (TextView) findViewById(R.id.tvLastStep);
			if (tvLastStep != null)
				tvLastStep.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener onBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnPrev) {
				saveInput();
				finish();
			} else if (id == R.id.btnNext) {
				onNext();
			}
		}
	};

	protected void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * No-op by default; steps with input fields override it to write them into activity.
	 */
	protected void saveInput() {
	};

}
