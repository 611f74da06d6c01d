// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

/**
 * Receives the answers of MKSearch on the main thread.
 */
public interface MKSearchListener {
	void onGetPoiResult(MKPoiResult result, int type, int error);

	void onGetAddrResult(MKAddrInfo result, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);
}
