/*
 * Lists recommended users fetched by User.recommends whenever onRefresh fires. Through the static
 * instance, other code can call refresh() while the activity exists; onDestroy clears it. Fifty
 * milliseconds after creation, delayHandler starts the host's refresh button. handler loads the
 * results into the adapter and marks the button complete.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.UserListAdapter;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.models.User;

import java.util.ArrayList;
import java.util.List;

public class RecommendActivity extends ListActivity {
	private UserListAdapter adapter;
	private RefreshButton btnRefresh;
	/**
	 * Set in onCreate and cleared in onDestroy; refresh() does nothing while it is null.
	 */
	private static RecommendActivity instance;
	
	public static void refresh() {
		if(instance != null) {
			instance.onRefresh.onRefresh();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		instance = this;
		
		// The refresh button comes from the host activity and may be null, which delayHandler and
		// handler check.
		btnRefresh = CircleHostActivity.getRefreshButton();
		
		// Starts with an empty list so the list view has an adapter before the first result
		// arrives.
		adapter = new UserListAdapter(this, new ArrayList<User>(), R.layout.recommend_list_item);
		setListAdapter(adapter);
		
		//start refreshing shortly after the activity is opened
		delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		User user = (User)adapter.getItem(position);
		if(user != null) {
			Intent intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("id", user.getId());
			intent.putExtra("username", user.getUsername());
			intent.putExtra("back", getString(R.string.back_circles));
			startActivity(intent);
		}
	}
	
	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(btnRefresh != null) {
				btnRefresh.startRefresh();
			}
			super.handleMessage(msg);
		}
	};
	
	public OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			User.recommends(handler);
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A passing result replaces the adapter's data.
			if(ViewHelper.checkResult(msg, RecommendActivity.this)) {
				List<User> list = User.safelyGetListFromObj(msg.obj);
				adapter.updateDatasource(list);
			}
			
			// Completes the refresh even when the result check fails, so the button does not stay
			// in its refreshing state.
			if(btnRefresh != null) {
				btnRefresh.onRefreshComplete();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation to exit instead of simply closing the activity.
		ViewHelper.confirmExit(this, this);
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
