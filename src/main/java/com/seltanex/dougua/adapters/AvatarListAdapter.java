/*
 * Shows a row of user avatars, each with a marker for users flagged as common, and opens a user's
 * detail screen when an avatar is tapped. getView binds a SimpleUser from the shared list into a
 * recycled row and stores the row position in the avatar's tag. One click listener serves all rows
 * and reads that tag back to find the user. The adapter's username is passed, shortened, as the
 * back label of the screen it opens.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.SimpleUser;
import com.seltanex.dougua.views.UserDetailActivity;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

public class AvatarListAdapter extends CommonBaseAdapter<SimpleUser> {
	/**
	 * Label for the screen that hosts this list; it is only used, shortened, as the "back" extra.
	 */
	private String username;

	public AvatarListAdapter(Context context, List<SimpleUser> data, String username) {
		super(context, data);
		this.username = username;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AvatarListItem oneRow;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.avatar_list_item, null);
			oneRow = new AvatarListItem();
			oneRow.avatar = (Avatar) convertView.findViewById(R.id.avatar);
			// The same listener serves every row, so it is attached once at inflation rather than
			// on each bind.
			oneRow.avatar.setOnClickListener(onAvatarClicked);
			oneRow.imgCommon = (ImageView) convertView.findViewById(R.id.imgCommon);
			convertView.setTag(oneRow);
		} else {
			oneRow = (AvatarListItem) convertView.getTag();
		}
		SimpleUser user = data.get(position);
		oneRow.avatar.update(user.getAvatar(), user.getUsername());
		// The position is rewritten on every bind because a recycled row may now show a different
		// user, and the click listener relies on it.
		oneRow.avatar.setTag(position);
		oneRow.imgCommon.setVisibility(user.isCommon() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private View.OnClickListener onAvatarClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = ViewHelper.getIntTag(v);
			SimpleUser user = (SimpleUser) getItem(position);
			// A user whose id equals Global.userId opens nothing, and neither does a position with
			// no item.
			if (user != null && user.getUserId() != Global.userId) {
				Intent intent = new Intent(mContext, UserDetailActivity.class);
				intent.putExtra("id", user.getUserId());
				intent.putExtra("username", user.getUsername());
				intent.putExtra("back", Util.shorten(username));
				intent.putExtra("show_home_btn", true);
				mContext.startActivity(intent);
			}
		}
	};

	private class AvatarListItem {
		public Avatar avatar;
		public ImageView imgCommon;
	}
}
