/*
 * Lists the users invited recently so they can be picked again, as the first tab of
 * InviteHostActivity. It registers with the host as the recent-tab listener, loads the list
 * asynchronously and builds the adapter only when the reply succeeds. Clicks are reported to the
 * host, and changes from the circle/contacts tab come back through listener and are redrawn in
 * onResume.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.RecentInviteAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.models.Invitation;
import com.seltanex.dougua.models.User;

import java.util.ArrayList;
import java.util.List;

public class InviteRecentActivity extends ListActivity {
	private List<User> friends = new ArrayList<User>();
	private RecentInviteAdapter adapter;
	private boolean dataChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent);

		InviteHostActivity.getInstance().setOnUserSelectionChangedListener(
				listener, InviteHostActivity.SOURCE_RECENT);
		// Runs after listener registration, so changes from the other tab are tracked as soon as
		// the list arrives.
		Invitation.recent(handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		User u = (User) adapter.getItem(position);
		if (u != null) {
			u.selected = !u.selected;
			adapter.setChecked(v, u.selected);

			InviteHostActivity host = InviteHostActivity.getInstance();
			if (u.selected) {
				host.selectUser(u, InviteHostActivity.SOURCE_RECENT);
			} else {
				host.unselectUser(u, InviteHostActivity.SOURCE_RECENT);
			}
		}
	}

	private InviteHostActivity.OnUserSelectionChangedListener listener = new InviteHostActivity.OnUserSelectionChangedListener() {
		@Override
		public void onChanged(User u, boolean added) {
			// Before the reply arrives, friends is empty, so early changes are dropped.
			int i = friends.indexOf(u);
			if (i >= 0) {
				friends.get(i).selected = added;
				dataChanged = true;
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, InviteRecentActivity.this)) {
				// The adapter is built only on success; until then adapter stays null.
				friends = User.safelyGetListFromObj(msg.obj);
				adapter = new RecentInviteAdapter(InviteRecentActivity.this,
						friends);
				setListAdapter(adapter);
			}
			((ProgressBar) findViewById(R.id.pgb)).stop();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws only if the other tab changed a selection while this tab was hidden.
		if (dataChanged) {
			adapter.notifyDataSetChanged();
			dataChanged = false;
		}
	}
}
