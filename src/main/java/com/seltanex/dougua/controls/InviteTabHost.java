/*
 * A tab host that remembers the requested index and returns it from getCurrentTab, but shows page
 * 1 for both 1 and 2, so two logical tabs share one page.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class InviteTabHost extends AnimationTabHost {
	
	public InviteTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private int actualTabIndex = -1;
	
	@Override
	public int getCurrentTab() {
		return this.actualTabIndex;
	}
	
	@Override
	public void setCurrentTab(int index) {
		if (index != actualTabIndex) {
			actualTabIndex = index;
			super.setCurrentTab(index == 2 ? 1 : index);
			if (this.listener != null) {
				// The listener gets null instead of a tab id and must read getCurrentTab.
				this.listener.onTabChanged(null);
			}
		}
	}
	
	private TabHost.OnTabChangeListener listener;
	
	public void setMyTabChangedListener(TabHost.OnTabChangeListener listener) {
		this.listener = listener;
	}

}
