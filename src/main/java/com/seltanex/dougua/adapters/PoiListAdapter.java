/*
 * Lists points of interest by name, with a map icon on the right that tells whether each one has a
 * usable location.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.models.Poi;

import java.util.List;

public class PoiListAdapter extends CommonBaseAdapter<Poi> {
	public PoiListAdapter(Context context, List<Poi> data) {
	  super(context, data);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PoiListItem oneRow;
		
    if (convertView == null) {
    	convertView = mInflater.inflate(R.layout.poi_list_item, null);
    	oneRow = new PoiListItem();
    	oneRow.tvName = (TextView)convertView.findViewById(R.id.tvName);
    	
      convertView.setTag(oneRow);
    } else {
    	oneRow = (PoiListItem)convertView.getTag();
    }
    
    Poi item = data.get(position);
    
    oneRow.tvName.setText(item.getName());
    // The drawable goes in the right slot of the left, top, right, bottom order, and 0 leaves the
    // other slots empty. The icon depends only on whether GeoLocationHelper.isValid accepts the
    // coordinates.
    if (GeoLocationHelper.isValid(item.getLat(), item.getLng()))
    	oneRow.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.map_setted, 0);
    else
    	oneRow.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.map_not_setted, 0);
    
    return convertView;
	}
	
	private class PoiListItem {
		public TextView tvName;
	}
}
