/*
 * A spinner made of two stacked images that turn in opposite directions without end; they start as
 * soon as the view is built, and stop hides the view and halts both.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltanex.dougua.R;

public class ProgressBar extends FrameLayout {
	private ImageView imgClockwise;
	private ImageView imgCounterClockwise;

	private RotateAnimation animationClockwise;
	private RotateAnimation animationCounterClockwise;

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.progressbar, this, true);
		imgClockwise = (ImageView) findViewById(R.id.imgClockwise);
		imgCounterClockwise = (ImageView) findViewById(R.id.imgCounterClockwise);

		// The style attribute is read as raw XML text, so only this exact value picks the small
		// images; any other style keeps the layout's images.
		if (attrs != null) {
			String style = attrs.getAttributeValue(null, "style");
			if ("?android:attr/progressBarStyleSmall".equalsIgnoreCase(style)) {
				imgClockwise.setImageResource(R.drawable.progress_clockwise_s);
				imgCounterClockwise.setImageResource(R.drawable.progress_counterclockwise_s);
			}
		}
		
		initialize();
	}

	private void initialize() {
		animationClockwise = getRotateAnimation(360f);
		animationCounterClockwise = getRotateAnimation(-360f);

		imgClockwise.startAnimation(animationClockwise);
		imgCounterClockwise.startAnimation(animationCounterClockwise);
	}

	/**
	 * Hides the view first, then clears both animations, so the images stop and take no space.
	 */
	public void stop() {
		setVisibility(GONE);
		imgClockwise.clearAnimation();
		imgCounterClockwise.clearAnimation();
	}

	/**
	 * One full turn every 750 ms at constant speed about the image centre, repeated forever;
	 * passing -360 gives the counter-clockwise turn.
	 */
	private RotateAnimation getRotateAnimation(float toDegrees) {
		RotateAnimation rotateAnimation = new RotateAnimation(0, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(750);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		// The fill settings keep the last rotated frame applied once the animation ends.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setFillEnabled(true);

		return rotateAnimation;
	}
}
