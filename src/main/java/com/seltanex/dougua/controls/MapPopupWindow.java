/*
 * A popup above a map marker that shows either a joining user's name with a request button or a
 * plain title. It is placed at the marker's screen point minus an offset that depends on the type.
 * updatePosition must be called when the map moves; it reprojects the current item and moves the
 * window only if the pixel point changed. The button passes the handler to the Joining's position
 * method, then dismisses.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.views.ViewHelper;

public class MapPopupWindow extends PopupWindow {
	
	public static MapPopupWindow create(Context context, MapView mapView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.map_info, null);
		return new MapPopupWindow(context, mapView, view);
	}
	
	private void initialize(View v) {
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		btnRequest = (Button) v.findViewById(R.id.btnRequest);
		btnRequest.setOnClickListener(this.onBtnRequestClicked);
	}
	
	private TextView tvTitle;
	private Button btnRequest;
	private AvatarOverlayItem current;
	private MapView mapView;
	private Point oldPoint;
	private Context context;
	private int type;
	private static final int TYPE_AVATAR = 0;
	private static final int TYPE_NORMAL = 1;
	
	public void show(AvatarOverlayItem item) {
		// Showing the same item again does nothing; dismiss clears current so the item can be
		// shown again.
		if (item.equals(current)) {
			return;
		}
		
		current = item;
		mapView.getProjection().toPixels(item.getPoint(), oldPoint);
		Joining a = item.getJoining();
		
		if (a != null) {
			setContentForAvatar(a);
			type = TYPE_AVATAR;
		}
		else {
			setContentForNormal(item.getTitle());
			type = TYPE_NORMAL;
		}
		
		show();
	}
	
	public void updatePosition() {
		if (this.isShowing()) {
			Point pt = new Point();
			mapView.getProjection().toPixels(current.getPoint(), pt);
			
			if (pt.x != oldPoint.x || pt.y != oldPoint.y) {
				oldPoint = pt;
				show();
			}
		}
	}
	
	@Override
	public void dismiss() {
		current = null;
		super.dismiss();
	}
	
	
	private MapPopupWindow(Context context, MapView mapView, View v) {
		super(v, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.context = context;
		this.mapView = mapView;
		oldPoint = new Point();
		initialize(v);
	}
	
	private void setContentForAvatar(Joining a) {
		tvTitle.setText(a.getUsername());
		// The button is hidden when the user id equals Global.userId; otherwise it carries the
		// Joining in its tag for the click handler.
		if (a.getUserId() != Global.userId) {
			btnRequest.setTag(a);
			btnRequest.setVisibility(View.VISIBLE);
		}
		else {
			btnRequest.setVisibility(View.GONE);
		}
	}
	
	private void setContentForNormal(String title) {
		tvTitle.setText(title);
		btnRequest.setVisibility(View.GONE);
	}
	
	private void show() {
		// Offsets, converted by Util.dpToPx, move the window up and left of the marker point: 30
		// and 22 for a plain title, 26 and 48 for an avatar.
		int x = oldPoint.x - Util.dpToPx(type == TYPE_NORMAL ? 30 : 26);
		int y = oldPoint.y - Util.dpToPx(type == TYPE_NORMAL ? 22 : 48);
		
		if (!isShowing()) {
			showAtLocation(mapView, Gravity.NO_GRAVITY, x, y);
		}
		else {
			// Passing -1 for width and height keeps the current size and only moves the window.
			update(x, y, -1, -1);
		}
	}
	
	private View.OnClickListener onBtnRequestClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Joining a = (Joining) v.getTag();
			if (a != null) {
				a.position(handler);
				dismiss();
			}
		}
		
	};
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A toast is shown only when ViewHelper.checkResult accepts the message; obj is then
			// the text shown.
			if (ViewHelper.checkResult(msg, context)) {
				ViewHelper.showToast(context, (CharSequence) msg.obj);
			}
			super.handleMessage(msg);
		}
		
	};

}
