/*
 * A ListView that registers itself as its own scroll listener and calls a callback whenever the
 * index of the first visible row changes, passing whether it moved toward higher indexes.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class FirstItemInformableListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Starts at -1 so the first non-empty scroll always reports, with scrollingDown true.
	 */
	private int lastFirstVisibleItem = -1;
	
	public FirstItemInformableListView(Context context) {
		super(context);
		// A later setOnScrollListener call would replace this registration and stop the
		// notifications.
		super.setOnScrollListener(this);
	}
	
	public FirstItemInformableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}
	
	public FirstItemInformableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}
	
	public interface OnFirstVisibleItemChangedListener {
		void OnFirstVisibleItemChanged(int index, boolean scrollingDown);
	}
	
	private OnFirstVisibleItemChangedListener listener;
	
	public void setOnFirstVisibleItemChangedListener(OnFirstVisibleItemChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Scrolls over an empty adapter are ignored, so lastFirstVisibleItem keeps its old value.
		if (totalItemCount <= 0) return;
		if (firstVisibleItem == lastFirstVisibleItem) return;
		
		if (listener != null) {
			listener.OnFirstVisibleItemChanged(firstVisibleItem,
					firstVisibleItem > lastFirstVisibleItem);
		}
		
		lastFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Ignore
	}

}
