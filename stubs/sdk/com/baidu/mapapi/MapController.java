// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

/**
 * Moves and zooms its MapView. Levels run from 3 to 18, each doubling a 256 px world.
 */
public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public int setZoom(int zoom) {
		view.zoom = Math.max(3, Math.min(18, zoom));
		view.invalidate();
		return view.zoom;
	}

	public void setCenter(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	/**
	 * Jumps at once here; the SDK's map animates there.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
