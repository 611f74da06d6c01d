/*
 * Holds a short-lived flag that one back press sets and a main-thread timer clears, so a second
 * press can be told apart.
 */
package com.seltanex.dougua.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * "Press back again to exit": after doExitInOneSecond, isExit is true for about one second.
 */
public class Exit {
	private volatile boolean exit = false;

	public boolean isExit() {
		return exit;
	}

	public void doExitInOneSecond() {
		exit = true;
		// Each call posts its own reset and none is cancelled, so the flag clears one second after
		// the earliest pending call, even when called again meanwhile.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				exit = false;
			}
		}, 1000);
	}
}
