/*
 * Keeps one lazily created service that owns a map manager and its location manager, both started
 * in the constructor. After startLocationUpdates registers the listener, each non-null fix is
 * stored on the instance and passed to updateLocation. On a background thread, updateLocation
 * either answers a request left by updateLoationNow or reverse-geocodes the fix and reports it
 * through User.updateLocation and Global.updateLocation. stopService tears everything down and
 * clears the instance, so the next getInstance builds a new one.
 */
package com.seltanex.dougua.helper;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Handler;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.models.User;

import java.io.IOException;
import java.util.List;

public class LocationService {
    private static final String LOGTAG = LogHelper.makeLogTag(LocationService.class);

	/**
	 * Stores each fix on the shared instance before forwarding it, so updateLoationNow can later
	 * answer at once.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				instance.location = location;
				updateLocation(location);
			}
		}
	};

	private static LocationService instance = null;
	private BMapManager manager;
	private MKLocationManager locationManager;
	private boolean isLocationStarted;
	private boolean isMapStarted;
	/**
	 * Lock object for the double-checked creation in getInstance.
	 */
	private static Object locker = new Object();
	/**
	 * Built with no looper argument, so it binds to the thread that creates the service; geocoded
	 * results are posted through it.
	 */
	private Handler handler = new Handler();
	private Location location;
	/**
	 * aid, uid and positionHandler form one pending request, filled only while no fix is known and
	 * cleared after the next update answers it.
	 */
	private int aid;
	private int uid;
	private Handler positionHandler;

	private LocationService(Context context) {
		manager = new BMapManager(context);
		manager.init("YOUR_BAIDU_MAP_KEY", null);
		manager.start();
		isMapStarted = true;
		locationManager = manager.getLocationManager();
		locationManager.setNoitifyInternal(500, 60);
		locationManager.enableProvider(1);
		// Left false so the first startLocationUpdates call registers the listener.
		isLocationStarted = false;
	}

	/**
	 * please call stop when program is stopped
	 * @param context
	 * @return
	 */
	public static LocationService getInstance(Context context) {
		// The second null check inside the lock stops two threads from both building an instance.
		if (instance == null) {
			synchronized(locker) {
				if (instance == null) {
					instance = new LocationService(context);
				}
			}
		}

		return instance;
	}

	public static BMapManager getMapManager(Context c) {
		return getInstance(c).manager;
	}

	public static void startMapManager(Context c) {
		getInstance(c).startMapManager();
	}

	/**
	 * Does nothing when no instance exists; unlike the start methods, it never creates one.
	 */
	public static void stopMapManager() {
		if (instance != null) {
			instance.manager.stop();
			instance.isMapStarted = false;
		}
	}

	public static void startLocationUpdates(Context context) {
		getInstance(context).startLocationUpdates();
	}

	/**
	 * sends the known location now, otherwise on the next location update
	 * @param aid
	 * @param uid
	 * @param handler
	 */
	public void updateLoationNow(int aid, int uid, Handler handler) {
        // With no known fix the request is parked, replacing any earlier pending one.
        if(location != null)
		    User.updateLocation(location, aid, uid, handler);
        else {
            this.aid = aid;
            this.uid = uid;
            this.positionHandler = handler;
        }
	}

	/**
	 * Once the instance is null, later getInstance calls build and start a new manager.
	 */
	public static void stopService() {
		if (instance != null) {
			instance.locationManager.removeUpdates(instance.mLocationListener);
			instance.locationManager = null;
			instance.manager.stop();
			instance.manager.destroy();
			instance.manager = null;
			instance = null;
		}
	}

	private void startMapManager() {
		if (!isMapStarted) {
			manager.start();
			isMapStarted = true;
		}
	}

	/**
	 * Removing the listener before requesting keeps it from being registered twice; the flag makes
	 * repeat calls no-ops for this instance.
	 */
	public void startLocationUpdates() {
		startMapManager();
		if (!isLocationStarted) {
			locationManager.removeUpdates(instance.mLocationListener);
			locationManager.requestLocationUpdates(instance.mLocationListener);
			isLocationStarted = true;
		}
	}

	private void updateLocation(final Location location) {
		if (location != null) {
			new Thread() {
				@Override
				public void run() {
                    // A pending request takes the fix and skips geocoding for this update.
                    if(positionHandler != null) {
                        User.updateLocation(location, aid, uid, positionHandler);
                        positionHandler = null;
                        return;
                    }

					List<Address> addresses = null;
					try {
						addresses = GeoLocationHelper.getFromLocation(location.getLatitude(), location.getLongitude());
					} catch (IOException e) {
						LogHelper.e(LOGTAG, "geo:" + e.getMessage());
					}

					// Only the first address is used; if geocoding fails or finds nothing, the fix
					// is still reported without an address.
					if (addresses != null && addresses.size() > 0) {
						com.seltanex.dougua.models.Location loc = new com.seltanex.dougua.models.Location(addresses.get(0));
						User.updateLocation(location, addresses.get(0), handler);
						Global.updateLocation(location, loc.city);
					}
					else {
						User.updateLocation(location, null, handler);
						Global.updateLocation(location);
					}
				}
			}.start();
		}
	}
}
