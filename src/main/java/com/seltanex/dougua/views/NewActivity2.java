/*
 * Lets the user choose a destination on a Baidu map and returns its coordinates to the caller. The
 * map opens on the "destination_lat"/"destination_lng" extras, else the last known location, else
 * a fixed point, with a draggable marker placed there. A keyword search goes through
 * GeoLocationHelper, whose reply arrives in handler, fills results and offers them in an
 * AddressDialog; picking one moves the marker. OK sends the marker position back in degrees, and
 * mIsSearching allows one search at a time.
 */
package com.seltanex.dougua.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.AddressListAdapter;
import com.seltanex.dougua.controls.AddressDialog;
import com.seltanex.dougua.controls.DraggableOverlay;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.LocationService;
import com.seltanex.dougua.helper.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NewActivity2 extends MapActivity {
	private MapView mapView;
	private EditText txtKeyword;
	private Button btnSearch;
	/**
	 * Reused across searches and replaced only when a search returns at least one place. onDestroy
	 * sets it to null as a destroyed flag.
	 */
	private ArrayList<MKPoiInfo> results = new ArrayList<MKPoiInfo>();
	private AddressDialog dlgAddress;
	private ProgressDialog dialog;

	private DraggableOverlay marker;

	/**
	 * Set when a search starts and cleared by handler on any reply, so a search requested while
	 * one is pending is dropped.
	 */
	private boolean mIsSearching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_act_2);
		Global.initialize(this);

		super.initMapActivity(LocationService.getMapManager(this));

		// 设置地图启用内置的缩放控件
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(false);

		mapView.setDrawOverlayWhenZooming(true);

		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		// An optional "destination" extra prefills the search box with the cursor at its end; no
		// search runs until the user asks for one.
		String keyword = getIntent().getStringExtra("destination");
		if (keyword != null) {
			txtKeyword.setText(keyword);
			txtKeyword.setSelection(keyword.length());
		}
		txtKeyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					btnSearch.performClick();
					b = true;
				}
				return b;
			}
		});
		ViewHelper.setBackButton(R.id.btnBack, this);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(onBtnOKClicked);

		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String keyword = txtKeyword.getText().toString();
				if (!Util.isNullOrEmpty(keyword))
					search(keyword);
				hideSoftInput(txtKeyword);
			}
		});

		initialComponent();
	}

	private void initialComponent() {
		// 初始化地图相关变量并显示
		Intent intent = getIntent();
		// Absent extras default to -255. If getGeoPoint yields null, the global last location is
		// tried and then a fixed point, so the marker always gets a position.
		double lat = intent.getDoubleExtra("destination_lat", -255);
		double lng = intent.getDoubleExtra("destination_lng", -255);

		MapController mapController = mapView.getController();
		GeoPoint point = GeoLocationHelper.getGeoPoint(lat, lng);
		if (point == null) {
			point = GeoLocationHelper.getGeoPoint(Global.locationLat, Global.locationLng);
			if (point == null) {
				point = new GeoPoint(30509149, 114412960);
			}
		}

		mapController.setZoom(14);

		// The marker works with both the map and the imgDrag view; it is pinned before being added
		// to the overlays, and the map is then redrawn.
		marker = new DraggableOverlay(getResources().getDrawable(R.drawable.marker_dest), mapView, (ImageView) findViewById(R.id.imgDrag));
		marker.pinAt(point);
		mapView.getOverlays().add(marker);
		mapView.postInvalidate();
	}

	private void search(String address) {
		if (!mIsSearching) {
			// Kept in a field so that handler and onPause can dismiss it.
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.dlg_searching));
			dialog.show();
			mIsSearching = true;
			GeoLocationHelper.getFromName(address, this, handler);
		}
	}

	private void showResultDialog() {
		if (results.size() > 0) {
			dlgAddress = new AddressDialog(this, new AddressListAdapter(this, results),
					R.string.dlg_select_location, onListItemClicked);
			dlgAddress.show();
		}
	}

	private AdapterView.OnItemClickListener onListItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			pin(results.get(position));
			dlgAddress.dismiss();
		}
	};

	private void pin(MKPoiInfo po) {
		// GeoPoint holds millionths of a degree, so dividing by 1E6 gives degrees: 31230000
		// becomes 31.23.
		marker.pinAt(po.pt.getLatitudeE6() / 1E6, po.pt.getLongitudeE6() / 1E6);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so that a failed or empty reply still lets the user search again.
			mIsSearching = false;
			// return directly when activity is destroyed
			if (results == null) {
				super.handleMessage(msg);
				return;
			}

			if (ViewHelper.checkResult(msg, NewActivity2.this, false)) {
				if (msg.obj instanceof List<?>) {
					List<?> rs = (List<?>) msg.obj;
					// An empty reply keeps the previous results and opens no dialog; the progress
					// dialog is still dismissed below.
					if (rs.size() > 0) {
						results.clear();
						for (Object o : rs) {
							// Every element is cast to MKPoiInfo, so the helper must post a List
							// of exactly that type.
							MKPoiInfo po = (MKPoiInfo) o;
							results.add(po);
						}
						showResultDialog();
					}
				}
			}

			dialog.dismiss();
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener onBtnOKClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final GeoPoint point = marker.getPoint();
			final Intent intent = new Intent();
			// Sent in degrees under the same keys initialComponent reads, so the caller can pass
			// them back to reopen the map at this point.
			intent.putExtra("destination_lat", point.getLatitudeE6() / 1E6);
			intent.putExtra("destination_lng", point.getLongitudeE6() / 1E6);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The map manager is started on every resume and stopped in onPause.
		LocationService.startMapManager(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		LocationService.stopMapManager();

		// Either dialog may be open when the screen is paused, or may never have been created;
		// hence the null checks.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (dlgAddress != null) {
			dlgAddress.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		results = null; // 标记activity已销毁，handler收到迟到的消息时据此直接返回
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void hideSoftInput(View v) {
		ViewHelper.hideSoftInput(this, v);
	}

}
