/*
 * Shows the people who joined one activity as avatar markers on a Baidu map, plus an optional
 * destination marker, and mirrors them in a carousel strip whose taps pan to a marker. A refresh
 * clears the overlay and carousel, places the destination if one was given, then asks Joining.list
 * for the users. handler receives the reply, a worker thread renders the avatar markers, and
 * avatarHandler places them, widens the shared bounding box and zooms to fit it. The loading flag
 * is set by the refresh listener and cleared only where a refresh ends, so a second refresh from
 * the button is ignored while one runs.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.Carousel;
import com.seltanex.dougua.controls.DouguaItemizedOverlay;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LocationService;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.models.Notification;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*
 * 可以显示参加某活动的所有用户的头像
 * 若提供了目的地坐标，还会显示目的地的位置
 * 此地图视图可以清晰地知晓用户分布情况
 */
public class JoiningsMapActivity extends MapActivity {
	private MapView mapView;
	private MapController mapController;
	/**
	 * Holds the destination marker first, when given, then one marker per user in the order of
	 * users; within a refresh it is added to the map's overlays once, which overlayAdded tracks.
	 */
	private DouguaItemizedOverlay itemizedOverlay;
	/**
	 * Filled by the worker thread started in handler, index-aligned with users, and read by
	 * avatarHandler after the thread posts its message.
	 */
	private List<Drawable> avatars;
	private RefreshButton btnRefresh;
	/**
	 * Latest list from Joining.list, replaced in handler while loading is true.
	 */
	private List<Joining> users;
	
	// 当前活动的id
	private int mAid;
	
	// 目的地坐标，如果此两坐标没有初始化，则无从显示目的地
	private double mDestLat;
	private double mDestLng;
	
	// 当前用户节点的边界
	private int leftBound = 200000000;
	/**
	 * Longitude bounds are in microdegrees: 200000000 exceeds the 180000000 maximum, and the
	 * latitude start of 100000000 exceeds 90000000, so the first real point replaces each start
	 * value in the min/max updates.
	 */
	private int rightBound = -leftBound;
	private int bottomBound = 100000000;
	private int topBound = -bottomBound;
	
	// 此标志用来判断图钉图层是否已添加到地图
	private boolean overlayAdded = false;
	
	// 某些情况下，需要回到顶层的Activity
	private boolean totallyReload = false;
	
	// 标志地图是否正在载入中
	private boolean loading = false;
	
	// 此carousel会显示参加活动的人
	private Carousel carousel;
	
	/*
	 * 此hasProvidedDest用于判断调用者
	 * 是否给了目标点，若给了目标点
	 * 那么有大图标号也需要做修正
	 */
	private boolean hasProvidedDest;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        
        Global.initialize(this);
        
        // 设置推送被点击事件
        Notification.read(this.getIntent());
        
        // When set, leaving this screen returns to MainActivity instead of only finishing; see
        // finishOrClearTop.
        totallyReload = this.getIntent().getBooleanExtra("totally_reload", false);
        
