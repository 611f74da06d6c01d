/*
 * Keeps the users picked for an @ mention in two parallel lists, ids in data and names in
 * usernames, which are always changed together at the same index. Every addition goes through add,
 * which drops an id that is already there. The picks are read back as a comma-separated id string
 * and as coloured HTML for display.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seltanex.dougua.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The users picked for an @ mention, one cell each. data holds their ids and usernames the
 * matching names; tapping a cell removes that user.
 */
public class AtUsersListAdapter extends CommonBaseAdapter<Integer> {
	private List<String> usernames = new ArrayList<String>();

	public AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position is an int, so List.remove(int) removes by index rather than by the Integer
			// value, which keeps data and usernames aligned.
			data.remove(position);
			usernames.remove(position);
			notifyDataSetChanged();
		}
	};

	public AtUsersListAdapter(Context context) {
		super(context, new ArrayList<Integer>());
	}

	public void clear() {
		data.clear();
		usernames.clear();
		notifyDataSetChanged();
	}

	public void addItem(int id, String username) {
		add(id, username);
		notifyDataSetChanged();
	}

	/**
	 * Appends the users of the two parallel arrays, skipping those already picked.
	 */
	public void addItems(int[] ids, String[] usernames) {
		// usernames must be at least as long as ids, since each name is matched to its id by
		// index.
		for (int i = 0; i < ids.length; i++) {
			add(ids[i], usernames[i]);
		}
		// One notify for the whole batch rather than one per user.
		notifyDataSetChanged();
	}

	private void add(int id, String username) {
		// contains compares the boxed ids by value, so adding id 3 twice keeps one entry with the
		// first name given for it.
		if (!data.contains(id)) {
			data.add(id);
			usernames.add(username);
		}
	}

	/**
	 * The names as HTML, e.g. "<font color='#22ad3a'>@amy</font> <font color='#22ad3a'>@bob</font>",
	 * or "" when nobody is picked.
	 */
	public String getUsernames() {
		StringBuilder builder = new StringBuilder();
		for (String username : usernames) {
			if (builder.length() > 0) {
				builder.append(" ");
			}
			// htmlEncode escapes characters such as < and & in a name so they cannot break the
			// markup.
			builder.append("<font color='#22ad3a'>@").append(TextUtils.htmlEncode(username)).append("</font>");
		}
		return builder.toString();
	}

	/**
	 * The ids separated by commas, e.g. "3,15", or "" when nobody is picked.
	 */
	public String getIdsString() {
		// join uses each Integer's toString.
		return TextUtils.join(",", data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is inflated only when none is offered; its name is set on every call, so a reused
		// cell shows its new user.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.at_users_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvUsername)).setText(usernames.get(position));
		return convertView;
	}
}
