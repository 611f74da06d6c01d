/*
 * Builds the centred, transparent text views used as tab labels, coloured by whether the tab is
 * selected.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class TabHelper {
	public static final int COLOR_SELECTED = 0xFFF8B62D;
	public static final int COLOR_NORMAL = 0xFFB5B5B6;
	
	public static TextView getTabTextView(Context context, int tabName) {
		return getTabTextView(context, tabName, false);
	}
	
	/**
	 * tabName is a string resource id; the white shadow has radius 1 and sits 2 px below the text.
	 */
	public static TextView getTabTextView(Context context, int tabName, boolean selected) {
		TextView tv = new TextView(context);
		tv.setText(tabName);
		tv.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setShadowLayer(1, 0, 2, Color.WHITE);
		return tv;
	}
}
