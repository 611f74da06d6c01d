/*
 * A vertical LinearLayout that lists activities without a ListView. update clears its children and
 * inflates one row per activity, showing name, destination and formatted start date.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.SimpleActivity;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

public class FlattenedList extends LinearLayout {
	
	private LayoutInflater mInflater;
	
	public FlattenedList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = LayoutInflater.from(context);
		setOrientation(VERTICAL);
	}
	
	public void update(List<SimpleActivity> activities) {
		removeAllViews();
		
		if (activities == null || activities.size() == 0) {
			return;
		}
		
		View v = null;
		// The date label, a full-width colon and a %s placeholder that is filled with each start
		// date.
		String strStartTime = getContext().getString(R.string.date) + "\uff1a%s";
		
		for (SimpleActivity sa : activities) {
			v = mInflater.inflate(R.layout.common_activity_list_item, null);
			ViewHelper.setText(v, R.id.tvName, sa.getName());
			ViewHelper.setText(v, R.id.tvDestination, sa.getDestination());
			ViewHelper.setText(v, R.id.tvStartTime, strStartTime,
					DateHelper.getDateString(sa.getStartTime()));
			
			addView(v);
		}
		
		// Only the last row loses its background; v is non-null here because an empty list
		// returned earlier.
		v.setBackgroundDrawable(null);
	}

}
