// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;
import android.location.LocationManager;

/**
 * The map engine. Location updates reach the app only while it is started; searches go to the
 * Android Geocoder.
 */
public class BMapManager {
	final Geocoder geocoder;
	private final MKLocationManager locationManager;

	public BMapManager(Context context) {
		Context app = context.getApplicationContext();
		geocoder = new Geocoder(app);
		locationManager = new MKLocationManager((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Ignores key and listener, always true; the SDK verifies the key and tells the listener.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		locationManager.setActive(true);
		return true;
	}

	public boolean stop() {
		locationManager.setActive(false);
		return true;
	}

	public void destroy() {
		stop();
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
