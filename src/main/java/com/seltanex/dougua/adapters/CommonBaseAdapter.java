/*
 * Gives subclasses the context, an inflater and the shared list, and answers count, item and id
 * from that list, so a subclass only has to supply getView.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a flat list. The list is kept by reference, so callers may change it and then
 * call notifyDataSetChanged. A null list shows no rows.
 */
public abstract class CommonBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> data;

	public CommonBaseAdapter(Context context, List<T> data) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	public void updateDatasource(List<T> data) {
		// Replaces the reference and redraws; the old list is no longer read.
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	/**
	 * Returns null for a position out of range, -1 included, so click handlers can skip it.
	 */
	@Override
	public Object getItem(int position) {
		return position >= 0 && position < getCount() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id names a different item once the list changes.
		return position;
	}
}
