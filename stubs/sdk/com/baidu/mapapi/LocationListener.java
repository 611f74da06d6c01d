// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.location.Location;

/**
 * Receives location fixes from MKLocationManager on the main thread.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
