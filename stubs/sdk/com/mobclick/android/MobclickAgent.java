// Stand-in for the Umeng analytics SDK, written from the app's calls; not the real SDK.
package com.mobclick.android;

import android.content.Context;

/**
 * Analytics and update checks; every call does nothing here.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void update(Context context, long intervalMillis) {
	}
}
