/*
 * Callback that receives a view's new and old width and height.
 */
package com.seltanex.dougua.controls;

public interface OnSizeChangedListener {
	void onSizeChanged(int width, int height,
			int oldwidth, int oldheight);
}
