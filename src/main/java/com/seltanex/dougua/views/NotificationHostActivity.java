/*
 * Two-tab host: tab 0 embeds NotificationActivity and tab 1 ConversationListActivity. Its refresh
 * button is shared through the static getRefreshButton, and its listener forwards to whichever tab
 * is showing. onTabChanged moves the side bars and label colours, and horizontal gestures caught
 * in dispatchTouchEvent switch tabs through TabHostTouch. onResume jumps to the tab that has news.
 */
package com.seltanex.dougua.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AnimationTabHost;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.controls.TabHelper;
import com.seltanex.dougua.controls.TabHostTouch;

public class NotificationHostActivity extends TabActivity implements TabHost.OnTabChangeListener {

	private AnimationTabHost mTabHost;
	private View viewLeft, viewRight;
	private RefreshButton btnRefresh;
	private TextView tvNotification, tvConversation;

	/**
	 * Set in onCreate and cleared in onDestroy, so getRefreshButton returns null when no host
	 * exists.
	 */
	private static NotificationHostActivity instance = null;
	public static RefreshButton getRefreshButton() {
		return instance != null ? instance.btnRefresh : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_host);
		instance = this;

		Global.initialize(this);

		btnRefresh = (RefreshButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnRefreshListener(onRefresh);

		viewLeft = findViewById(R.id.left_bar);
		viewRight = findViewById(R.id.right_bar);

		mTabHost = (AnimationTabHost) findViewById(android.R.id.tabhost);

		Intent intentNotification = new Intent(this, NotificationActivity.class);
		tvNotification = TabHelper.getTabTextView(this, R.string.tab_notif, true);
		TabHost.TabSpec tabSpec1 = mTabHost.newTabSpec("notification").setIndicator(tvNotification).setContent(intentNotification);
		mTabHost.addTab(tabSpec1);

		Intent intentConversation = new Intent(this, ConversationListActivity.class);
		tvConversation = TabHelper.getTabTextView(this, R.string.tab_conversations);
		TabHost.TabSpec tabSpec2 = mTabHost.newTabSpec("conversation")
				.setIndicator(tvConversation).setContent(intentConversation);
		mTabHost.addTab(tabSpec2);

		mTabHost.setEnableAnimation(true);
		mTabHost.setOnTabChangedListener(this);

		// dispatchTouchEvent relies on this being set, so it must be created in onCreate.
		gestureDetector = new GestureDetector(new TabHostTouch(mTabHost));
	}

	@Override
	public void onTabChanged(String tabId) {
		// Matches the "conversation" tag given to tab 1; any other id is treated as the
		// notification tab.
		if(tabId.equalsIgnoreCase("conversation")) {
			viewLeft.setVisibility(View.INVISIBLE);
			viewRight.setVisibility(View.VISIBLE);
			// The selected tab's label is orange and the other grey.
			tvConversation.setTextColor(TabHelper.COLOR_SELECTED);
			tvNotification.setTextColor(TabHelper.COLOR_NORMAL);
		} else {
			viewLeft.setVisibility(View.VISIBLE);
			viewRight.setVisibility(View.INVISIBLE);
			tvConversation.setTextColor(TabHelper.COLOR_NORMAL);
			tvNotification.setTextColor(TabHelper.COLOR_SELECTED);
		}
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// A gesture recognised by TabHostTouch is consumed here; the child views get a cancel
		// instead.
		if(gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
			// The cancelled event still reaches the children so they abort the touch already in
			// progress.
			super.dispatchTouchEvent(ev);
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		// New notifications win over new messages; with neither, the current tab stays. The tab is
		// chosen before super.onResume.
		if(MainActivity.hasNewNotif()) {
			mTabHost.setCurrentTab(0);
		} else if(MainActivity.hasNewMsg()) {
			mTabHost.setCurrentTab(1);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	public OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Index 0 is the notification tab, every other index the conversation tab.
			if(mTabHost.getCurrentTab() == 0) {
				NotificationActivity.refresh();
			} else {
				ConversationListActivity.refresh();
			}
		}
	};
}
