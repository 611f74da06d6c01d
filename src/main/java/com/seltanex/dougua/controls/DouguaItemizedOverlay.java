/*
 * A Baidu map overlay that holds avatar markers and one shared popup window. Items live in
 * mOverlays, and every change calls populate() so the base class re-reads them through size() and
 * createItem(). Tapping a marker shows the popup for that item, and tapping elsewhere on the map
 * dismisses it. Each draw repositions the popup along with the map.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.seltanex.dougua.models.Joining;

import java.util.ArrayList;

public class DouguaItemizedOverlay extends ItemizedOverlay<AvatarOverlayItem> {

	private ArrayList<AvatarOverlayItem> mOverlays = new ArrayList<AvatarOverlayItem>();
    public MapPopupWindow popupWindow;

	public DouguaItemizedOverlay(Context context, MapView mapView) {
		// Passes no default marker; markers come from the drawables given to addOverlay.
		super(null);
		popupWindow = MapPopupWindow.create(context, mapView);
	}

	public void clear() {
		mOverlays.clear();
		populate();
	}

    public void addOverlay(GeoPoint point, Drawable drawable, String title) {
        // A null point adds nothing.
        if (point != null) {
            AvatarOverlayItem overlay = new AvatarOverlayItem(point, title, null);
            addOverlay(overlay, drawable);
        }
    }
	
	public void addOverlay(GeoPoint point, Drawable drawable, Joining joining) {
		if (point != null) {
			AvatarOverlayItem overlay = new AvatarOverlayItem(point, joining);
			addOverlay(overlay, drawable);
		}
	}

    public void addOverlay(AvatarOverlayItem overlay, Drawable drawable) {
        if (drawable != null) {
            // boundCenterBottom anchors the marker's bottom centre at the point. Without a
            // drawable, the item keeps its own marker setting.
            overlay.setMarker(boundCenterBottom(drawable));
        }
        mOverlays.add(overlay);
        populate();
    }

    public void showPopupWindow(int index) {
        setFocus(mOverlays.get(index));
        // Dismisses first, so only the chosen item's popup is open afterwards.
        popupWindow.dismiss();
        popupWindow.show(mOverlays.get(index));
    }
	
	@Override
	protected AvatarOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        popupWindow.updatePosition();
        super.draw(canvas, mapView, shadow);
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        boolean result = super.onTap(point, mapView);
        // A tap that hits no marker closes any open popup.
        if (!result) {
            popupWindow.dismiss();
        }
        return result;
    }

    @Override
    protected boolean onTap(int index) {
        popupWindow.dismiss();
        popupWindow.show(mOverlays.get(index));
        return true;
	}
}
