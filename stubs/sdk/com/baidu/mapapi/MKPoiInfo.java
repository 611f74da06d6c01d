// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

/**
 * One place found by MKSearch.
 */
public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
