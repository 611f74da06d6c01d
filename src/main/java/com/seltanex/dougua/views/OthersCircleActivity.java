/*
 * Shows the members of the circle named by the "id" extra as a friend list with a letter index
 * bar. onCreate sets the header from intent extras and starts Circle.list, whose reply reaches
 * handler; handler installs a FriendsListAdapter and sets clickable. Touching a letter jumps the
 * list to that section and shows the letter in a floating overlay window. contactHandler runs
 * OverlayThread to hide the overlay 1.5 seconds later. The overlay is added to the window manager
 * in onCreate and removed in onDestroy.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.FriendsListAdapter;
import com.seltanex.dougua.controls.MyLetterListView;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.User;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class OthersCircleActivity extends ListActivity {
	private FriendsListAdapter adapter;
	private MyLetterListView navigate;
	private ProgressBar pgb;
	private TextView overlay;
	/**
	 * A single Runnable instance is reused so that removeCallbacks can cancel a pending hide
	 * before a new one is scheduled.
	 */
	private OverlayThread overlayThread = new OverlayThread();
	private Handler contactHandler;
	/**
	 * Stays false until the list has loaded, so the letter listener never uses adapter while it is
	 * still null.
	 */
	private boolean clickable = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.others_circle);
	    
	    Global.initialize(this);
	    
	    Intent intent = getIntent();
	    Button btnBack = (Button)findViewById(R.id.btnBack);
	    btnBack.setText(Util.shorten(intent.getStringExtra("back")));
	    ViewHelper.setBackButton(btnBack, this);
	    TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
	    tvTitle.setText(intent.getStringExtra("title"));
	    ImageButton btnHome = (ImageButton)findViewById(R.id.btnHome);
	    ViewHelper.setHomeButton(btnHome, this);
	    
	    pgb = (ProgressBar)findViewById(R.id.pgb);
	    
	    // Defaults to 0 when the extra is missing; the load is asynchronous and its result arrives
	    // in handler, which a field initializer has already created by the time onCreate runs.
	    int id = intent.getIntExtra("id", 0);
	    Circle.list(id, handler);
	    
	    // The overlay must exist before any letter touch, because the letter listener sets its
	    // text and visibility.
	    initOverlay();
	    contactHandler = new Handler();
	    navigate = (MyLetterListView)findViewById(R.id.nav_letter);
		navigate.setColor(Color.GRAY);
		navigate.setOnTouchingLetterChangedListener(new LetterListView());
	}
	
	/**
	 * Adds the overlay as a separate window on top of the activity; its flags keep it from taking
	 * focus or consuming touches, so the list and the letter bar below still react. It starts
	 * invisible.
	 */
	private void initOverlay() {  
        LayoutInflater inflater = LayoutInflater.from(this);  
        overlay = (TextView) inflater.inflate(R.layout.overlay, null);  
        overlay.setVisibility(View.INVISIBLE);  
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(  
        		WindowManager.LayoutParams.WRAP_CONTENT,  
        		WindowManager.LayoutParams.WRAP_CONTENT,  
                WindowManager.LayoutParams.TYPE_APPLICATION,  
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  
                PixelFormat.TRANSLUCENT);  
        WindowManager windowManager = (WindowManager) this  
                .getSystemService(Context.WINDOW_SERVICE);  
        windowManager.addView(overlay, lp);  
    }
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only on a passing result check is msg.obj turned into users and the adapter
			// replaced.
			if(ViewHelper.checkResult(msg, OthersCircleActivity.this)) {
				List<User> list = User.safelyGetListFromObj(msg.obj);
				adapter = new FriendsListAdapter(OthersCircleActivity.this, list, R.layout.friend_list_item);
			    setListAdapter(adapter);
			    clickable = true;
			}
			
			// Runs whether or not the check passed, so a failed load does not leave the progress
			// bar spinning.
			pgb.stop();
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// A null item is skipped and opens nothing.
		User user = (User)getListAdapter().getItem(position);
		
		if(user != null) {
			Intent intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("id", user.getId());
			intent.putExtra("username", user.getUsername());
			intent.putExtra("back", getString(R.string.back_circles));
			intent.putExtra("show_home_btn", true);
			startActivity(intent);
		}
	}
	
	/**
	 * Jumps to the first list position of the touched letter's first character. Each touch cancels
	 * the pending hide and schedules a new one, so the overlay stays up until 1500 ms after the
	 * last touch.
	 */
	private class LetterListView implements MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(String s) {
			if(clickable) {
				setSelection(adapter.getPositionForCharSection(s.charAt(0)));
				overlay.setText(s);  
				overlay.setVisibility(View.VISIBLE);  
	            contactHandler.removeCallbacks(overlayThread);
	            contactHandler.postDelayed(overlayThread, 1500);
			}
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the overlay window before super.onDestroy, because the window added in
		// initOverlay belongs to the window manager rather than to the activity's layout.
		WindowManager windowManager = (WindowManager) this  
                .getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(overlay);
		
		super.onDestroy();
	}
	
	private class OverlayThread implements Runnable {  
        @Override
        public void run() {  
            // GONE rather than INVISIBLE, so the hidden overlay no longer occupies layout space.
            overlay.setVisibility(View.GONE);  
        }  
    }
}
