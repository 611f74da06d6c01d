/*
 * Pairs a header's layout with its text view.
 */
package com.seltanex.dougua.adapters;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ListHeader {
	public LinearLayout layout;
	public TextView tv;
}
