/*
 * Lists public activities one per row: the item's avatar and username, the activity name, its time
 * span and its destination address. Recycled rows are reused through a holder stored in the view's
 * tag.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Activity;

import java.util.List;

public class PublicActivityListAdapter extends CommonBaseAdapter<Activity> {
	
	public PublicActivityListAdapter(Context context, List<Activity> data) {
	  super(context, data);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PublicActivityListItem oneRow;
		
    if (convertView == null) {
    	convertView = mInflater.inflate(R.layout.public_activity_list_item, null);
    	oneRow = new PublicActivityListItem();
    	oneRow.avatar = (Avatar)convertView.findViewById(R.id.avatar);
    	oneRow.tvName = (TextView)convertView.findViewById(R.id.tvName);
    	oneRow.tvDestination = (TextView)convertView.findViewById(R.id.tvDestination);
    	oneRow.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
    	
      convertView.setTag(oneRow);
    } else {
    	oneRow = (PublicActivityListItem)convertView.getTag();
    }
    
    Activity item = data.get(position);
    oneRow.avatar.update(item.getAvatar(), item.getUsername());
    oneRow.tvName.setText(item.getName());
    // Start and last time are combined into a single prettified range by DateHelper.prettifyDates.
    oneRow.tvTime.setText(DateHelper.prettifyDates(item.getStartTime(), item.getLastTime()));
    oneRow.tvDestination.setText(item.getDestinationAddress());
    
    return convertView;
	}
	
	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class PublicActivityListItem {
		public Avatar avatar;
		public TextView tvName;
		public TextView tvDestination;
		public TextView tvTime;
	}
}
