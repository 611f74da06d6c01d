/*
 * Binds activities into rows for the home list: getHeader maps each activity to a number from 0 to
 * 3, and getHeaderView receives such a number to pick the bar's colour and title. Header and item
 * views are reused through the holder kept in the row's tag, and a recycled view is reused only
 * when its tag is of the kind needed. The header number indexes HEADER_BACKGROUNDS and
 * HEADER_TEXTS directly, so both arrays and getHeader must keep the same order.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Activity;

import java.util.List;

/**
 * Home list of activities, grouped under one coloured header per type: mine, joined, invited,
 * then public. Each row shows the organizer, name, destination and time, with markers for a
 * canceled or warned activity and for unread messages.
 */
public class ActivityListAdapter extends GroupedListAdapter<Activity> {
	// Indexed by the header value from getHeader.
	private static final int[] HEADER_BACKGROUNDS = { R.drawable.h_green, R.drawable.h_pink,
			R.drawable.h_red, R.drawable.h_yellow };
	/**
	 * Parallel to HEADER_BACKGROUNDS: index 0 is mine, 1 joined, 2 invited, 3 public.
	 */
	private static final int[] HEADER_TEXTS = { R.string.header_mine, R.string.header_joined,
			R.string.header_invited, R.string.header_public };

	public ActivityListAdapter(Context context, List<Activity> data) {
		super(context, data);
	}

	/**
	 * Any type other than mine, joined or invited is listed as public.
	 */
	@Override
	protected int getHeader(Activity item) {
		// The checks run in order, so an activity that is both mine and joined is listed as mine.
		return item.isMine() ? 0 : item.isJoined() ? 1 : item.isInvited() ? 2 : 3;
	}

	@Override
	protected View getHeaderView(int header, int count, View convertView, ViewGroup parent) {
		ListHeader oneRow = null;
		// Headers and items share one view type, so only a recycled header row is reused here.
		if (convertView != null && convertView.getTag() instanceof ListHeader) {
			oneRow = (ListHeader) convertView.getTag();
		}
		if (oneRow == null) {
			// Inflated without a parent; the views are looked up once and kept in the tag for
			// later binds.
			convertView = mInflater.inflate(R.layout.list_header, null);
			oneRow = new ListHeader();
			oneRow.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			oneRow.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(oneRow);
		}
		// Both arrays have four entries, matching the four values getHeader returns.
		oneRow.layout.setBackgroundResource(HEADER_BACKGROUNDS[header]);
		oneRow.tv.setText(HEADER_TEXTS[header]);
		return convertView;
	}

	@Override
	protected View getItemView(Activity item, View convertView, ViewGroup parent) {
		ActivityListItem oneRow = null;
		// A header row offered for recycling fails this instanceof test, and a fresh item row is
		// inflated instead.
		if (convertView != null && convertView.getTag() instanceof ActivityListItem) {
			oneRow = (ActivityListItem) convertView.getTag();
		}
		if (oneRow == null) {
			convertView = mInflater.inflate(R.layout.activity_list_item, null);
			oneRow = new ActivityListItem();
			oneRow.organizer = (Avatar) convertView.findViewById(R.id.organizer);
			oneRow.tvName = (TextView) convertView.findViewById(R.id.tvName);
			oneRow.tvDestination = (TextView) convertView.findViewById(R.id.tvDestination);
			oneRow.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			oneRow.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
			oneRow.imgComment = (ImageView) convertView.findViewById(R.id.imgComment);
			convertView.setTag(oneRow);
		}
		// Every field is rewritten on each bind, since the row may have shown another activity
		// before.
		oneRow.organizer.update(item);
		oneRow.tvName.setText(item.getName());
		oneRow.tvDestination.setText(item.getDestinationAddress());
		// DateHelper formats the start time and the duration together into one line.
		oneRow.tvTime.setText(DateHelper.prettifyDates(item.getStartTime(), item.getLastTime()));
		// Both markers are set on every bind, so a recycled row keeps none from its last item.
		if (item.isCanceled()) {
			// Canceled takes precedence over warned: a canceled activity shows only the ruling
			// mark.
			oneRow.imgStatus.setImageResource(R.drawable.ruling);
			oneRow.imgStatus.setVisibility(View.VISIBLE);
		} else if (item.isWarn()) {
			oneRow.imgStatus.setImageResource(R.drawable.warn);
			oneRow.imgStatus.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the marker takes no space in the row.
			oneRow.imgStatus.setVisibility(View.GONE);
		}
		// Any count above zero shows the comment icon; zero or less hides it.
		oneRow.imgComment.setVisibility(item.getMsgCount() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Holder kept as the row's tag, so findViewById runs only when a row is inflated.
	 */
	private class ActivityListItem {
		public Avatar organizer;
		public TextView tvName;
		public TextView tvDestination;
		public TextView tvTime;
		public ImageView imgStatus;
		public ImageView imgComment;
	}
}
