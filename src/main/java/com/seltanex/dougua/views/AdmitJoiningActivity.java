/*
 * Shows the joinings layout and asks Joining.admit for the inherited aid, with the reply going to
 * the inherited handler.
 */
package com.seltanex.dougua.views;

import android.os.Bundle;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Joining;

public class AdmitJoiningActivity extends JoiningBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_joinings);

		Joining.admit(aid, handler);
	}
	
}
