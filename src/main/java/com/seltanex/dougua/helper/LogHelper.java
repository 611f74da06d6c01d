/*
 * Wraps android.util.Log so that every call writes only when the mDebug constant is true. Because
 * it is false, each method does nothing, and the format overloads never call String.format.
 * makeLogTag uses the class's simple name as the tag.
 */
package com.seltanex.dougua.helper;

import android.util.Log;

public class LogHelper {
	/**
	 * Compile-time switch; setting it to true turns on every log level at once.
	 */
	private static final boolean mDebug = false;

	public static String makeLogTag(Class clz) {
		return clz.getSimpleName();
	}

	public static void i(String tag, String message) {
		if(mDebug)
			Log.i(tag, message);
	}

	public static void i(String tag, String format, Object... args) {
		if(mDebug)
			Log.i(tag, String.format(format, args));
	}

	public static void d(String tag, String message) {
		if(mDebug)
			Log.d(tag, message);
	}

	public static void d(String tag, String format, Object... args) {
		if(mDebug)
			Log.d(tag, String.format(format, args));
	}

	public static void e(String tag, String message) {
		if(mDebug)
			Log.e(tag, message);
	}

	public static void e(String tag, String format, Object... args) {
		if(mDebug)
			Log.e(tag, String.format(format, args));
	}

	public static void e(String tag, String msg, Throwable e) {
		if(mDebug)
			Log.e(tag, msg, e);
	}

	public static void w(String tag, String format, Object... args) {
		if(mDebug)
			Log.w(tag, String.format(format, args));
	}

	public static void v(String tag, String format, Object... args) {
		if(mDebug)
			Log.v(tag, String.format(format, args));
	}
}
