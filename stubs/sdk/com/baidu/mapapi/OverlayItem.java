// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point, a title and an optional own marker. The snippet the
 * constructor takes is not kept, as nothing reads it.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
