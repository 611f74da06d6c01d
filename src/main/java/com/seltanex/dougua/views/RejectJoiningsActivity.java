/*
 * Reuses JoiningBaseActivity's list with isRefused set, loading rejected joinings for aid through
 * Joining.reject.
 */
package com.seltanex.dougua.views;

import android.os.Bundle;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Joining;

public class RejectJoiningsActivity extends JoiningBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_joinings);
		
		isRefused = true;
		Joining.reject(aid, handler);
	}
}
