// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the fixes of Android's LocationManager, from the chosen provider and on the main
 * thread, to the app's listeners while the BMapManager is started.
 */
public class MKLocationManager {
	private final LocationManager system;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private String provider = LocationManager.NETWORK_PROVIDER;
	private long minIntervalMillis;
	private boolean active;

	MKLocationManager(LocationManager system) {
		this.system = system;
	}

	/** Fixes are passed on at least minSeconds apart. */
	public void setNoitifyInternal(int maxSeconds, int minSeconds) {
		minIntervalMillis = minSeconds * 1000L;
	}

	/** 1 is the network provider, 0 GPS. */
	public void enableProvider(int provider) {
		this.provider = provider == 1 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
	}

	public void requestLocationUpdates(LocationListener listener) {
		removeUpdates(listener);
		android.location.LocationListener forward = listener::onLocationChanged;
		listeners.put(listener, forward);
		if (active) {
			register(forward);
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			system.removeUpdates(forward);
		}
	}

	void setActive(boolean on) {
		if (on != active) {
			for (android.location.LocationListener forward : listeners.values()) {
				if (on) {
					register(forward);
				} else {
					system.removeUpdates(forward);
				}
			}
			active = on;
		}
	}

	private void register(android.location.LocationListener forward) {
		system.requestLocationUpdates(provider, minIntervalMillis, 0f, forward, Looper.getMainLooper());
	}
}
