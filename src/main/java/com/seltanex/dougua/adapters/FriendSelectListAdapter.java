/*
 * Shows friends grouped under letter headers A to Z and "#", each row with a checkbox for
 * selection. Rows come from two kinds of user. Phone contacts (contactId above zero) have their
 * photo read from the system contacts provider and show a telephone number. App users show their
 * avatar and gender instead. GroupedListAdapter decides which positions are headers and which are
 * items; this class builds the two row kinds and the section labels used for fast scrolling.
 */
package com.seltanex.dougua.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.models.User;

import java.io.InputStream;
import java.util.List;

public class FriendSelectListAdapter extends GroupedListAdapter<User> {
	/**
	 * Taken from the constructor's context and used to read contact photos while binding rows.
	 */
	private ContentResolver resolver;

	public FriendSelectListAdapter(Context context, List<User> data) {
		super(context, data);
		resolver = context.getContentResolver();
	}

	@Override
	protected int getHeader(User item) {
		// Letters A to Z give groups 0 to 25; any other character goes to the "#" group.
		return charToHeader(item.getLetter());
	}

	@Override
	protected View getHeaderView(int header, int count, View convertView, ViewGroup parent) {
		ListHeader oneRow = null;
		// The list may hand back any recycled row, including an item row; only a row tagged as a
		// header is reused, otherwise a new header is inflated.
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
			// Turns the group number into its letter; for example, header 2 gives "C".
			oneRow.tv.setText(Character.toString((char) (header + 65)));
		}
		return convertView;
	}

	@Override
	protected View getItemView(User item, View convertView, ViewGroup parent) {
		FriendSelectListItem oneRow = null;
		if (convertView != null && convertView.getTag() instanceof FriendSelectListItem) {
			oneRow = (FriendSelectListItem) convertView.getTag();
		}
		if (oneRow == null) {
			convertView = mInflater.inflate(R.layout.friend_select_list_item, null);
			oneRow = new FriendSelectListItem();
			oneRow.imgAvatar = (ImagePlus) convertView.findViewById(R.id.imgAvatar);
			oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			oneRow.tvGender = (TextView) convertView.findViewById(R.id.tvGender);
			oneRow.tvSchool = (TextView) convertView.findViewById(R.id.tvSchool);
			oneRow.tvTelephone = (TextView) convertView.findViewById(R.id.tvTelephone);
			oneRow.chkSelected = (CheckBox) convertView.findViewById(R.id.chkSelected);
			convertView.setTag(oneRow);
		}
		// Contact-backed user: the default avatar is used when the contact has no photo id or the
		// provider returns no stream.
		if (item.contactId > 0) {
			if (item.photoId > 0) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contactId);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
				if (input != null) {
					oneRow.imgAvatar.setImageBitmap(BitmapFactory.decodeStream(input));
				} else {
					oneRow.imgAvatar.setImageResource(R.drawable.avatar);
				}
			} else {
				oneRow.imgAvatar.setImageResource(R.drawable.avatar);
			}
			// Gender is cleared and telephone filled here, and the reverse in the other branch, so
			// a recycled row never keeps text from the other kind of user.
			oneRow.tvGender.setText("");
			oneRow.tvTelephone.setText(item.getTelephone());
		} else {
			oneRow.imgAvatar.setImageDrawable(item.getAvatar());
			oneRow.tvGender.setText(item.getPrettyGender());
			oneRow.tvTelephone.setText("");
		}
		oneRow.tvUsername.setText(item.getUsername());
		oneRow.tvSchool.setText(item.getSchool().toString());
		// The checkbox mirrors the item's selected flag on every bind.
		oneRow.chkSelected.setChecked(item.selected);
		return convertView;
	}

	/**
	 * Changes only the checkbox of a row already on screen; v must be a row built by getItemView.
	 * item.selected is not touched, so the next bind resets the checkbox unless the caller also
	 * updates the flag.
	 */
	public void setChecked(View v, boolean checked) {
		FriendSelectListItem oneRow = (FriendSelectListItem) v.getTag();
		oneRow.chkSelected.setChecked(checked);
	}

	@Override
	public Object[] getSections() {
		// Returns 27 labels whose index equals the header number: "A" at 0 through "Z" at 25, then
		// "#" at 26, the value of SHARP.
		String[] sections = new String[27];
		for (int i = 0; i < 26; i++) {
			sections[i] = String.valueOf((char) (i + 65));
		}
		sections[26] = "#";
		return sections;
	}

	private class FriendSelectListItem {
		public ImagePlus imgAvatar;
		public TextView tvUsername;
		public TextView tvGender;
		public TextView tvSchool;
		public TextView tvTelephone;
		public CheckBox chkSelected;
	}
}
