package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.FriendsListAdapter;
import com.seltanex.dougua.controls.MyLetterListView;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.User;

import java.util.Date;
import java.util.List;

/**
 * Holds the live instance so the static refresh() can reach it; set in onCreate, cleared in
 * onDestroy, and refresh() does nothing while it is null.
 */
public class CircleActivity extends ListActivity {
	private static CircleActivity instance;

	private RefreshButton btnRefresh;
	private FriendsListAdapter adapter;
	
	private MyLetterListView navigate;
	private TextView overlay;
	private OverlayThread overlayThread = new OverlayThread();
	private Handler contactHandler;

	/**
	 * Fires once, 50 ms after onCreate, to start the first refresh; skipped when the host gave no
	 * refresh button.
	 */
	private Handler delayHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (btnRefresh != null)
				btnRefresh.startRefresh();
			super.handleMessage(msg);
		}
	};

	public static void refresh(){
		if (instance != null)
			instance.onRefresh.onRefresh();
	}

	public OnRefreshListener onRefresh = new OnRefreshListener(){
		@Override
		public void onRefresh() {
			// last_sync is in seconds. The default 0 is always older than one day, so the first
			// refresh always syncs contacts.
			int lastSync = Global.sharedPreferences.getInt("last_sync", 0);
			// Contacts are re-synced at most once a day
			if (lastSync < (new Date()).getTime() / 1000 - 86400)
				syncContacts();
			else
				Circle.list(handler);
		}
	};
	
	/**
	 * On success this updates the list, the cache and the tab count. The refresh button is
	 * completed on failure too.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, CircleActivity.this)){
				List<User> list = User.safelyGetListFromObj(msg.obj);
				adapter.updateDatasource(list);
				Circle.cacheList(CircleActivity.this, msg.obj);
				CircleHostActivity.setMyCirclesTab(list.size());
			}
			btnRefresh.onRefreshComplete();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only what == 0 stamps last_sync. Any other result, such as 1 when no contacts were read,
	 * still lists circles, and the next refresh tries the sync again.
	 */
	private Handler contactsLoaded = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0){
				SharedPreferences.Editor editor = Global.sharedPreferences.edit();
				editor.putInt("last_sync", (int)((new Date()).getTime() / 1000));
				editor.commit();
			}
			Circle.list(handler);
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.circle);
		instance = this;
		
		btnRefresh = CircleHostActivity.getRefreshButton();

		List<User> list = Circle.listFromCache(this);
		adapter = new FriendsListAdapter(this, list, R.layout.friend_list_item);
		setListAdapter(adapter);
		CircleHostActivity.setMyCirclesTab(list.size());
		
		initOverlay();
		contactHandler = new Handler();
		navigate = (MyLetterListView) findViewById(R.id.nav_letter);
		navigate.setColor(Color.GRAY);
		navigate.setOnTouchingLetterChangedListener(new LetterListView());
		
		delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
	}
	
	/**
	 * The overlay starts invisible and is neither focusable nor touchable, so it never takes
	 * touches meant for the list below it.
	 */
	private void initOverlay(){
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		
		// Added through the parent's window manager, because this activity runs inside the tab
		// host.
		WindowManager windowManager = (WindowManager)getParent().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		User u = (User)adapter.getItem(position);
		if (u != null){
			Intent intent = new Intent(CircleActivity.this, UserDetailActivity.class);
			intent.putExtra("id", u.getId());
			intent.putExtra("username", u.getUsername());
			intent.putExtra("back", getString(R.string.back_circles));
			startActivity(intent);
		}
	}
	
	/**
	 * Each letter touch jumps the list, shows the letter and reschedules the single pending hide
	 * 1500 ms later.
	 */
	private class LetterListView implements MyLetterListView.OnTouchingLetterChangedListener{
		@Override
		public void onTouchingLetterChanged(String s) {
			setSelection(adapter.getPositionForCharSection(s.charAt(0)));
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			contactHandler.removeCallbacks(overlayThread);
			contactHandler.postDelayed(overlayThread,1500);
		}
	}
	
	private class OverlayThread implements Runnable{
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs off the UI thread. Numbers that tryGetTelephone rejects are skipped. The rest are
	 * joined with a trailing comma, for example "a,b,".
	 */
	private void syncContacts(){
		new Thread(){
			public void run() {
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] {	
								ContactsContract.CommonDataKinds.Phone.NUMBER
						},
						ContactsContract.Data.MIMETYPE+"=?",
						new String[] {
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						},
						null);
				StringBuilder sb = null;
				if (cursor != null && cursor.moveToFirst()){
					sb = new StringBuilder();
					do{
						String number = Util.tryGetTelephone(cursor.getString(0));
						if (number != null)
							sb.append(number).append(",");
					}while(cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
				
				// sb is null only when the cursor is null or empty. If rows exist but every number
				// is rejected, an empty string is still synced.
				if (sb != null)
					Circle.sync(sb.toString(), contactsLoaded);
				else
					contactsLoaded.sendMessage(contactsLoaded.obtainMessage(1));
			}
		}.start();
	}

	@Override
	public void onBackPressed(){
		ViewHelper.confirmExit(this, this);
	}

	@Override
	protected void onDestroy() {
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Removes the overlay that initOverlay added.
		windowManager.removeView(overlay);
		
		instance = null;
		super.onDestroy();
	}
	
}
