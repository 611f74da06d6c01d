/*
 * A clickable frame holding one image that spins while a refresh runs. A click or startRefresh
 * starts the spin, sets loading and calls the listener; onRefreshComplete stops the spin and
 * allows the next refresh. The loading flag is the only state that ties these calls together.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltanex.dougua.R;

public class RefreshButton extends FrameLayout {
	private ImageView image;
	
	private RotateAnimation animation;
	private OnRefreshListener onRefreshListener;
	private boolean loading = false;
	
	public RefreshButton(Context context) {
		super(context);
		initialize(context);
	}
	
	public RefreshButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.refresh_button, this, true);
		
		image = (ImageView) findViewById(R.id.img);
		
		// One turn every 750 ms at constant speed about the image centre, repeating until
		// onRefreshComplete clears it.
		animation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(750);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		
		// The listener field is already set here: field initializers run before the constructor
		// body, and this method is called from the constructors.
		setOnClickListener(listener);
	}
	
	/**
	 * With no listener set, a refresh only spins until onRefreshComplete is called.
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}
	
	/**
	 * Repeat calls while loading are ignored. The flag is set before the listener runs, so a
	 * listener may call onRefreshComplete at once.
	 */
	public void startRefresh() {
		if (!loading) {
			image.startAnimation(animation);
			loading = true;
			if (onRefreshListener != null)
				onRefreshListener.onRefresh();
		}
	}
	
	/**
	 * Works whether or not a refresh is running; it only clears the spin and the flag.
	 */
	public void onRefreshComplete() {
		image.clearAnimation();
		loading = false;
	}
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startRefresh();
		}
	};
}
