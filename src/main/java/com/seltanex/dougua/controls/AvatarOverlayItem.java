/*
 * A map overlay item that carries a Joining, titled with its username and with no snippet, so the
 * joining can be read back from the item.
 */
package com.seltanex.dougua.controls;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;
import com.seltanex.dougua.models.Joining;

public class AvatarOverlayItem extends OverlayItem {

	private Joining joining;
	
	public AvatarOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public AvatarOverlayItem(GeoPoint point, Joining joining) {
		super(point, joining.getUsername(), null);
		this.joining = joining;
	}
	
	public Joining getJoining() {
		return joining;
	}
}
