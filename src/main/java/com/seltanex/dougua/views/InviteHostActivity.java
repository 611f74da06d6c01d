/*
 * Hosts the three invite tabs (recent invitees, circles, contacts), keeps the shared list of
 * selected users and sends the invitations. The child activities reach it through the static
 * getInstance, report picks via selectUser or unselectUser, and register a listener each.
 * notifySelectionChanged keeps selectedUsers free of duplicates, updates the invite button's
 * count, and forwards each change to the opposite tab. Switching tabs moves the highlight bar and
 * tells InviteActivity whether to show contacts or circle members.
 */
package com.seltanex.dougua.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.InviteTabHost;
import com.seltanex.dougua.controls.TabHelper;
import com.seltanex.dougua.controls.TabHostTouch;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.User;

import java.util.ArrayList;
import java.util.List;

public class InviteHostActivity extends TabActivity implements
		TabHost.OnTabChangeListener {
	private InviteTabHost mTabHost;
	private GestureDetector gestureDetector;
	private View leftbar;
	private View middlebar;
	private View rightbar;
	/**
	 * Set in onCreate and cleared in onDestroy; children call getInstance() without a null check,
	 * so they rely on the host being alive.
	 */
	private static InviteHostActivity instance;
	public static final int SOURCE_RECENT = 0;
	public static final int SOURCE_CIRCLE_OR_CONTACTS = 1;
	private Button btnInvite;
	private TextView tvRecent;
	private TextView tvCircle;
	private TextView tvContacts;
	private int aid;
	/**
	 * Read directly by InviteActivity to preselect users; matched by User.equals.
	 */
	public List<User> selectedUsers = new ArrayList<User>();

	public static InviteHostActivity getInstance() {
		return instance;
	}

	public void selectUser(User u, int source) {
		if (u != null) {
			notifySelectionChanged(u, true, source);
		}
	}

	public void unselectUser(User u, int source) {
		if (u != null) {
			notifySelectionChanged(u, false, source);
		}
	}

	/**
	 * Adds only if absent and removes only if present, so repeated calls with the same user and
	 * flag change nothing.
	 */
	private void notifySelectionChanged(User u, boolean add, int source) {
		int i = selectedUsers.indexOf(u);
		if (add && i < 0) {
			selectedUsers.add(u);
		} else if (!add && i >= 0) {
			selectedUsers.remove(i);
		}

		// The button always shows the current count; for example, three picks format the string
		// with 3.
		btnInvite.setText(getString(R.string.format_send_invitation,
				selectedUsers.size()));

		// Each change goes to the opposite tab only: a pick in the recent tab updates the
		// circle/contacts list and vice versa, and the tab that made it already updated itself.
		if (source == SOURCE_RECENT && listenerTowardsCircle != null) {
			listenerTowardsCircle.onChanged(u, add);
		} else if (source == SOURCE_CIRCLE_OR_CONTACTS
				&& listenerTowardsRecent != null) {
			listenerTowardsRecent.onChanged(u, add);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_host);
		instance = this;

		Global.initialize(this);

		// Activity id sent with the invitation; 0 when the intent has no "id" extra.
		aid = getIntent().getIntExtra("id", 0);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		String back = getIntent().getStringExtra("back");
		if (!Util.isNullOrEmpty(back)) {
			btnBack.setText(back);
		}
		ViewHelper.setBackButton(btnBack, this);
		btnInvite = (Button) findViewById(R.id.btnInvite);
		btnInvite.setOnClickListener(onBtnInviteClicked);
		initTabs();
	}

	private OnUserSelectionChangedListener listenerTowardsRecent;
	private OnUserSelectionChangedListener listenerTowardsCircle;

	/**
	 * Any source other than SOURCE_RECENT is stored as the circle/contacts listener.
	 */
	public void setOnUserSelectionChangedListener(
			OnUserSelectionChangedListener listener, int source) {
		if (source == SOURCE_RECENT) {
			listenerTowardsRecent = listener;
		} else {
			listenerTowardsCircle = listener;
		}
	}

	private void initTabs() {
		mTabHost = (InviteTabHost) getTabHost();
		gestureDetector = new GestureDetector(new TabHostTouch(mTabHost));
		leftbar = findViewById(R.id.leftbar);
		middlebar = findViewById(R.id.middlebar);
		rightbar = findViewById(R.id.rightbar);

		// 最近邀请
		tvRecent = TabHelper.getTabTextView(this, R.string.tab_recent_invited,
				true);
		Intent recent = new Intent(this, InviteRecentActivity.class);
		TabHost.TabSpec spec = mTabHost.newTabSpec("inviteRecent")
				.setIndicator(tvRecent).setContent(recent);
		mTabHost.addTab(spec);

		// 我的群
		tvCircle = TabHelper.getTabTextView(this, R.string.tab_circles);
		// The circles and contacts tabs are both given this intent; the tab-change listener then
		// switches the contacts-only filter.
		Intent friend = new Intent(this, InviteActivity.class);
		spec = mTabHost.newTabSpec("myCircle").setIndicator(tvCircle)
				.setContent(friend);
		mTabHost.addTab(spec);

		// 通讯录
		tvContacts = TabHelper.getTabTextView(this, R.string.tab_contacts);
		spec = mTabHost.newTabSpec("contacts").setIndicator(tvContacts)
				.setContent(friend);
		mTabHost.addTab(spec);

		mTabHost.setMyTabChangedListener(onTabChanged);
		mTabHost.setEnableAnimation(true);
	}

	/**
	 * 响应监听activity上touch事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports a handled gesture, the event is turned into ACTION_CANCEL
		// before dispatch, so child views abandon their pending touch instead of acting on it.
		if (gestureDetector.onTouchEvent(ev))
			ev.setAction(MotionEvent.ACTION_CANCEL);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Left empty; tab switching is handled by onTabChanged, registered with
	 * setMyTabChangedListener.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}

	private View.OnClickListener onBtnInviteClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With nothing selected the button just closes the screen, and no request is sent.
			if (selectedUsers.size() > 0) {
				ViewHelper.setButtonWaitingState(v);
				Activity.invite(aid, selectedUsers, inviteHandler);
			} else {
				finish();
			}
		}
	};

	private Handler inviteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a successful reply finishes with RESULT_OK; on failure the screen stays open
			// with the selection kept.
			if (ViewHelper.checkResult(msg, InviteHostActivity.this)) {
				ViewHelper.showToast(InviteHostActivity.this,
						R.string.prompt_invitations_sent);
				setResult(RESULT_OK);
				finish();
			}
			super.handleMessage(msg);
		}
	};

	private TabHost.OnTabChangeListener onTabChanged = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			// Indices follow the order of the addTab calls in initTabs: 0 recent, 1 circles, 2
			// contacts.
			switch (mTabHost.getCurrentTab()) {
			case 0:
				leftbar.setVisibility(View.VISIBLE);
				middlebar.setVisibility(View.INVISIBLE);
				rightbar.setVisibility(View.INVISIBLE);
				tvRecent.setTextColor(TabHelper.COLOR_SELECTED);
				tvCircle.setTextColor(TabHelper.COLOR_NORMAL);
				tvContacts.setTextColor(TabHelper.COLOR_NORMAL);
				break;
			case 1:
				leftbar.setVisibility(View.INVISIBLE);
				middlebar.setVisibility(View.VISIBLE);
				rightbar.setVisibility(View.INVISIBLE);
				InviteActivity.setContactOnly(false);
				tvRecent.setTextColor(TabHelper.COLOR_NORMAL);
				tvCircle.setTextColor(TabHelper.COLOR_SELECTED);
				tvContacts.setTextColor(TabHelper.COLOR_NORMAL);
				break;
			case 2:
				leftbar.setVisibility(View.INVISIBLE);
				middlebar.setVisibility(View.INVISIBLE);
				rightbar.setVisibility(View.VISIBLE);
				InviteActivity.setContactOnly(true);
				tvRecent.setTextColor(TabHelper.COLOR_NORMAL);
				tvCircle.setTextColor(TabHelper.COLOR_NORMAL);
				tvContacts.setTextColor(TabHelper.COLOR_SELECTED);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	public interface OnUserSelectionChangedListener {
		public void onChanged(User selectedUser, boolean add);
	}
}
