/*
 * Lists conversations with the partner's avatar, name, last message summary and time, plus a
 * new-marker for unread ones. delete removes a conversation by id and refreshes the list. getData
 * hands out the same list the adapter renders, so changes made through it show after the next
 * notifyDataSetChanged.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ClickableAvatar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Conversation;

import java.util.List;

public class ConversationListAdapter extends CommonBaseAdapter<Conversation> {
	public ConversationListAdapter(Context context, List<Conversation> data) {
		super(context, data);
	}

	/**
	 * Removes only the first conversation whose id matches, then refreshes. Ids of zero or less
	 * are ignored with no refresh, while an id not found still triggers one. Breaking at the match
	 * also keeps the loop from reading past the list after it has shrunk.
	 */
	public void delete(int id) {
		if (id > 0) {
			int size = data.size();
			for (int i = 0; i < size; i++) {
				Conversation c = data.get(i);
				if (c.getId() == id) {
					data.remove(i);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<Conversation> getData() {
		return data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationListItem oneRow;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.conversation_list_item, null);
			oneRow = new ConversationListItem();
			oneRow.avatar = (ClickableAvatar) convertView.findViewById(R.id.avatar);
			// The back label is the same for every row, so it is set once at inflation; the user
			// it opens is set on each bind.
			oneRow.avatar.setBackText(R.string.back_conversation);
			oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			oneRow.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			oneRow.tvLastTime = (TextView) convertView.findViewById(R.id.tvLastTime);
			oneRow.imgNew = (ImageView) convertView.findViewById(R.id.imgNew);
			convertView.setTag(oneRow);
		} else {
			oneRow = (ConversationListItem) convertView.getTag();
		}
		Conversation c = data.get(position);
		oneRow.avatar.setImageDrawable(c.getAvatar());
		oneRow.avatar.setUser(c.getUserId(), c.getUsername());
		oneRow.tvUsername.setText(c.getUsername());
		oneRow.tvContent.setText(c.getLastMessageDescription());
		oneRow.tvLastTime.setText(DateHelper.prettifyDate(c.getLastTime()));
		// The marker shows only for unread conversations and is hidden otherwise, so a recycled
		// row never keeps a stale marker.
		oneRow.imgNew.setVisibility(c.isRead() ? View.GONE : View.VISIBLE);
		return convertView;
	}

	private class ConversationListItem {
		public ClickableAvatar avatar;
		public TextView tvUsername;
		public TextView tvContent;
		public TextView tvLastTime;
		public ImageView imgNew;
	}
}
