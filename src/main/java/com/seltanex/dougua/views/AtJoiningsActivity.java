/*
 * Lets the user pick people from the list Timeline.atList returns for the intent's activity id,
 * then hands the choice back to the caller. Tapping a row flips that user's selected flag and
 * moves a running count shown on the Done button. Done packs the selected users into parallel id
 * and username arrays sized by that count and finishes with RESULT_OK.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.RecentInviteAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.models.Timeline;
import com.seltanex.dougua.models.User;

import java.util.ArrayList;
import java.util.List;

public class AtJoiningsActivity extends ListActivity {

	private List<User> users = new ArrayList<User>();
	private RecentInviteAdapter adapter;
	private Button btnDone;
	private int count = 0;
	
	private Handler handler = new Handler() {

  		@SuppressWarnings("unchecked")
		@Override
  		public void handleMessage(Message msg) {
  			
			// On an accepted result the list and adapter are replaced; the progress bar is stopped
			// whatever the outcome.
			if (ViewHelper.checkResult(msg, AtJoiningsActivity.this)) {
				users = User.safelyGetListFromObj(msg.obj);
				
				adapter = new RecentInviteAdapter(AtJoiningsActivity.this, users);
				setListAdapter(adapter);
			}
			
			((ProgressBar)findViewById(R.id.pgb)).stop();
  			
			super.handleMessage(msg);
  		}
  		
  	};
  	
	private View.OnClickListener onBtnOkClicked = new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {					
  
			  // The arrays are sized by the running count and filled in list order; the index
			  // bound keeps writes inside them. With five users where the second and fourth are
			  // selected, ids holds those two ids at positions 0 and 1.
			  int[] ids = new int[count];
			  String[] usernames = new String[count];
			  int index = 0;
			  
			  for (User user : users) {
				  if (user.selected && index < count) {
					  ids[index] = user.getId(); 
					  usernames[index++] = user.getUsername();
				  }
			  }
			  
			  Intent intent = new Intent(AtJoiningsActivity.this, TimelineActivity.class);
			  intent.putExtra("ids", ids);
			  intent.putExtra("usernames", usernames);
			  
              setResult(RESULT_OK, intent);
			  
			  finish();
		  }
	  };

  	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_joinings);
		Global.initialize(this);
		
		int aid = getIntent().getIntExtra("id", 0);
		
		ViewHelper.setBackButton(R.id.btnBack, this);
		
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(onBtnOkClicked);
		
		Timeline.atList(aid, handler);
	}
  	
  	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
  		
		super.onListItemClick(l, v, position, id);
		
		User user = (User)adapter.getItem(position);
		
		if (user != null) {
			user.selected = !user.selected;
			adapter.setChecked(v, user.selected);
			
			// Each tap changes count by exactly one, in step with the flag, so it tracks how many
			// users are selected.
			count += user.selected ? 1 : -1;
			btnDone.setText(getString(R.string.format_done_with_count, count));
		}
	}
  	
}
