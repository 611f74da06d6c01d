/*
 * Lists notifications with a type icon, HTML-rendered content and a short time, and draws unread
 * ones on a highlighted background. The list can be emptied, marked read all at once, or extended
 * with a batch placed ahead of the existing items. Each of these refreshes the view.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Notification;

import java.util.List;

public class NotificationListAdapter extends CommonBaseAdapter<Notification> {
	
	public NotificationListAdapter(Context context, List<Notification> data) {
		super(context, data);
	}
	
	public void clear() {
		if (data != null) {
			data.clear();
			notifyDataSetChanged();
		}
	}
	
	public void markAllRead() {
		if (data != null && data.size() > 0) {
			for (Notification n : data)
				n.markAsRead();

			notifyDataSetChanged();
		}
	}

	public void prepend(List<Notification> newData) {
		// New items go in front in their given order, and the list refreshes even when newData is
		// null.
		if (newData != null)
			data.addAll(0, newData);
		
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationListItem oneRow;
		
    if (convertView == null) {
    	convertView = mInflater.inflate(R.layout.notification_list_item, null);
    	oneRow = new NotificationListItem();
    	oneRow.imgType = (ImageView)convertView.findViewById(R.id.imgType);
    	oneRow.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
    	oneRow.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
    	
      convertView.setTag(oneRow);
    } else {
    	oneRow = (NotificationListItem)convertView.getTag();
    }
    
    Notification item = data.get(position);
    // Resource 0 clears the background, so a recycled row drops the unread marker once its item is
    // read.
    convertView.setBackgroundResource((item.isRead()) ? 0 : R.drawable.ic_new);
    
    // Types are checked in this order and the first match wins; anything else gets the alert icon.
    if (item.isWarn()) oneRow.imgType.setImageResource(R.drawable.warn);
    else if (item.isPosition()) oneRow.imgType.setImageResource(R.drawable.position);
    else if (item.isInvite()) oneRow.imgType.setImageResource(R.drawable.invite);
    else if (item.isEdit()) oneRow.imgType.setImageResource(R.drawable.edit_activity);
    else if (item.isTimeline()) oneRow.imgType.setImageResource(R.drawable.timeline);
    else oneRow.imgType.setImageResource(R.drawable.alert);

   	oneRow.tvContent.setText(Html.fromHtml(item.getContent()));
   	// Hour and minute, then month and day, for example '14:05 03-09'.
   	oneRow.tvTime.setText(DateFormat.format("kk:mm MM-dd", item.getCreatedAt()));

    return convertView;
	}
	
	private class NotificationListItem {
		public ImageView imgType;
		public TextView tvContent;
		public TextView tvTime;
	}
}
