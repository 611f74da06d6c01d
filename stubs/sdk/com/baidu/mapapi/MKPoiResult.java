// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * The places found by one MKSearch.
 */
public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	public int getCurrentNumPois() {
		return pois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
