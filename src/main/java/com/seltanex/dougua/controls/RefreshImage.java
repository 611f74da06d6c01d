/*
 * An image view that spins itself while a refresh runs, with the same start and complete pairing
 * as RefreshButton, but the view itself turns and one turn takes 1000 ms.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RefreshImage extends ImageView {
	private RotateAnimation animation;
	private OnRefreshListener onRefreshListener;
	private boolean loading = false;
	
	public RefreshImage(Context context) {
		super(context);
		initialize(context);
	}
	
	public RefreshImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		// Turns about its own centre once a second and repeats until onRefreshComplete clears it.
		animation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		// The click listener field is set before the constructor body runs, so it is not null
		// here.
		setOnClickListener(listener);
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}
	
	/**
	 * Ignored while loading. Loading is set before the listener runs, so the listener may call
	 * onRefreshComplete at once.
	 */
	public void startRefresh() {
		if (!loading) {
			startAnimation(animation);
			loading = true;
			if (onRefreshListener != null)
				onRefreshListener.onRefresh();
		}
	}
	
	/**
	 * Clears the spin and the flag even when no refresh is running.
	 */
	public void onRefreshComplete() {
		clearAnimation();
		loading = false;
	}
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startRefresh();
		}
	};
}
