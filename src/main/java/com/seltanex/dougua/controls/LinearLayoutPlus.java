/*
 * Forwards each size change of the layout to one registered listener after the normal handling, so
 * a screen can react when its window is resized.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports its size changes, such as when the soft keyboard opens or closes.
 */
public class LinearLayoutPlus extends LinearLayout {
	private OnSizeChangedListener onSizeChangedListener;

	/**
	 * Only the XML inflation constructor exists, so this view is created from layouts.
	 */
	public LinearLayoutPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		// A new listener replaces the old one; null stops the reports.
		onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null)
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
}
