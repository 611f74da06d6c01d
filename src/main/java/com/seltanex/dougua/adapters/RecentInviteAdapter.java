/*
 * Binds a list of users into selectable friend rows, where registered users (positive id) show
 * their own avatar and gender and phone contacts show their device contact photo and telephone
 * number. getView reuses a holder kept in the row view's tag and sets every field on each call, so
 * a recycled row never keeps the previous user's values. setChecked lets the list owner tick a
 * row's checkbox through that same tag without rebinding.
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
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RecentInviteAdapter extends CommonBaseAdapter<User>{
	
	/**
	 * Taken once in the constructor and used only to open contact photo streams.
	 */
	private ContentResolver mResolver;
	
	public RecentInviteAdapter(Context context, List<User> data) {
		super(context, data);
		mResolver = context.getContentResolver();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendSelectListItem oneRow = null;
    	// The tag type is checked as well as null, so a view with any other tag is inflated afresh
    	// instead of being cast.
    	if(convertView!=null && convertView.getTag() instanceof FriendSelectListItem)
    		oneRow = (FriendSelectListItem) convertView.getTag();
    	if(oneRow==null) {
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
    	
    	User item = data.get(position);
    	// A positive id marks a user of the service; zero or a negative id is treated as a phone
    	// contact.
    	if(item.getId()>0) {
    		oneRow.imgAvatar.setImageDrawable(item.getAvatar());
    		oneRow.tvGender.setText(item.getPrettyGender());
    		// Cleared because a recycled row may still show a contact's number.
    		oneRow.tvTelephone.setText("");
    	} else {    		
            // A photo is looked up only when both the contact id and the photo id are positive;
            // otherwise the default avatar is used.
            if(item.contactId>0 && item.photoId>0) {
            	Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contactId);
            	InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);		            	
            	// A null stream means the contact has no photo, so the default avatar is used.
            	if (input != null) {
            		oneRow.imgAvatar.setImageBitmap(BitmapFactory.decodeStream(input));
            		try {
            			input.close();
            		} catch (IOException e) {}
            	} else
            		oneRow.imgAvatar.setImageResource(R.drawable.avatar);
            } else {
            	oneRow.imgAvatar.setImageResource(R.drawable.avatar);
            }   	            
    		oneRow.tvGender.setText("");
    		oneRow.tvTelephone.setText(item.getTelephone());
    	}
    	oneRow.tvUsername.setText(item.getUsername());
    	// getSchool() must not return null, because toString is called on it directly.
    	oneRow.tvSchool.setText(item.getSchool().toString());
    	
    	oneRow.chkSelected.setChecked(item.selected);
    	return convertView;
	}
	
	/**
	 * v must be a row view produced by getView, or the cast of its tag fails; only the checkbox
	 * changes, not item.selected, so the next getView rebind shows the model value again.
	 */
	public void setChecked(View v, boolean checked) {
		FriendSelectListItem item = (FriendSelectListItem) v.getTag();
		item.chkSelected.setChecked(checked);
	}
	
	private class FriendSelectListItem
	{
		public ImagePlus imgAvatar;
		public TextView tvUsername;
		public TextView tvGender;
		public TextView tvSchool;
		public TextView tvTelephone;
		public CheckBox chkSelected;
	}
}
