package com.seltanex.dougua.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.LocationService;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Notification;
import com.mobclick.android.MobclickAgent;

import org.json.JSONObject;

public class MainActivity extends TabActivity {
	/**
	 * Set in onCreate and cleared in onDestroy; every static helper below does nothing while it is
	 * null.
	 */
	private static MainActivity instance;
	
	/**
	 * The badge covers both counts, so clearing one hides it only when the other is already zero.
	 */
	public static void clearNotifCount() {
		if(instance != null) {
			instance.notifCount = 0;
			if(instance.msgCount == 0)
				instance.imgNewMsg.setVisibility(View.INVISIBLE);
		}
	}
	public static void clearMsgCount() {
		if(instance != null) {
			instance.msgCount = 0;
			if(instance.notifCount == 0)
				instance.imgNewMsg.setVisibility(View.INVISIBLE);
		}
	}
	public static boolean hasNewNotif() {
		return instance != null && instance.notifCount > 0;
	}
	public static boolean hasNewMsg() {
		return instance != null && instance.msgCount > 0;
	}
	public static void setCurrentTab(int index) {
		if(instance != null)
			instance.getTabHost().setCurrentTab(index);
	}

	private ImageView imgNewMsg;
	
	private int notifCount = 0;
	private int msgCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);
		instance = this;

		Global.initialize(this);

		//umeng update
		MobclickAgent.update(this, 12 * 3600 * 1000L);
		
		// The "login" action forwards to LoginActivity and finishes without adding tabs, so
		// imgNewMsg stays null on that path.
		String action = getIntent().getStringExtra("action");
		if("login".equalsIgnoreCase(action)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			Notification.read(getIntent());
			
			LayoutInflater inflater = LayoutInflater.from(this);
			TabHost tabHost = getTabHost();
			Intent intent;
			TabHost.TabSpec spec;
			
			intent = new Intent().setClass(this, HomeActivity.class);
			spec = tabHost.newTabSpec("home").setIndicator(getTabView(inflater, R.string.tab_home, R.drawable.tab_home)).setContent(intent);
			tabHost.addTab(spec);
			
			intent = new Intent().setClass(this, NotificationHostActivity.class);
			spec = tabHost.newTabSpec("message").setIndicator(getTabView(inflater, R.string.tab_messages, R.drawable.tab_message)).setContent(intent);
			tabHost.addTab(spec);
			
			intent = new Intent().setClass(this, CircleHostActivity.class);
			spec = tabHost.newTabSpec("circle").setIndicator(getTabView(inflater, R.string.tab_circles, R.drawable.tab_circle)).setContent(intent);
			tabHost.addTab(spec);
			
			intent = new Intent().setClass(this, MoreActivity.class);
			spec = tabHost.newTabSpec("more").setIndicator(getTabView(inflater, R.string.tab_more, R.drawable.tab_more)).setContent(intent);
			tabHost.addTab(spec);
			
	        // Indices follow the order the tabs were added: home 0, message 1, circle 2, more 3.
	        // This compares against "circles", not the tab tag "circle". A missing or unknown
	        // action opens tab 0.
	        if("more".equalsIgnoreCase(action))
	        	tabHost.setCurrentTab(3);
	        else if("message".equalsIgnoreCase(action))
	        	tabHost.setCurrentTab(1);
	        else if("circles".equalsIgnoreCase(action))
	        	tabHost.setCurrentTab(2);
	        else
	        	tabHost.setCurrentTab(0);

	        imgNewMsg = (ImageView)findViewById(R.id.imgNewMsg);
		}
	}
	private View getTabView(LayoutInflater inflater, int titleId, int imageId) {
		View view = inflater.inflate(R.layout.tab_indicator, null, true);
		((ImageView)view.findViewById(R.id.icon)).setImageResource(imageId);
		((TextView)view.findViewById(R.id.title)).setText(titleId);
		
		return view;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationService.startLocationUpdates(this);
		
		// Unread counts are fetched again on every resume. The imgNewMsg null check covers the
		// login path, where the view is never looked up.
		Notification.unread(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(ViewHelper.checkResult(msg, MainActivity.this)) {
					if(msg.obj instanceof JSONObject && MainActivity.this.imgNewMsg != null) {
						JSONObject obj = (JSONObject)msg.obj;
						notifCount = obj.optInt("notif", 0);
						msgCount = obj.optInt("msg", 0);
						if(notifCount + msgCount > 0) {
							MainActivity.this.imgNewMsg.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgNewMsg.getLayoutParams();
							if(param == null) {
								param = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT, 
										RelativeLayout.LayoutParams.WRAP_CONTENT);
							}
							// Integer division happens before the 1.5 factor. For example, 480 px
							// gives 480 / 4 = 120, then 120 * 1.5 = 180. That is one and a half
							// tab widths, the middle of the second (message) tab.
							param.setMargins((int)(Global.widthPixels / 4 * 1.5), Util.dpToPx(4), 0, 0);
							MainActivity.this.imgNewMsg.setLayoutParams(param);
						} else {
							MainActivity.this.imgNewMsg.setVisibility(View.GONE);
						}
					}
				}
				super.handleMessage(msg);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Cleared before super so the static helpers stop reaching this activity.
		instance = null;
		LocationService.stopService();
		super.onDestroy();
	}
}
