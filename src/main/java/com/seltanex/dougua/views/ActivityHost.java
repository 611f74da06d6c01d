/*
 * Hosts one activity's three tabs, info, live and timeline, each running its own screen with a
 * copy of this activity's intent extras. A static reference to the live instance lets other
 * screens relabel the info and timeline tabs and reveal the share button. That reference is set in
 * onCreate and cleared in onDestroy, so the static calls do nothing while no host exists. Touches
 * first go through a gesture detector bound to the tab host. Sharing goes through a confirmation
 * dialog whose result comes back on the handler.
 */
package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AnimationTabHost;
import com.seltanex.dougua.controls.TabHelper;
import com.seltanex.dougua.controls.TabHostTouch;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Notification;

public class ActivityHost extends TabActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; the static setters below are its only readers.
	 */
	private static ActivityHost instance;
	private GestureDetector gestureDetector;
	private View viewLeft, viewMiddle, viewRight;
    private AnimationTabHost mTabHost;
    private ImageButton btnShare;
    private TextView tabInfo, tabTimeline, tabLive;
    /**
     * Receives the outcome of Activity.share. When checkResult accepts the message, a success
     * toast is shown and the share button stays disabled, so one activity is shared at most once
     * per screen. Otherwise the button is re-enabled for another try.
     */
    private Handler handler = new Handler() {

  		@Override
  		public void handleMessage(Message msg) {
  			
			if (ViewHelper.checkResult(msg, ActivityHost.this)) {
				ViewHelper.showToast(ActivityHost.this, R.string.prompt_activity_shared);
			} else {
				btnShare.setEnabled(true);
			}
  			
  			super.handleMessage(msg);
  		}
  		
  	};
    
    public static void setInfo(int resId) {
    	if (instance != null) {
    		instance.tabInfo.setText(resId);
    	}
    }
    
    /**
     * With a count of 3 the label becomes the timeline text followed by a red "(3)", rendered
     * through Html.fromHtml. A zero or negative count restores the plain label.
     */
    public static void setMsgCount(int count) {
    	if (instance != null) {
    		if (count > 0) {
    			instance.tabTimeline.setText(Html.fromHtml(String.format(
    					"%s<font color='red'>(%d)</font>", 
    					instance.getString(R.string.tab_timeline), 
    					count)));
    		} else {
    			instance.tabTimeline.setText(R.string.tab_timeline);
    		}
    	}
    }
    
    public static void showShareButton() {
    	if (instance != null) {
    		instance.btnShare.setVisibility(View.VISIBLE);
    	}
    }
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	
        boolean ret = false;
        
        // When the detector claims the event, it is still dispatched but as ACTION_CANCEL. Child
        // views then abandon any press in progress instead of treating the gesture as a tap, and
        // the event counts as consumed.
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            ret = true;
        } else {
            ret = super.dispatchTouchEvent(event);
        }
        
        return ret;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host);
		
		// Published before the tabs are added, since the tab screens may call the static setters
		// as soon as they start.
		instance = this;
		
		Global.initialize(this);
		
		viewLeft = findViewById(R.id.leftbar);
        viewMiddle = findViewById(R.id.middlebar);
        viewRight = findViewById(R.id.rightbar);
        
		Notification.read(getIntent());
		
		mTabHost = (AnimationTabHost)findViewById(android.R.id.tabhost);
		gestureDetector = new GestureDetector(new TabHostTouch(mTabHost));
		Button btnBack = (Button)findViewById(R.id.btnBack);
		String backText = getIntent().getStringExtra("back");
		
		if (!Util.isNullOrEmpty(backText)) {
			
			btnBack.setText(backText);
		}
		
		// With totally_reload set, Back brings up MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
		// removing screens stacked above an existing MainActivity, instead of only closing this
		// screen.
		final boolean totallyReload = getIntent().getBooleanExtra("totally_reload", false);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (totallyReload) {
					
					Intent intent = new Intent(ActivityHost.this, MainActivity.class);  
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
					startActivity(intent);
					
					finish();
				} else {
					finish();
				}
			}
		});
		
		// Activity id used for sharing; 0 when the intent has no "id" extra.
		final int aid = getIntent().getIntExtra("id", 0);
		
		btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog dialog = new AlertDialog.Builder(ActivityHost.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dlg_info)
				.setMessage(R.string.dlg_share_activity)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Activity.share(aid, handler);
						// Disabled while the share request is in flight; the handler decides
						// whether it is enabled again.
						btnShare.setEnabled(false);
						
						ViewHelper.showToast(ActivityHost.this, R.string.prompt_activity_sharing);
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.create();
				
				dialog.show();
			}
		});
		
		tabInfo = TabHelper.getTabTextView(this, R.string.tab_activity_info, true);
        Intent intent = new Intent(this, ActivityDetailActivity.class);
        intent.putExtras(getIntent());
        
		// The order of addTab calls fixes the indexes used below: info is 0, live 1, timeline 2.
		TabHost.TabSpec spec = mTabHost.newTabSpec("info").setIndicator(tabInfo).setContent(intent);
        mTabHost.addTab(spec);
        
        tabLive = TabHelper.getTabTextView(this, R.string.tab_live);
        Intent liveIntent = new Intent(this, LiveActivity.class);
        liveIntent.putExtras(getIntent());
        
		spec = mTabHost.newTabSpec("live").setIndicator(tabLive).setContent(liveIntent);
        mTabHost.addTab(spec);
        
        tabTimeline = TabHelper.getTabTextView(this, R.string.tab_timeline);
        Intent timelineIntent = new Intent(this, TimelineActivity.class);
        timelineIntent.putExtras(getIntent());
        
		spec = mTabHost.newTabSpec("timeline").setIndicator(tabTimeline).setContent(timelineIntent);
        mTabHost.addTab(spec);
        
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

        	// Keeps exactly one of the three indicator bars visible, under the selected tab, and
        	// colours only that tab's label as selected. Any id other than timeline or live is
        	// treated as the info tab.
        	public void onTabChanged(String tabId) {
        		
        		if (tabId.equalsIgnoreCase("timeline")) {
        			viewLeft.setVisibility(View.INVISIBLE);
        			viewMiddle.setVisibility(View.INVISIBLE);
        			viewRight.setVisibility(View.VISIBLE);
        			
        			tabTimeline.setTextColor(TabHelper.COLOR_SELECTED);
        			tabLive.setTextColor(TabHelper.COLOR_NORMAL);
        			tabInfo.setTextColor(TabHelper.COLOR_NORMAL);
        		} else if (tabId.equalsIgnoreCase("live")) {
        			
        			viewLeft.setVisibility(View.INVISIBLE);
        			viewMiddle.setVisibility(View.VISIBLE);
        			viewRight.setVisibility(View.INVISIBLE);
        			
        			tabTimeline.setTextColor(TabHelper.COLOR_NORMAL);
        			tabLive.setTextColor(TabHelper.COLOR_SELECTED);
        			tabInfo.setTextColor(TabHelper.COLOR_NORMAL);
        		} else {
        			viewLeft.setVisibility(View.VISIBLE);
        			viewMiddle.setVisibility(View.INVISIBLE);
        			viewRight.setVisibility(View.INVISIBLE);

        			tabTimeline.setTextColor(TabHelper.COLOR_NORMAL);
        			tabLive.setTextColor(TabHelper.COLOR_NORMAL);
        			tabInfo.setTextColor(TabHelper.COLOR_SELECTED);
				}
			}
        });
        
        final String action = getIntent().getStringExtra("action");
        
        // An "action" extra of timeline, in any letter case, opens the timeline tab at index 2;
        // anything else, including no extra, opens info.
        if ("timeline".equalsIgnoreCase(action)) {
        	mTabHost.setCurrentTab(2);
		} else {
			mTabHost.setCurrentTab(0);
		}
        
        // Turned on only after the starting tab is chosen, so that first selection is made before
        // animation is enabled.
        mTabHost.setEnableAnimation(true);
	}

    @Override
    protected void onDestroy() {
    	
    	instance = null;
    	
    	super.onDestroy();
    }
    
}
