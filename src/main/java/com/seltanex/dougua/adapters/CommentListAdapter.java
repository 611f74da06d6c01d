/*
 * Fills comment rows with the author's avatar, a single text of username plus content, and a
 * prettified creation time, reusing inflated rows through a holder kept in the view's tag.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Comment;

import java.util.List;

public class CommentListAdapter extends CommonBaseAdapter<Comment> {

	public CommentListAdapter(Context context, List<Comment> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentListItem oneRow;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_list_item, null);
			oneRow = new CommentListItem();
			oneRow.avatar = (ImagePlus) convertView.findViewById(R.id.avatar);
			// Rounded corners are set once at inflation; a recycled row keeps the setting, so
			// binding does not repeat it.
			oneRow.avatar.setRoundedCorner(true);
			oneRow.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			oneRow.tvCreatedAt = (TextView) convertView.findViewById(R.id.tvCreatedAt);
			convertView.setTag(oneRow);
		} else {
			oneRow = (CommentListItem) convertView.getTag();
		}
		// Each bind overwrites all three views, so a recycled row shows nothing of its previous
		// comment; String.valueOf turns a null username or content into the text "null".
		Comment c = data.get(position);
		oneRow.avatar.setImageDrawable(c.getAvatar());
		// Username in green, two spaces, then the content, both HTML-encoded so their own markup
		// shows as text. For example, "amy" and "hi" give "<font color='#22ad3a'>amy</font>  hi".
		oneRow.tvContent.setText(Html.fromHtml(String.format("<font color='#22ad3a'>%s</font>  %s",
				TextUtils.htmlEncode(String.valueOf(c.getUsername())), TextUtils.htmlEncode(String.valueOf(c.getContent())))));
		oneRow.tvCreatedAt.setText(DateHelper.prettifyDate(c.getCreatedAt()));
		return convertView;
	}

	/**
	 * Holds the row's child views, found once at inflation so later binds skip findViewById.
	 */
	private class CommentListItem {
		public ImagePlus avatar;
		public TextView tvContent;
		public TextView tvCreatedAt;
	}
}
