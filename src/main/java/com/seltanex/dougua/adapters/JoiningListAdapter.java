/*
 * Shows the most recent joinings, newest first, as an avatar plus username, keeping at most eight
 * entries. addItem pushes a new joining to the front. Tapping an avatar opens that user's detail
 * screen; the row position is read back from the avatar's tag.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.views.UserDetailActivity;
import com.seltanex.dougua.views.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class JoiningListAdapter extends CommonBaseAdapter<Joining> {

	public JoiningListAdapter(Context context, List<Joining> data) {
		super(context, data);
	}

	/**
	 * Creates a list if none exists. A new entry always goes to index 0, and a ninth entry causes
	 * the one at index 8, the oldest, to be dropped. For example, with 8 entries the previous last
	 * one is removed.
	 */
	public void addItem(Joining j) {
		if (data == null) {
			data = new ArrayList<Joining>();
		}
		data.add(0, j);
		if (data.size() > 8) {
			data.remove(8);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JoiningListItem oneRow;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.joining_list_item, null);
			oneRow = new JoiningListItem();
			oneRow.avatar = (Avatar) convertView.findViewById(R.id.avatar);
			// One listener serves every row, so it is attached once at inflation.
			oneRow.avatar.setOnClickListener(onAvatarClicked);
			oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			convertView.setTag(oneRow);
		} else {
			oneRow = (JoiningListItem) convertView.getTag();
		}
		Joining j = data.get(position);
		oneRow.avatar.update(j);
		// Refreshed on each bind so the shared click listener finds the joining this recycled
		// avatar now shows.
		oneRow.avatar.setTag(position);
		oneRow.tvUsername.setText(j.getUsername());
		return convertView;
	}

	private View.OnClickListener onAvatarClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = ViewHelper.getIntTag(v);
			Joining j = (Joining) getItem(pos);
			// A joining without a positive user id opens nothing.
			if (j != null && j.getUserId() > 0) {
				Intent intent = new Intent(mContext, UserDetailActivity.class);
				intent.putExtra("id", j.getUserId());
				intent.putExtra("username", j.getUsername());
				// The back label is the fixed string resource, not a per-row value.
				intent.putExtra("back", mContext.getString(R.string.back_activity));
				mContext.startActivity(intent);
			}
		}
	};

	private class JoiningListItem {
		public Avatar avatar;
		public TextView tvUsername;
	}
}
