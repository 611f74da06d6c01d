/*
 * Shows friends grouped by initial letter under headers A to Z and "#", each friend row giving
 * avatar, name, gender and school. GroupedListAdapter orders the rows and tells which positions
 * are headers. This class builds the header and item rows, using an item layout chosen by the
 * caller.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.models.User;

import java.util.List;

public class FriendsListAdapter extends GroupedListAdapter<User> {
	/**
	 * Item row layout given by the caller; it must contain views with the ids avatar, tvUsername,
	 * tvGender and tvSchool.
	 */
	private int layoutId;

	public FriendsListAdapter(Context context, List<User> data, int layoutId) {
		super(context, data);
		this.layoutId = layoutId;
	}

	@Override
	public Object[] getSections() {
		// Each label's index equals its header number, so results of getSectionForPosition index
		// straight into this array; "#" sits at 26, matching SHARP.
		String[] sections = new String[27];
		for (int i = 0; i < 26; i++) {
			sections[i] = String.valueOf((char) (i + 'A'));
		}
		sections[26] = "#";
		return sections;
	}

	@Override
	protected int getHeader(User item) {
		return charToHeader(item.getLetter());
	}

	@Override
	protected View getHeaderView(int header, int count, View convertView, ViewGroup parent) {
		ListHeader oneRow = null;
		// Only a recycled header row is reused; an item row handed back here is replaced by a
		// newly inflated header.
		if (convertView != null && convertView.getTag() instanceof ListHeader) {
			oneRow = (ListHeader) convertView.getTag();
		}
		if (oneRow == null) {
			convertView = mInflater.inflate(R.layout.list_header, null);
			oneRow = new ListHeader();
			oneRow.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			oneRow.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(oneRow);
		}
		oneRow.layout.setBackgroundResource(R.drawable.h_gray);
		if (header == SHARP) {
			oneRow.tv.setText("#");
		} else {
			oneRow.tv.setText(Character.toString((char) (header + 'A')));
		}
		return convertView;
	}

	@Override
	protected View getItemView(User item, View convertView, ViewGroup parent) {
		FriendListItem oneRow = null;
		// Likewise, a recycled header row is never reused as a friend row; a new one is inflated
		// from layoutId.
		if (convertView != null && convertView.getTag() instanceof FriendListItem) {
			oneRow = (FriendListItem) convertView.getTag();
		}
		if (oneRow == null) {
			convertView = mInflater.inflate(layoutId, null);
			oneRow = new FriendListItem();
			oneRow.avatar = (ImagePlus) convertView.findViewById(R.id.avatar);
			oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			oneRow.tvGender = (TextView) convertView.findViewById(R.id.tvGender);
			oneRow.tvSchool = (TextView) convertView.findViewById(R.id.tvSchool);
			convertView.setTag(oneRow);
		}
		// Every field is set on each bind, so a recycled row carries nothing over from the friend
		// it showed before.
		oneRow.avatar.setImageDrawable(item.getAvatar());
		oneRow.tvUsername.setText(item.getUsername());
		oneRow.tvGender.setText(item.getPrettyGender());
		oneRow.tvSchool.setText(item.getSchool().toString());
		return convertView;
	}

	public class FriendListItem {
		public ImagePlus avatar;
		public TextView tvUsername;
		public TextView tvGender;
		public TextView tvSchool;
	}
}
