/*
 * Binds map search results, MKPoiInfo entries, to rows showing each place's name and address,
 * keeping the two text views in the row's tag.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;
import com.seltanex.dougua.R;

import java.util.List;

/**
 * Lists map search results, one row per place with its name and address.
 */
public class AddressListAdapter extends CommonBaseAdapter<MKPoiInfo> {
	public AddressListAdapter(Context context, List<MKPoiInfo> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddressListItem oneRow;
		// Every view passed back here must come from this adapter, because its tag is cast to
		// AddressListItem without a check.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.address_list_item, null);
			oneRow = new AddressListItem();
			oneRow.tvName = (TextView) convertView.findViewById(R.id.tvName);
			oneRow.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			convertView.setTag(oneRow);
		} else {
			oneRow = (AddressListItem) convertView.getTag();
		}
		// position comes from the list and is below getCount, so data.get stays in range.
		MKPoiInfo item = data.get(position);
		oneRow.tvName.setText(item.name);
		oneRow.tvAddress.setText(item.address);
		return convertView;
	}

	private class AddressListItem {
		public TextView tvName;
		public TextView tvAddress;
	}
}
