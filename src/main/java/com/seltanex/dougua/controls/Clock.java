/*
 * An analog clock whose hour and minute hand images rotate to a given time. Below the hands, a
 * text line shows the 24-hour time and a date label, and the whole clock can fade in and out. The
 * last target angles are kept in currentHour and currentMin, so each animation starts where the
 * previous one ended. The constructor animates to the current time.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.DateHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Clock control.
 */
public class Clock extends FrameLayout {

	public static final int COUNTER_CLOCK = -1;
	public static final int CLOCK = 1;

	/**
	 * Milliseconds of animation per degree of hand travel.
	 */
	public static final int SPEED = 1;
	
	/**
	 * Last target angles in degrees, within one turn (0 up to below 360). Each new animation
	 * starts from these.
	 */
	private float currentHour = 0.0f;
	private float currentMin = 0.0f;
	
	private ImageView imgHour;
	private ImageView imgMin;
	private TextView tvDatetime;

	private AlphaAnimation animationIn;
	private AlphaAnimation animationOut;
	
	private String dateFormat;
	/**
	 * Tracks the requested state, so repeated show or hide calls don't restart a fade.
	 */
	private boolean shown = true;
	
	public Clock(Context context) {
		this(context, null);
	}
	
	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.clock, this, true);
		imgHour = (ImageView)findViewById(R.id.imgHour);
		imgMin = (ImageView)findViewById(R.id.imgMin);
		tvDatetime = (TextView)findViewById(R.id.tvDatetime);
		animationIn = getAlphaAnimation(0.0f, 1.0f);
		animationOut = getAlphaAnimation(1.0f, 0.0f);
		dateFormat = context.getString(R.string.format_date);
		
		animateTo(new Date(), CLOCK);
	}
	
	public void show() {
		if (!shown) {
			startAnimation(animationIn);
			shown = true;
		}
	}

	public void hide() {
		if (shown) {
			startAnimation(animationOut);
			shown = false;
		}
	}
	
	/**
	 * Animate to time point.
	 * @param time Time to animate to.
	 * @param direction The direction of clock hand. Need to be Clock.CLOCK or Clock.COUNTER_CLOCK.
	 */
	public void animateTo(final Date time, int direction) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		// Calendar.HOUR is 0-11, which matches the twelve-hour dial.
		animateTo(calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), direction);
		CharSequence datetime = DateFormat.format("kk:mm", time);
		// Falls back to the format_date pattern when DateHelper returns no special label for the
		// date.
		String date = DateHelper.getSpecialDate(time, false);
		if (date == null)
			date = (String)DateFormat.format(dateFormat, time);
		tvDatetime.setText(Html.fromHtml(String.format("<b>%s</b><br/><font color='#aaaaaa'><b>%s</b></font>", datetime, date)));
	}
	
	/**
	 * Animate to certain target time point.
	 * @param hour The hour (0 to 11).
	 * @param minute The minute (0 to 59).
	 * @param direction The direction of clock hand. Need to be Clock.CLOCK or Clock.COUNTER_CLOCK.
	 */
	private void animateTo(int hour, int minute, int direction) {
		// The hour hand moves 30 degrees per hour plus half a degree per minute. For example, 3:30
		// gives 90 + 15 = 105 for the hour hand and 180 for the minute hand.
		float toHour = hour * 30 + minute * 0.5f;
		float toMin = minute * 6;
		
		float startHour = toHour;
		float startMin = toMin;
		// Shifts the target by a full turn so the hands always travel in the requested direction
		// from the current angle. For example, going clockwise from minute angle 300 to 60, the
		// target 60 < 300 becomes 420, a 120-degree sweep.
		if (direction == CLOCK) {
			if (startHour < currentHour)
				startHour += 360;
			if (startMin < currentMin)
				startMin += 360;
		} else {
			if (startHour > currentHour)
				startHour -= 360;
			if (startMin > currentMin)
				startMin -= 360;
		}
		
		// Both hands share one duration set by the larger sweep, so they finish together. At SPEED
		// 1, a 120-degree sweep takes 120 ms.
		float degrees = Math.max(Math.abs(startHour - currentHour), Math.abs(startMin - currentMin));
		long time = (long)(degrees * SPEED);
		
		imgHour.startAnimation(getRotateAnimation(currentHour, startHour, time));
		imgMin.startAnimation(getRotateAnimation(currentMin, startMin, time));
		
		// Stores the unshifted targets, so the angles stay within one turn for the next call.
		currentHour = toHour;
		currentMin = toMin;
	}
	
	private RotateAnimation getRotateAnimation(float fromDegree, float toDegree, long duration) {
		RotateAnimation animation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(duration);
		// Fill-after keeps the hand drawn at its end angle once the animation stops, since the
		// view itself is never rotated.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		
		return animation;
	}
	
	private AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha) {
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(300);
		anim.setAnimationListener(onAlphaAnimationed);
		return anim;
	}

	private Animation.AnimationListener onAlphaAnimationed = new Animation.AnimationListener() {
		
		// The clock becomes visible as soon as a fade-in starts, and invisible only after a
		// fade-out ends, so both fades are seen.
		public void onAnimationStart(Animation animation) {
			if (animation == animationIn) {
				setVisibility(View.VISIBLE);
			}
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationEnd(Animation animation) {
			if (animation == animationOut) {
				setVisibility(View.INVISIBLE);
			}
		}
	};
}
