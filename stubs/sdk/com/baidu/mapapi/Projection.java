// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * Web-Mercator conversion between points and pixels of a MapView, whose centre is the map centre.
 */
public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double size = worldSize();
		out.x = (int) Math.round((worldX(in) - worldX(view.center)) * size + view.getWidth() / 2.0);
		out.y = (int) Math.round((worldY(in) - worldY(view.center)) * size + view.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		double wx = worldX(view.center) + (x - view.getWidth() / 2.0) / size;
		double wy = worldY(view.center) + (y - view.getHeight() / 2.0) / size;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy) * 2 * Math.PI)) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx - 0.5) * 360 * 1E6));
	}

	private double worldSize() {
		return Math.scalb(256.0, view.zoom);
	}

	/** Longitude as a fraction of the world width, 0 at 180 W. */
	private static double worldX(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360 + 0.5;
	}

	/** Latitude as a fraction of the world height, 0 at the top. */
	private static double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
