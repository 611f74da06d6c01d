/*
 * Three wheels pick a day within a fixed window, an hour from 0 to 23 and a minute in steps of
 * ten. initialize must run first: it sets the window start to midnight daysBefore days before now,
 * fills the wheels and selects the initial time. getDatetime adds the wheel positions back onto
 * that start. Scrolling the day wheel snaps it forward, so days before today cannot stay selected.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.ArrayWheelAdapter;
import com.seltanex.dougua.helper.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wheels for picking a date, an hour and a minute in steps of ten.
 */
public class DatetimeWheel extends LinearLayout {

	private Calendar calendar;

	private WheelView wheelDate;
	private WheelView wheelHours;
	private WheelView wheelMinutes;
	
	/**
	 * The number of day entries, and how many of them come before today.
	 */
	private int totalDays;
	private int daysBefore;
	/**
	 * Now minus daysBefore days, in milliseconds; the day labels are computed from it.
	 */
	private long startTs;

	/**
	 * Field initialisers run after the super constructor, so getContext() is already available
	 * here.
	 */
	private final String DEFAULT_DATE_FORMAT = getContext().getString(R.string.format_date);	
	
	public DatetimeWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.choose_date, this, true);
		wheelDate = (WheelView)findViewById(R.id.date);
		wheelHours = (WheelView)findViewById(R.id.hours);
		wheelMinutes = (WheelView)findViewById(R.id.minutes);
	}
	
	public void initialize(Date initialTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(initialTime);
		initialize(calendar);
	}
	
	public void initialize(Calendar initialCalendar) {
		initialize(initialCalendar, 18, 3);
	}
	
	public void initialize(Calendar initialCalendar, int totalDays, int daysBefore) {
		this.totalDays = totalDays;
		this.daysBefore = daysBefore;
		calendar = Calendar.getInstance();

		// With the defaults (18, 3), the window runs from three days before today to fourteen days
		// after it.
		startTs = System.currentTimeMillis() - daysBefore * DateUtils.DAY_IN_MILLIS;
		calendar.setTimeInMillis(startTs);
		DateHelper.clearTimePart(calendar);
		
		setDateWheel();
		setTimeWheel();
		setDatetime(initialCalendar);
	}
	
	public void setDatetime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setDatetime(calendar);
	}

	public void setDatetime(Calendar calendar) {
		// Dates outside the window are ignored and leave the wheels as they were.
		int dayOffset = DateHelper.daysBetween(this.calendar, calendar, false);
		if (dayOffset < 0 || dayOffset >= totalDays)
			return;
		
		wheelDate.setCurrentItem(dayOffset);
		wheelHours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		// Minutes round down to the ten. For example, 14:37 selects hour 14 and minute item 3,
		// shown as 30.
		wheelMinutes.setCurrentItem(calendar.get(Calendar.MINUTE) / 10);
	}
	
	public Date getDatetime() {
		int dayOffset = wheelDate.getCurrentItem();
		int hours = wheelHours.getCurrentItem();
		int minutes = wheelMinutes.getCurrentItem();
		
		// Clones so that repeated calls don't shift the stored window start.
		Calendar temp = (Calendar)calendar.clone();
		temp.add(Calendar.DATE, dayOffset);
		temp.set(Calendar.HOUR_OF_DAY, hours);
		temp.set(Calendar.MINUTE, minutes * 10);

		return temp.getTime();
	}

	private void setDateWheel() {
		SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		String[] items = new String[totalDays]; 
		for (int i = 0; i < totalDays; i ++) {
			// Index daysBefore is labelled today and the next index tomorrow; every other index
			// shows its formatted date.
			if (i == daysBefore) {
				items[i] = getContext().getString(R.string.today);
			} else if (i == daysBefore + 1) {
				items[i] = getContext().getString(R.string.tommorrow);
			} else {
				items[i] = formatter.format(new Date(startTs + i * DateUtils.DAY_IN_MILLIS));
			}
		}

		wheelDate.setAdapter(new ArrayWheelAdapter(items));
		wheelDate.align_left = false;
		wheelDate.setCyclic(false);
		// Removes the listener before adding it, so calling initialize again doesn't register it
		// twice.
		wheelDate.removeScrollingListener(onWheelScrollListener);
		wheelDate.addScrollingListener(onWheelScrollListener);
	}
	
	private void setTimeWheel() {
		String[] items = new String[24]; 
		for (int i = 0; i < 24; i ++) {
			items[i] = Integer.toString(i);
		}
		
		wheelHours.setAdapter(new ArrayWheelAdapter(items));
		wheelHours.align_left = false;
		wheelHours.setCyclic(true);
		
		items = new String[6];
		for (int i = 0; i < 6; i ++) {
			items[i] = Integer.toString(i * 10);
		}
		
		wheelMinutes.setAdapter(new ArrayWheelAdapter(items));
		wheelMinutes.align_left = false;
		wheelMinutes.setCyclic(true);
	}
	
	private OnWheelScrollListener onWheelScrollListener = new OnWheelScrollListener() {
		
		@Override
		public void onScrollingStarted(WheelView wheel) {
			// Snaps back to today whenever the day wheel starts or stops on an earlier day. Past
			// days can be scrolled past but not kept.
			if (wheel.getCurrentItem() < daysBefore) {
				wheel.setCurrentItem(daysBefore, true);
			}
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			if (wheel.getCurrentItem() < daysBefore)
				wheel.setCurrentItem(daysBefore, true);
		}
	};
}
