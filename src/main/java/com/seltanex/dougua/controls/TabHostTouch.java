/*
 * Turns a horizontal fling into a move of one tab on an AnimationTabHost, wrapping at both ends,
 * and sets the swipe direction before each switch.
 */
package com.seltanex.dougua.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TabHostTouch extends GestureDetector.SimpleOnGestureListener {
	private AnimationTabHost mTabHost;

	private static final int ON_TOUCH_DISTANCE = 200;
	private static final int VELOCITY = 400;

	public TabHostTouch(AnimationTabHost tabHost) {
		mTabHost = tabHost;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;

		// A rightward swipe needs at least 200 px of travel to the right, more than 400 px/s, and
		// under 200 px of vertical drift; with 3 tabs on tab 0 it goes to tab 2.
		if (e1.getX() - e2.getX() <= -ON_TOUCH_DISTANCE && velocityX > VELOCITY
				&& Math.abs(e1.getY() - e2.getY()) < ON_TOUCH_DISTANCE) {
			// Switch to the tab with lower index.
			int currentTabID = mTabHost.getCurrentTab() - 1;
			mTabHost.setDirection(AnimationTabHost.RIGHT_FLING);
			if (currentTabID < 0)
				currentTabID = mTabHost.getTabCount() - 1;
			mTabHost.setCurrentTab(currentTabID);
			result = true;
		} else if (e1.getX() - e2.getX() >= ON_TOUCH_DISTANCE && velocityX < -VELOCITY
				&& Math.abs(e1.getY() - e2.getY()) < ON_TOUCH_DISTANCE) {
			// Switch to the tab with higher index.
			int currentTabID = mTabHost.getCurrentTab() + 1;
			// Moving past the last tab wraps to the first: with 3 tabs on tab 2 this goes to tab
			// 0.
			if (currentTabID >= mTabHost.getTabCount()) {
				currentTabID = 0;
			}
			mTabHost.setDirection(AnimationTabHost.LEFT_FLING);
			mTabHost.setCurrentTab(currentTabID);
			result = true;
		}
		// True consumes the fling; a slow, short or mostly vertical one returns false.
		return result;
	}
}
