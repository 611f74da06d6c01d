/*
 * Shows one map pin the user can drag. pinAt replaces the item and pans the map to it. A touch
 * that hits the marker hides the pin, because size drops to 0, and shows the ImageView in its
 * place, moved by layout margins to follow the finger. On release, the lift point less the grab
 * offset becomes the new pin. pinAt must run before any touch, since onTouchEvent reads item.
 */
package com.seltanex.dougua.controls;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.helper.GeoLocationHelper;

public class DraggableOverlay extends ItemizedOverlay<OverlayItem> {
	
	private MapView mapView;
	private ImageView imgDrag;
	private OverlayItem item;
	private Drawable marker;
	/**
	 * Half the width and the full height of the drag image, so its bottom centre sits on the given
	 * point, like the boundCenterBottom marker.
	 */
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private boolean dragging = false;
	
	public DraggableOverlay(Drawable defaultMarker, MapView mapView,
			ImageView imgDrag) {
		super(boundCenterBottom(defaultMarker));
		marker = boundCenterBottom(defaultMarker);
		this.mapView = mapView;
		this.imgDrag = imgDrag;
		
		xDragImageOffset = imgDrag.getDrawable().getIntrinsicWidth() / 2;
		yDragImageOffset = imgDrag.getDrawable().getIntrinsicHeight();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow)
			super.draw(canvas, mapView, shadow);
	}

	@Override
	protected OverlayItem createItem(int index) {
		return item;
	}
	
	@Override
	public int size() {
		// Returning 0 while dragging hides the pin; populate is called after each change of
		// dragging so the overlay rereads the count.
		return (dragging ? 0 : 1);
	}
	
	public GeoPoint getPoint() {
		return item.getPoint();
	}
	
	public void pinAt(double latitude, double longitude) {
		pinAt(GeoLocationHelper.getGeoPoint(latitude, longitude));
	}
	
	public void pinAt(GeoPoint gp) {
		item = new OverlayItem(gp, null, null);
		populate();
		mapView.getController().animateTo(gp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;
		
		if (action == MotionEvent.ACTION_DOWN) {
			Point p = new Point(0, 0);
			mapView.getProjection().toPixels(item.getPoint(), p);
			
			if (hitTest(item, marker, x - p.x, y - p.y)) {
				result = true;
				dragging = true;
				populate();
				// Zeroed so the image first covers the pin exactly, then set to the grab distance
				// so later moves keep the finger at the same spot on the image.
				xDragTouchOffset = 0;
				yDragTouchOffset = 0;
				setDragImagePosition(p.x, p.y);
				imgDrag.setVisibility(View.VISIBLE);
				
				xDragTouchOffset = x - p.x;
				yDragTouchOffset = y - p.y;
			}
		}
		else if (action == MotionEvent.ACTION_MOVE && dragging) {
			setDragImagePosition(x, y);
			result = true;
		}
		else if (action == MotionEvent.ACTION_UP && dragging) {
			result = true;
			dragging = false;
			imgDrag.setVisibility(View.GONE);
			// Removing the grab offset puts the pin's anchor, not the fingertip, at the new point.
			GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset);
			item = new OverlayItem(pt, null, null);
			populate();
		}
		
		if (result == false) {
			result = super.onTouchEvent(event, mapView);
		}
		
		return result;
	}
	
	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgDrag.getLayoutParams();
		lp.topMargin = y - yDragImageOffset - yDragTouchOffset;
		// The bottom centre lands at (x - xDragTouchOffset, y - yDragTouchOffset), measured from a
		// right edge at widthPixels. With widthPixels 480, x 200, half width 20 and offset 5,
		// rightMargin is 265, so the right edge is at 215 and the centre at 195.
		lp.rightMargin = Global.widthPixels - xDragImageOffset + xDragTouchOffset - x;
		imgDrag.setLayoutParams(lp);
	}

}
