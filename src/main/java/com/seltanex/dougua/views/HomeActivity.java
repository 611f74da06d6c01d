/*
 * Home list of activities with a refresh button and a load-more footer. It shows the cached list
 * at once and starts a refresh 50 ms later. The loading flag keeps requests from overlapping,
 * cursor holds the paging position returned in arg1, and canLoadMore turns on after a refresh
 * reply and off when a page reports no further rows. A refresh replaces the list and the cache;
 * load-more appends to both.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.ActivityListAdapter;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.models.Activity;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class HomeActivity extends ListActivity {
	private RefreshButton btnRefresh;
	private TextView tvTip;
	private ActivityListAdapter adapter;
	private TextView tvLoadMore;
	private ProgressBar pgb;
	
	/**
	 * Lets the first onResume skip the cache reload that onCreate has just done.
	 */
	private boolean initialized = false;
	private boolean loading = false;
	/**
	 * False until a refresh reply arrives, so footer taps before that do nothing.
	 */
	private boolean canLoadMore = false;
	private int cursor = 0;
	/** 首页出现时用Handler延迟一会再开始刷新列表 */
	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			btnRefresh.startRefresh();
			super.handleMessage(m);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);
		
		Button btnNewActivity = (Button)findViewById(R.id.btnNewActivity);
		btnNewActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, NewActivity.class);
				startActivity(i);
			}
		});
		btnRefresh = (RefreshButton)findViewById(R.id.btnRefresh);
		btnRefresh.setOnRefreshListener(onRefresh);
		tvTip = (TextView)findViewById(R.id.tvTip);
		
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.load_more, null, false);
		layout.setOnClickListener(onLoadMoreClicked);
		pgb = (ProgressBar)layout.findViewById(R.id.pgb);
		tvLoadMore = (TextView)layout.findViewById(R.id.tvMore);
		getListView().addFooterView(layout);
		
		List<Activity> activities = Activity.listFromCache(this);
		adapter = new ActivityListAdapter(this, activities);
		setListAdapter(adapter);
		
		// The refresh is posted rather than started inside onCreate.
		delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
	}
	
	private OnRefreshListener onRefresh = new OnRefreshListener() {
		public void onRefresh() {
			// A refresh while a request is running is ignored.
			if (!loading) {
				Activity.list(0, handler);
				tvTip.setVisibility(View.GONE);
				loading = true;
			}
		}
	};
	
	private View.OnClickListener onLoadMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!loading && canLoadMore) {
				// A cursor of 0 makes the footer run a full refresh instead of a page request.
				if (cursor == 0)
					btnRefresh.startRefresh();
				else {
					Activity.list(cursor, loadMoreHandler);
					tvTip.setVisibility(View.GONE);
					pgb.setVisibility(View.VISIBLE);
					tvLoadMore.setText(R.string.loading);
					loading = true;
				}
			}
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Activity a = (Activity)getListAdapter().getItem(position);
		// Rows with no activity behind them open nothing.
		if (a != null) {
			Intent i = new Intent(this, ActivityHost.class);
			i.putExtra("id", a.getId());
			i.putExtra("name", a.getName());
			i.putExtra("is_private", a.isInviteOnly());
			i.putExtra("joining_count", a.getJoiningCount());
			i.putExtra("max_joinings", a.getMaxJoinings());
			i.putExtra("type", a.getType());
			startActivity(i);
		}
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
		// Later resumes reread the cache so the list shows what was stored since.
		if (initialized) {
			List<Activity> activities = Activity.listFromCache(this);
			adapter.updateDatasource(activities);
		}
		else
			initialized = true;
	}
	
	@Override
	public void onBackPressed() {
		ViewHelper.confirmExit(this, this);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, HomeActivity.this)) {
				List<Activity> activities = Activity.safelyGetListFromObj(m.obj);
				adapter.updateDatasource(activities);
				// The reply's arg1 becomes the starting point for the next load-more.
				cursor = m.arg1;
				Activity.cacheList(HomeActivity.this, activities);
			}
			// A message with what 4 shows the tip whether or not checkResult passed.
			if (m.what == 4)
				tvTip.setVisibility(View.VISIBLE);
			loading = false;
			// Load-more is enabled after any refresh reply, failed ones included.
			canLoadMore = true;
			tvLoadMore.setText(R.string.load_more);
			btnRefresh.onRefreshComplete();
			super.handleMessage(m);
		}
	};
	
	private Handler loadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (ViewHelper.checkResult(m, HomeActivity.this)) {
				List<Activity> activities = Activity.safelyGetListFromObj(m.obj);
				adapter.append(activities);
				// With cursor 40, a reply arg1 of 20 moves cursor to 20 and keeps the footer
				// active; an arg1 of 40 or of 1 turns load-more off and shows "no more".
				if (cursor > m.arg1 && m.arg1 != 1) {
					cursor = m.arg1;
					tvLoadMore.setText(R.string.load_more);
				}
				else {
					canLoadMore = false;
					tvLoadMore.setText(R.string.no_more);
				}
				Activity.cacheListAppend(HomeActivity.this, activities);
			}
			else {
				// A failed page keeps cursor and canLoadMore, so the footer can be tapped again.
				tvLoadMore.setText(R.string.load_more);
			}
			if (m.what == 4)
				tvTip.setVisibility(View.VISIBLE);
			loading = false;
			pgb.setVisibility(View.GONE);
			super.handleMessage(m);
		}
	};
}
