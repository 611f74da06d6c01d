/*
 * Base adapter that splits a list into groups, each opened by a header row, and maps list
 * positions for fast-scroll section indexing. initialize sorts item indices into groups by the
 * subclass's getHeader number. It then builds a flat row list in which headers are stored as
 * negative codes and items as indices into data. getView, getItem and the section methods all read
 * that flat list. Change the data only through updateDatasource or append, since both rebuild the
 * flat list before refreshing.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class GroupedListAdapter<T> extends BaseAdapter implements
		SectionIndexer {
	/**
	 * Group number for anything outside A to Z: one past 'Z', which is 26, so "#" sorts after
	 * every letter.
	 */
	protected static final int SHARP = '[' - 'A';

	protected Context context;
	protected LayoutInflater mInflater;

	protected List<T> data;
	/**
	 * Flat row list: values of zero or more are indices into data, and values of -10 or less
	 * encode a header.
	 */
	private List<Integer> flattenedData;
	/**
	 * Item count for each header number, passed to getHeaderView.
	 */
	private Map<Integer, Integer> itemsCountInGroup;

	public GroupedListAdapter(Context context, List<T> data) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
		initialize();
	}

	private void initialize() {
		int itemsCount = data == null ? 0 : data.size();
		// Groups are kept in ascending header order, and items inside a group keep their order in
		// data.
		Map<Integer, List<Integer>> groupedIndex = new TreeMap<Integer, List<Integer>>(
				new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return lhs.compareTo(rhs);
					}
				});
		if (itemsCount > 0) {
			for (int i = 0; i < itemsCount; i++) {
				T item = data.get(i);
				int header = getHeader(item);
				if (!groupedIndex.containsKey(header)) {
					groupedIndex.put(header, new ArrayList<Integer>());
				}
				groupedIndex.get(header).add(i);
			}
		}
		// Example: data [Amy, Cid, Al] gives A: [0, 2] and C: [1], so the flat list is [-10, 0, 2,
		// -12, 1]; null or empty data gives an empty list.
		flattenedData = new ArrayList<Integer>();
		itemsCountInGroup = new HashMap<Integer, Integer>();
		for (int header : groupedIndex.keySet()) {
			flattenedData.add(headerToInternal(header));
			List<Integer> itemIndex = groupedIndex.get(header);
			itemsCountInGroup.put(header, itemIndex.size());
			for (int index : itemIndex) {
				flattenedData.add(index);
			}
		}
	}

	public void updateDatasource(List<T> data) {
		this.data = data;
		initialize();
		notifyDataSetChanged();
	}

	public void append(List<T> newData) {
		if (newData != null) {
			data.addAll(newData);
		}
		initialize();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return flattenedData.size();
	}

	@Override
	public Object getItem(int position) {
		// Header rows and out-of-range positions give null.
		int index = getDataIndex(position);
		return index >= 0 ? data.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	protected abstract int getHeader(T item);

	protected abstract View getHeaderView(int header, int count,
			View convertView, ViewGroup parent);

	protected abstract View getItemView(T item, View convertView,
			ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = flattenedData.get(position);
		if (index >= 0) {
			T item = data.get(index);
			return getItemView(item, convertView, parent);
		} else {
			int header = internalToHeader(index);
			int count = itemsCountInGroup.get(header);
			return getHeaderView(header, count, convertView, parent);
		}
	}

	public int getDataIndex(int position) {
		// Position 0 always gives -1; whenever there is data, that position holds the first header
		// anyway.
		if (!(position <= 0 || position >= flattenedData.size()) && flattenedData.get(position) >= 0) {
			return flattenedData.get(position);
		}
		return -1;
	}

	private int headerToInternal(int header) {
		// The offset of 10 turns header 0 into -10, so a header code never collides with a data
		// index.
		return -header - 10;
	}

	private int internalToHeader(int internal) {
		return -(internal + 10);
	}

	protected int charToHeader(char c) {
		return (c >= 'A' && c <= 'Z') ? c - 'A' : SHARP;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	public int getPositionForCharSection(char c) {
		return getPositionForSection(charToHeader(c));
	}

	/**
	 * Returns the position of the requested group's header or, if that group is absent, the header
	 * of the nearest earlier group, and 0 when none precedes it. Smaller header numbers have
	 * larger codes, so the scan passes earlier groups and stops at the first header whose number
	 * is at least the target. With [-10, 0, 2, -12, 1], asking for B (-11) stops at -12 and
	 * returns 0, while asking for C returns 3.
	 */
	@Override
	public int getPositionForSection(int header) {
		int internal = headerToInternal(header);
		int position = 0, current = 0;
		int size = flattenedData.size();
		while (position < size && flattenedData.get(position) > internal) {
			if (flattenedData.get(position) < 0) {
				current = position;
			}
			position++;
		}
		if (position < size && flattenedData.get(position) == internal) {
			current = position;
		}
		return current;
	}

	/**
	 * Walks back to the nearest header row and returns its header number, which is also the index
	 * into the subclasses' section labels.
	 */
	@Override
	public int getSectionForPosition(int position) {
		while (position > 0 && flattenedData.get(position) >= 0) {
			position -= 1;
		}
		return internalToHeader(flattenedData.get(position));
	}
}
