/*
 * Callback with no arguments for a refresh request.
 */
package com.seltanex.dougua.controls;

public interface OnRefreshListener {
	void onRefresh();
}
