// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks places up by name through the Android Geocoder and answers on the main thread: error 0
 * with the places found, 100 when there are none, 2 when the lookup failed.
 */
public class MKSearch {
	private static final int TYPE_POI_LIST = 11;
	private static final int MAX_RESULTS = 10;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Geocoder geocoder;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.geocoder = manager.geocoder;
		this.listener = listener;
		return true;
	}

	public int poiSearchInCity(String city, String key) {
		search(city + " " + key, null, 0);
		return 0;
	}

	/** With no centre the search goes by the name alone. */
	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		search(key, center, radius);
		return 0;
	}

	private void search(String name, final GeoPoint center, final int radius) {
		geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
				for (Address a : addresses) {
					if (a.hasLatitude() && a.hasLongitude() && (center == null || distance(center, a) <= radius)) {
						MKPoiInfo poi = new MKPoiInfo();
						poi.name = a.getFeatureName();
						poi.address = a.getAddressLine(0);
						poi.pt = new GeoPoint((int) (a.getLatitude() * 1E6), (int) (a.getLongitude() * 1E6));
						pois.add(poi);
					}
				}
				answer(new MKPoiResult(pois), pois.isEmpty() ? 100 : 0);
			}

			@Override
			public void onError(String message) {
				answer(null, 2);
			}
		});
	}

	private void answer(final MKPoiResult result, final int error) {
		mainHandler.post(() -> listener.onGetPoiResult(result, TYPE_POI_LIST, error));
	}

	private static float distance(GeoPoint center, Address a) {
		float[] meters = new float[1];
		Location.distanceBetween(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6, a.getLatitude(), a.getLongitude(), meters);
		return meters[0];
	}
}
