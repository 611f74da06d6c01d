/*
 * Plain JUnit tests, without Robolectric, of Util, Converter and GeoLocationHelper. Some set
 * Global's static density and screen fields directly, and those values stay set for any later test
 * in the same run.
 */
package com.seltanex.dougua.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.dougua.Global;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The pure rules of helper/: pinyin search, URLs and pixels, lenient parsing and the map's geometry. */
public class HelperRulesTest {

	@Test
	public void searchKeysMatchAsACaseFreeSubsequence() {
		// Each key letter must be found after the previous match, ignoring case: zs matches Z…S,
		// but ca fails because a comes before c.
		assertTrue(Util.IsMatch("ZhangSan", "zs"));
		assertTrue(Util.IsMatch("abc", "AC"));
		assertFalse(Util.IsMatch("abc", "ca"));
		// A repeated key letter needs as many occurrences in the text, and a key longer than what
		// is left fails.
		assertFalse(Util.IsMatch("ab", "abb"));
		assertFalse(Util.IsMatch("ab", "abc"));
		assertTrue(Util.IsMatch("banana", "aaa"));
		// A null text matches only the empty key.
		assertTrue(Util.IsMatch(null, ""));
		assertFalse(Util.IsMatch(null, "a"));
	}

	@Test
	public void urlsJoinWithOneSlashAndDpUsesTheDensityNotTheFontScale() {
		// Exactly one slash goes between parts whether or not the base ends with one, and a null
		// base yields a leading slash.
		assertEquals("http://h/activities/3/ruling", Util.joinUrl("http://h/", "activities", "3", "ruling"));
		assertEquals("http://h/users", Util.joinUrl("http://h", "users"));
		assertEquals("/users", Util.joinUrl(null, "users"));
		Global.density = 1.5f;
		Global.scaledDensity = 2f;
		// dpToPx uses density, not scaledDensity: 56 × 1.5 = 84, and 3 × 1.5 = 4.5 gives 4, so the
		// half is dropped.
		assertEquals(84, Util.dpToPx(56));
		assertEquals(4, Util.dpToPx(3));
	}

	@Test
	public void md5IsThirtyTwoHexDigitsWithLeadingZeros() {
		// The digest of empty input contains bytes below 16, and these show as two digits, as in
		// 00 and 04.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.MD5(""));
	}

	@Test
	public void convertersGiveTheDefaultForWhatTheyCannotRead() {
		assertEquals(12, Converter.parseInt("12", -1));
		// Decimals, values past the int range and blanks all fall back to the default.
		assertEquals(-1, Converter.parseInt("1.5", -1));
		assertEquals(-1, Converter.parseInt("3000000000", -1));
		assertEquals(-1, Converter.parseInt(" ", -1));
		assertEquals(-255.5, Converter.parseDouble("-255.5", 0), 0);
		assertEquals(7, Converter.parseDouble("abc", 7), 0);
		// The two-argument form needs both a date and a time to the minute, so a date alone gives
		// the default. The three-argument form takes its own pattern, and both read in the default
		// time zone, as GregorianCalendar does.
		Date when = Converter.parseDate("2012-05-06 07:08", null);
		assertEquals(new GregorianCalendar(2012, Calendar.MAY, 6, 7, 8).getTime(), when);
		assertNull(Converter.parseDate("2012-05-06", null));
		assertEquals(new GregorianCalendar(1990, Calendar.FEBRUARY, 3).getTime(),
				Converter.parseDate("1990-02-03", "yyyy-MM-dd", null));
	}

	@Test
	public void coordinatesAreBoundedAndDistancesFollowTheEarthsCurve() {
		// The limits are inclusive, ±90 latitude and ±180 longitude, and -255, -255 is outside
		// them.
		assertTrue(GeoLocationHelper.isValid(90, -180));
		assertTrue(GeoLocationHelper.isValid(-90, 180));
		assertFalse(GeoLocationHelper.isValid(90.01, 0));
		assertFalse(GeoLocationHelper.isValid(0, -180.01));
		assertFalse(GeoLocationHelper.isValid(-255, -255));

		// With this equatorial radius, one degree along the equator is 2πr/360, about 111 km,
		// exactly after truncation. The quarter and half turns allow one metre for rounding.
		double r = 6378137.0;
		assertEquals((int) (2 * Math.PI * r / 360), GeoLocationHelper.distanceBetween(0, 0, 0, 1));
		assertEquals((int) (Math.PI * r / 2), GeoLocationHelper.distanceBetween(0, 0, 90, 0), 1);
		assertEquals((int) (Math.PI * r), GeoLocationHelper.distanceBetween(0, -90, 0, 90), 1);
		// Distance is the same in both directions, and zero for one point.
		assertEquals(GeoLocationHelper.distanceBetween(39.9, 116.4, 31.2, 121.5),
				GeoLocationHelper.distanceBetween(31.2, 121.5, 39.9, 116.4));
		assertEquals(0, GeoLocationHelper.distanceBetween(31.2, 121.5, 31.2, 121.5));
	}

	/** The zoom level is the closest one whose screen still holds both spans. */
	@Test
	public void zoomLevelIsTheClosestThatFitsBothSpansOnScreen() {
		// Sets a 480 by 800 screen, and these static fields stay set afterwards.
		Global.widthPixels = 480;
		Global.heightPixels = 800;
		// x: longitude, y: latitude, in microdegrees.
		int[][] bounds = { { 116300000, 116320000, 39970000, 39980000 }, { 116300000, 116301000, 39900000, 40100000 },
				{ 100000000, 120000000, 30000000, 31000000 } };
		for (int[] b : bounds) {
			int zoom = GeoLocationHelper.calculateZoomLevel(b[0], b[1], b[2], b[3]);
			// Width is measured along the equator and height along the prime meridian, so both
			// spans are in metres.
			double width = GeoLocationHelper.distanceBetween(0, b[0] / 1e6, 0, b[1] / 1e6);
			double height = GeoLocationHelper.distanceBetween(b[2] / 1e6, 0, b[3] / 1e6, 0);
			// At zoom z, the equator's 40075004 m spans 256 pixels times 2^z, so one pixel covers
			// that many metres divided by 256 and by 2^z.
			double metresPerPixel = 40075004.0 / 256 / Math.pow(2, zoom);
			assertTrue("fits at " + zoom, 480 * metresPerPixel > width && 800 * metresPerPixel > height);
			// At the next zoom a pixel covers half as much, and then at least one span must no
			// longer fit.
			assertTrue("no closer fits", 480 * metresPerPixel / 2 <= width || 800 * metresPerPixel / 2 <= height);
		}
	}
}
