// Stand-in for the Baidu map SDK 1.x, written from the app's calls; not the real SDK.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Keeps the items that a subclass hands over in populate, draws each one's marker (its own, else
 * the default) anchored at its point, the focused one on top, and hit-tests them on a tap.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the bottom centre of the drawable is its anchor. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		focus = null;
	}

	public void setFocus(Item item) {
		focus = item;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (Item item : items) {
			if (item != focus) {
				drawItem(canvas, mapView, item);
			}
		}
		if (focus != null && items.contains(focus)) {
			drawItem(canvas, mapView, focus);
		}
	}

	private void drawItem(Canvas canvas, MapView mapView, Item item) {
		Drawable marker = markerOf(item);
		if (marker != null) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), new Point());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, new Point());
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), at);
			if (hitTest(items.get(i), markerOf(items.get(i)), tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** True when (hitX, hitY), taken from the item's anchor pixel, lies inside the marker. */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker != null && marker.getBounds().contains(hitX, hitY);
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}
}
