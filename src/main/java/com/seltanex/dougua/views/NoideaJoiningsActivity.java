/*
 * Shows the joinings layout in waiting mode and asks Joining.wait for the entries of aid, with the
 * inherited handler receiving the result.
 */
package com.seltanex.dougua.views;

import android.os.Bundle;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Joining;

public class NoideaJoiningsActivity extends JoiningBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_joinings);
		this.isWaiting = true;
		Joining.wait(aid, handler);
	}

}
