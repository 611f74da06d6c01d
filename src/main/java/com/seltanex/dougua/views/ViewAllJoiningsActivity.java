/*
 * Lists all joinings: sets the layout and back button, then calls Joining.admit with the inherited
 * aid, and the inherited handler receives the result.
 */
package com.seltanex.dougua.views;

import android.os.Bundle;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Joining;

public class ViewAllJoiningsActivity extends JoiningBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_all_joinings);

		Global.initialize(this);

		ViewHelper.setBackButton(R.id.btnBack, this);

		Joining.admit(aid, handler);
	}
}
