// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

/**
 * Only named by the app as a parameter type of MKSearchListener.
 */
public class MKTransitRouteResult {
}
