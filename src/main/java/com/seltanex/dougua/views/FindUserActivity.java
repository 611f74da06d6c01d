/*
 * Searches users by keyword and lists the matches; tapping a row opens UserDetailActivity with
 * that user's id and username. A search click, or Enter in the keyword box, clears the list, shows
 * the progress bar and calls User.search. The handler fills the adapter or shows a no-result
 * toast, then hides the progress bar and restores the button.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.UserListAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.User;

import java.util.ArrayList;
import java.util.List;

public class FindUserActivity extends ListActivity {
	private EditText txtKeyword;
	private Button btnSearch;
	private ProgressBar pgb;
	private UserListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.find_user);
		
		Global.initialize(this);
		
		ViewHelper.setBackButton(R.id.btnBack, this);
		
		txtKeyword = (EditText)findViewById(R.id.txtKeyword);
		txtKeyword.setOnKeyListener(keyListener);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(onBtnSearchClicked);
		pgb = (ProgressBar)findViewById(R.id.pgb);
		
		// The list starts empty; each successful search replaces its rows through
		// updateDatasource.
		adapter = new UserListAdapter(this, new ArrayList<User>(), R.layout.friend_list_item);
		setListAdapter(adapter);
	}
	
	private View.OnClickListener onBtnSearchClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String keyword = txtKeyword.getText().toString();
			// An empty keyword does nothing, so the button never enters the waiting state.
			if (!Util.isNullOrEmpty(keyword)) {
				ViewHelper.setButtonWaitingState(v);
				ViewHelper.hideSoftInput(FindUserActivity.this, txtKeyword);
				pgb.setVisibility(View.VISIBLE);
				// Old results are cleared before the request so they never sit beside a running
				// search.
				adapter.clear();
				User.search(keyword, handler);
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, FindUserActivity.this)) {
				List<User> users = User.safelyGetListFromObj(m.obj);
				// An empty result leaves the list cleared and only shows the toast.
				if (users.size() > 0)
					adapter.updateDatasource(users);
				else
					ViewHelper.showToast(FindUserActivity.this, R.string.prompt_no_result);
			}
			// Runs after success and failure alike, ending the waiting state.
			pgb.setVisibility(View.GONE);
			ViewHelper.setButtonNormalState(btnSearch);
			super.handleMessage(m);
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		User u = (User)adapter.getItem(position);
		// A null item is skipped and no detail screen opens.
		if (u != null) {
			Intent i = new Intent(this, UserDetailActivity.class);
			i.putExtra("id", u.getId());
			i.putExtra("username", u.getUsername());
			startActivity(i);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Focus returns to the keyword box each time the screen comes back.
		txtKeyword.requestFocus();
	}
	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// Enter goes through the button's click so both paths share the keyword check;
					// the key is consumed even when the button is disabled.
					if (btnSearch.isEnabled())
						btnSearch.performClick();
					result = true;
					break;
				}
			}
			// Key-up events and other keys return false so the text box handles them normally.
			return result;
		}
	};
}
