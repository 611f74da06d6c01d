/*
 * Keeps the fixed duration choices of an activity, in minutes, with their display labels, and the
 * weekday names, and turns a duration value into a list index or a label.
 */
package com.seltanex.dougua;

/**
 * Duration choices of an activity and weekday names. The labels come from R.array.last_times and
 * R.array.weeks and are filled in by Global.initialize.
 */
public class Arrays {
	/** Duration labels, parallel to LAST_TIMES_VALUES. */
	public static String[] LAST_TIMES;
	/** Durations in minutes, the last_time values sent to the server. */
	public static final int[] LAST_TIMES_VALUES = {30, 60, 120, 180, 240, 360, 480, 720, 1440, 2880, 4320};
	/** Weekday names, Sunday first. */
	public static String[] WEEK;

	/**
	 * Index of value in array, or 0 when it is not there.
	 */
	public static int search(int[] array, int value) {
		// A linear scan: search(LAST_TIMES_VALUES, 120) gives 2.
		for (int i = 0; i < array.length; i++)
			if (array[i] == value)
				return i;
		return 0;
	}

	/**
	 * The label of a duration in minutes; a duration with no label is shown as hours:minutes, and
	 * none (0) as "".
	 */
	public static String transLastTime(int lastTime) {
		// LAST_TIMES must have been filled by Global.initialize first, since a listed value such
		// as 60 reads its label from it; 90 is not listed and falls through to give "1:30".
		for (int i = 0; i < LAST_TIMES_VALUES.length; i++)
			if (LAST_TIMES_VALUES[i] == lastTime)
				return LAST_TIMES[i];
		return lastTime <= 0 ? "" : String.format("%d:%02d", lastTime / 60, lastTime % 60);
	}
}
