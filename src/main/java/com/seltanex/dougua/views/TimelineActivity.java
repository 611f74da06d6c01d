/*
 * Activity discussion screen built on MessageActivityBase, keyed by the activity id from the "id"
 * extra. Entries are loaded from the local cache and from Timeline.list, starting at the timestamp
 * ts. Each batch is appended to the adapter and cached again. Users to mention are collected in
 * atUsersListAdapter, filled either by tapping a name in the list or by picking several in
 * AtJoiningsActivity. The selection is cleared after a message is sent.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.AtUsersListAdapter;
import com.seltanex.dougua.adapters.TimelineListAdapter;
import com.seltanex.dougua.models.Timeline;
import com.seltanex.dougua.models.TimelineCollection;

import java.util.ArrayList;
import java.util.List;

import org.androidpn.client.NotificationService;

/**
 * 活动讨论界面
 */
public class TimelineActivity extends MessageActivityBase<Timeline> {
	private int aid;
	
	private AtUsersListAdapter atUsersListAdapter;
	private TimelineListAdapter.OnAtClickedListener onAtClicked = new TimelineListAdapter.OnAtClickedListener() {
		@Override
		public void onClicked(int id, String username) {
			// Clearing first means tapping a name replaces any earlier selection with that single
			// user.
			atUsersListAdapter.clear();
			atUsersListAdapter.addItem(id, username);
			
			txtContent.requestFocus();
		}
	};
	private View.OnClickListener onBtnSelectUsersClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TimelineActivity.this, AtJoiningsActivity.class);
			intent.putExtra("id", aid);
			// Request code 0 is not checked on return, so any OK result is read as picked users.
			startActivityForResult(intent, 0);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		basicInitialize(R.layout.activity_timeline);
	}
	
	@Override
	protected void initialize() {
		ImageView btnSelectUsers = (ImageView)findViewById(R.id.btnSelectUsers);
		btnSelectUsers.setOnClickListener(onBtnSelectUsersClicked);
		GridView gridAtList = (GridView)findViewById(R.id.gridAtList);
		atUsersListAdapter = new AtUsersListAdapter(this);
		gridAtList.setAdapter(atUsersListAdapter);
		gridAtList.setOnItemClickListener(atUsersListAdapter.onItemClicked);
		
		aid = getIntent().getIntExtra("id", 0);
		
		// The adapter starts empty. loadCache and gotData fill it only by appending.
		adapter = new TimelineListAdapter(this, new ArrayList<Timeline>(), aid);
		((TimelineListAdapter)adapter).setOnAtClickedListener(onAtClicked);
		setListAdapter(adapter);
	}
	
	@Override
	protected void loadCache() {
		TimelineCollection tc = Timeline.listFromCache(this, aid);
		if (tc != null) {
			// The cached ts becomes the starting point passed to the next Timeline.list call.
			ts = tc.ts;
			adapter.append(tc.timelines);
		}
	}
	
	@Override
	protected void list(boolean mine) {
		Timeline.list(aid, ts, mine, handler); 
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void gotData(Object obj) {
		// Send and record stay disabled until the first data arrives, and are enabled only that
		// first time.
		if (firstLoad) {
			firstLoad = false;
			btnSend.setEnabled(true);
			btnRecord.setEnabled(true);
		}
		
		List<Timeline> dataSet = Timeline.safelyGetListFromObj(obj);
		if (dataSet.size() > 0) {
			adapter.append(dataSet);
			// Scrolls to the newest entry at the end of the list.
			setSelection(adapter.getCount() - 1);
		}
		
		// The batch is cached with the current ts even when it is empty.
		Timeline.cacheList(TimelineActivity.this, aid, ts, dataSet);
	}

	@Override
	protected String getAtUsernames() {
		return atUsersListAdapter.getUsernames();
	}

	@Override
	protected String getAtIdsString() {
		return atUsersListAdapter.getIdsString();
	}

	@Override
	protected void messageSent() {
		atUsersListAdapter.clear();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The two arrays arrive side by side, with each id and its username at the same index.
			int[] ids = data.getIntArrayExtra("ids");
			String[] usernames = data.getStringArrayExtra("usernames");
			atUsersListAdapter.addItems(ids, usernames);
			txtContent.requestFocus();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHost.setMsgCount(0);
		NotificationService.setNotificationFilter(String.format("dougua://activities/%d/timeline", aid));
	}
	
	@Override
	public void onBackPressed() {
		// When totallyReload is set, MainActivity is brought back with FLAG_ACTIVITY_CLEAR_TOP
		// before this screen finishes. Otherwise back just finishes this screen.
		if (totallyReload) {
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
		finish();
	}
}
