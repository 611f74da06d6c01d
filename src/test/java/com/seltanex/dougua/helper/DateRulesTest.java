/*
 * Checks DateHelper's parsing, its day-relative wording and its calendar-day count, and two
 * lookups in the app's Arrays class, after Global.initialize has been handed the application.
 */
package com.seltanex.dougua.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltanex.dougua.Arrays;
import com.seltanex.dougua.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The server's two date forms, and how a start and duration are told to the user. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {
	@Before
	public void initialize() {
		Global.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void createdAtIsReadInBothFormsAndWhatIsSavedReadsBack() {
		// A Z suffix and a numeric offset both parse, and 15:08 at +0800 is the same instant as
		// 07:08 UTC. A form with neither, an empty string and null all give null.
		Date utc = DateHelper.parse("2012-05-06T07:08:09Z");
		assertEquals(1336288089000L, utc.getTime());
		assertEquals(utc, DateHelper.parse("2012-05-06T15:08:09+0800"));
		assertEquals(utc, DateHelper.parse(DateHelper.toDateStringForSave(utc)));
		assertNull(DateHelper.parse("2012-05-06 07:08:09"));
		assertNull(DateHelper.parse(""));
		assertNull(DateHelper.parse(null));
	}

	@Test
	public void startsNearTodayAreNamedByCalendarDayAndOthersDatedWithTheDurationsLabel() {
		// Starts on yesterday, today or tomorrow are named by day word and time. 120, 1440 and
		// 4320 minutes read as labels, and 90 minutes reads as 1:30.
		assertEquals("今天 10:30, for 2 hours", DateHelper.prettifyDates(day(0, 10, 30), 120));
		assertEquals("明天 09:05, for 1:30", DateHelper.prettifyDates(day(1, 9, 5), 90));
		assertEquals("昨天 23:59, for 1 day", DateHelper.prettifyDates(day(-1, 23, 59), 1440));
		Date later = day(10, 18, 45);
		// Further starts show the date, with the year only when it differs from the current one.
		String date = new SimpleDateFormat(year(later) == year(new Date()) ? "MM-dd" : "yyyy-MM-dd").format(later);
		assertEquals(date + " 18:45, for 3 days", DateHelper.prettifyDates(later, 4320));
		// Zero minutes gives an empty label.
		assertEquals("", Arrays.transLastTime(0));
		assertEquals(2, Arrays.search(Arrays.LAST_TIMES_VALUES, 120));
		assertEquals(0, Arrays.search(Arrays.LAST_TIMES_VALUES, 90));

		// Calendar days, also across a daylight-saving change (New York, 10 March and 3 November 2024).
		Calendar sunday = at(2024, Calendar.MARCH, 10, 12), monday = at(2024, Calendar.MARCH, 11, 9);
		// daysBetween counts calendar days, not 24-hour spans, so Sunday noon to Monday 9 a.m. is
		// 21 hours but one day. The reversed order gives -1, or 1 when the third argument asks for
		// an absolute count.
		assertEquals(1, DateHelper.daysBetween(sunday, monday, false));
		assertEquals(-1, DateHelper.daysBetween(monday, sunday, false));
		assertEquals(1, DateHelper.daysBetween(monday, sunday, true));
		// 23:00 to midnight is one hour but crosses a date, so it counts as one day.
		assertEquals(1, DateHelper.daysBetween(at(2024, Calendar.NOVEMBER, 3, 23), at(2024, Calendar.NOVEMBER, 4, 0), false));
		// The calendars passed in are left unchanged by the count.
		assertEquals(12, sunday.get(Calendar.HOUR_OF_DAY));
	}

	private static Calendar at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		// clear drops the current time's seconds and milliseconds, so each calendar sits exactly
		// on the hour.
		c.clear();
		c.set(year, month, day, hour, 0);
		return c;
	}

	/** days from today at hour:minute. */
	private static Date day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Seconds are kept from the current time, so only the day, hour and minute are fixed.
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	private static int year(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}
}