        Button btnBack = (Button)this.findViewById(R.id.btnBack);
        // The caller may rename the back button with the back extra; an empty or absent value
        // keeps the layout's label.
        String backText = getIntent().getStringExtra("back");
        if (!Util.isNullOrEmpty(backText)) {
        	btnBack.setText(backText);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishOrClearTop();
			}
		});
        
        btnRefresh = (RefreshButton)this.findViewById(R.id.btnRefresh);
        btnRefresh.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// The flag blocks overlapping refreshes. It is cleared when a refresh ends: in
				// avatarHandler once avatars were loaded, else in handler on the reply.
				if(!loading) {
					refreshMap();
					loading = true;
				}
			}
		});
        
        carousel = (Carousel)this.findViewById(R.id.carousel);
        
        initializeMap();
        
        // Comes after initializeMap so that mapView, itemizedOverlay and mAid are set before a
        // refresh runs.
        btnRefresh.startRefresh();
    }
	
	private void initializeMap() {
		// Binds the activity to the map manager from LocationService before the MapView is looked
		// up and configured.
		super.initMapActivity(LocationService.getMapManager(this));
		Bundle extras = this.getIntent().getExtras();
		
		mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapController.setZoom(14);
        
        itemizedOverlay = new DouguaItemizedOverlay(this, mapView);
        
        // -255 is the value read when the intent lacks the extra; refreshMap treats a null point
        // from GeoLocationHelper.getGeoPoint as no destination.
        mDestLat = extras.getDouble("destination_lat", -255);
        mDestLng = extras.getDouble("destination_lng", -255);
        // Id of the activity whose joined users are listed; Bundle.getInt gives 0 when the extra
        // is absent.
        mAid = extras.getInt("id");
	}
	
	private void refreshMap() {
		// Clears every overlay on the map, not only itemizedOverlay, so the overlay counts as not
		// added until setDestination or the avatars add it again.
		if(overlayAdded) {
			mapView.getOverlays().clear();
			overlayAdded = false;
		}
		// Removes the markers and carousel items of the previous refresh so nothing is shown
		// twice.
		itemizedOverlay.clear();
		carousel.clearAll();
		
		
		GeoPoint destPoint = GeoLocationHelper.getGeoPoint(mDestLat, mDestLng);
		
		if(destPoint != null) {
			// With a destination, avatarHandler shifts each user's carousel index up by one,
			// because the destination takes slot 0.
			hasProvidedDest = true;
			setDestination(destPoint);
		} else {
			hasProvidedDest = false;
			// Without a destination the bounds start anew from the users' positions.
			leftBound = 200000000;
			rightBound = -leftBound;
			bottomBound = 100000000;
			topBound = -bottomBound;
		}
		
		carousel.showProgressBar();
		
		// just launch it now
		Joining.list(mAid, handler);
	}
	
	private void setDestination(GeoPoint destPoint) {
		mapController.setCenter(destPoint);
		itemizedOverlay.addOverlay(
				destPoint,
				getResources().getDrawable(R.drawable.marker_dest),
				this.getString(R.string.label_destination)
		);
    	// The overlay goes on the map now so the destination shows before the users' reply
    	// arrives; avatarHandler then sees overlayAdded and skips adding it again.
    	mapView.getOverlays().add(itemizedOverlay);
    	overlayAdded = true;
    	
    	// Index 0 matches the destination being the first item added to itemizedOverlay in this
    	// refresh.
    	AvatarHolder holder = new AvatarHolder(destPoint, 0);
    	carousel.addItem(R.drawable.map_item_dest, holder, onAvatarClicked);
    	
    	// 以目的地作为边界的初始值
		leftBound = rightBound = destPoint.getLongitudeE6();
		bottomBound = topBound = destPoint.getLatitudeE6();
		
		mapView.postInvalidate();
	}
	
	private Drawable createAvatarMarker(String url) {
		// The marker is 56x66 dp: the avatar fills the inset box from (4,5) to (50,53) dp, then
		// marker_shadow is drawn over the whole bitmap so its frame lies on top of the picture.
		int width = Util.dpToPx(56);
		int height = Util.dpToPx(66);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// DENSITY_NONE keeps the bitmap from being rescaled for screen density, so its pixel size
		// stays as computed by dpToPx.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bitmap);
		
		// starts draw avatar
		Drawable avatar = JoiningsMapActivity.getUserAvatar(this.getResources(), url);
		avatar.setBounds(Util.dpToPx(4), Util.dpToPx(5), Util.dpToPx(50), Util.dpToPx(53));
		avatar.draw(canvas);
		
		// starts draw border
		Drawable border = this.getResources().getDrawable(R.drawable.marker_shadow);
		border.setBounds(0, 0, width, height);
		border.draw(canvas);
		
		return new BitmapDrawable(bitmap);
	}
	
	/**
	 * 获取某个用户的头像，若没有则返回大家都熟悉的默认头像
	 * 
	 * @param url
	 * @return
	 */
	private static Drawable getUserAvatar(Resources res, String url) {
		// Called on the worker thread started in handler, so the download stays off the main
		// thread; on a cache miss any exception from fetching or wrapping the image falls back to
		// the bundled default avatar.
		Drawable avatar = IOHelper.getDrawableFromCache(url);
		
		if(avatar == null) {
			try {
				Bitmap bitmap = IOHelper.getDrawableFromUrl(url);
				avatar = new BitmapDrawable(bitmap); 
			} catch (Exception e) {
				avatar = res.getDrawable(R.drawable.avatar);
			}
		}
		
		return avatar;
	}
	
	// 对头像进行异步加载，当加载完成后，就是真的完成
	private Handler avatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread once the worker has filled avatars, so users and avatars
			// have the same length here.
			carousel.hideProgressBar();
			int length = users.size();
			// Counts users so far with no known position; each later user's carousel index is
			// lowered by that count.
			int noPosition = 0;
			
			for(int i = 0; i < length; i++) {
				Joining user = users.get(i);
				GeoPoint point = GeoLocationHelper.getGeoPoint(
						user.getLastActiveLat(),
						user.getLastActiveLng()
				);
				
				if(point == null) {
					++noPosition;
				}
				
				// 添加到地图里
				itemizedOverlay.addOverlay(
						point,
						avatars.get(i),
						user
				);

				// 添加到carousel里
				/* 如果给定了目标点 */
				AvatarHolder holder;
				if(hasProvidedDest) {
					// Example with a destination: user A without a position then user B with one
					// give A the index 0+1-1=0 and B 1+1-1=1, so B follows the destination at 0;
					// A's null point makes its tap show a toast.
					holder = new AvatarHolder(point, i + 1 - noPosition);
				} else {
					holder = new AvatarHolder(point, i - noPosition);
				}
				carousel.addItem(user, holder, onAvatarClicked);
				
				if(point != null) {
					// 取所有点中的最值作为边界值
					leftBound = Math.min(leftBound, point.getLongitudeE6());
					bottomBound = Math.min(bottomBound, point.getLatitudeE6());
					rightBound = Math.max(rightBound, point.getLongitudeE6());
					topBound = Math.max(topBound, point.getLatitudeE6());
				}
			}
			
			if(!overlayAdded) {
				mapView.getOverlays().add(itemizedOverlay);
				overlayAdded = true;
			}
			
			mapView.postInvalidate();
			
			// The center is the midpoint of the box, for example longitudes 116000000 and
			// 116400000 give 116200000; the zoom level is derived from the same four bounds.
			GeoPoint center = new GeoPoint(
					(topBound + bottomBound) / 2,
					(rightBound + leftBound) / 2
			);
			mapController.animateTo(center);
			
			mapController.setZoom(
					GeoLocationHelper.calculateZoomLevel(leftBound, rightBound, bottomBound, topBound)
			);
			
			// Ends the refresh started in onRefresh, so the button can trigger another.
			loading = false;
			btnRefresh.onRefreshComplete();
			super.handleMessage(msg);
		}
	};
	
	// 对avatar的点击响应时间
	private View.OnClickListener onAvatarClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The clicked view's tag is cast to AvatarHolder; its index is passed to
			// showPopupWindow to pick the overlay item.
			AvatarHolder ah = (AvatarHolder)v.getTag();
			GeoPoint point = ah.point;
			int index = ah.index;
			
			if(point != null) {
				LogHelper.i("Map", "lat=%d,lng=%d", point.getLatitudeE6(), point.getLongitudeE6());
				
				mapView.getController().animateTo(point);
				
				itemizedOverlay.showPopupWindow(index);
			} else {
				ViewHelper.showToast(JoiningsMapActivity.this, R.string.prompt_user_no_location);
			}
		}
	};
	
	/**
	 * Pairs a carousel entry with its map point and overlay index; point is null for a user
	 * without a reported position.
	 */
	private class AvatarHolder {
		public AvatarHolder(GeoPoint _point, int _index) {
			point = _point;
			index = _index;
		}
		
		public GeoPoint point;
		public int index;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only a result that passes ViewHelper.checkResult is parsed; a failure falls through
			// and ends the refresh.
			if (ViewHelper.checkResult(msg, JoiningsMapActivity.this)) {
				users = Joining.safelyGetListFromObj(msg.obj);
				final int length = users.size();
				if(length > 0) {
					// 开启线程加载头像
					new Thread() {
						public void run() {
							// 同时，创建 & 显示头像
							avatars = new ArrayList<Drawable>(length);
							for(int i = 0; i < length; i++) {
								avatars.add(createAvatarMarker(users.get(i).getAvatar()));
							}
							avatarHandler.sendMessage(avatarHandler.obtainMessage());
						};
					}.start();
					// The refresh ends in avatarHandler, so no second one replaces users while
					// the avatars load.
					return;
				} else {
					// An empty list has no avatars to wait for, so the refresh ends here.
					carousel.hideProgressBar();
				}
			}
			
			loading = false;
			btnRefresh.onRefreshComplete();
			super.handleMessage(msg);
		}
	};
    
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		this.finishOrClearTop();
	}
	
	public void finishOrClearTop() {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
		// activities above it in the task; this one is also finished explicitly.
		if(totallyReload) {
    		Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
    	} else {
    		this.finish();
    	}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
        MobclickAgent.onResume(this);
        // The map manager runs only while the screen is in the foreground: it is started here and
        // stopped in onPause.
        LocationService.startMapManager(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
        MobclickAgent.onPause(this);
        LocationService.stopMapManager();
	}
}
