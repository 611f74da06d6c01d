/*
 * Login screen with Renren and Weibo sign-in buttons above a list of the latest public activities.
 * The action extra decides how the screen is entered: logout signs out and clears WebView session
 * cookies, any other non-empty action goes straight to MainActivity, and no action also signs out
 * before the screen is shown. Both buttons and a tapped list row lead to AuthorizeActivity with a
 * provider name, while the list fills asynchronously through handler.
 */
package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ListView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.PublicActivityListAdapter;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;

import java.util.List;

public class LoginActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    
	    String action = this.getIntent().getStringExtra("action");
	    if("logout".equals(action)) {
	    	Global.logout(this);
	    	this.clearWebviewCache();
	    } else {
	    	// A non-empty action other than logout skips this screen; the return keeps initButton
	    	// from running on the finished activity.
	    	if(!Util.isNullOrEmpty(action)) {
	    		Intent intent = new Intent(this, MainActivity.class);
	    		this.startActivity(intent);
	    		this.finish();
	    		
	    		return;
	    	}
	    	
	    	Global.logout(this);
	    }
	    
	    this.initButton();
	}
	
	// 清除WebView中保存的会话Cookie
	private void clearWebviewCache() {
		// createInstance has to run before getInstance; the sync then runs before the session
		// cookies are removed.
		CookieSyncManager.createInstance(this);
    	CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().removeSessionCookie();
	}
	
	private View.OnClickListener onBtnClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Both buttons share this listener, so any view other than btnRenren, which here is
			// btnWeibo, chooses weibo.
			if(v.getId() == R.id.btnRenren) {
				gotoAuthorizeActivity("renren");
			} else {
				gotoAuthorizeActivity("weibo");
			}
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress bar is stopped below whether or not the result passed the check.
			if(ViewHelper.checkResult(msg, LoginActivity.this)) {
				List<Activity> actList = Activity.safelyGetListFromObj(msg.obj);
				// Each reply replaces the list's contents with a new adapter.
				PublicActivityListAdapter adapter = new PublicActivityListAdapter(LoginActivity.this, actList);
				setListAdapter(adapter);
			}
			
			((ProgressBar)findViewById(R.id.pgb)).stop();
			
			super.handleMessage(msg);
		}
	};
	
	private void initButton() {
		((Button)this.findViewById(R.id.btnRenren)).setOnClickListener(onBtnClicked);
		((Button)this.findViewById(R.id.btnWeibo)).setOnClickListener(onBtnClicked);
		
		// Starts loading the public list; the reply arrives on handler.
		Activity.latest(handler);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Tapping an activity offers to sign up; accepting goes to Renren authorization, and
		// declining only closes the dialog.
		new AlertDialog.Builder(this)
			.setMessage(R.string.dlg_wanna_signup)
			.setPositiveButton(R.string.btn_fine, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					gotoAuthorizeActivity("renren");
				}
			})
			.setNegativeButton(R.string.btn_no_thanks, null)
			.show();
	}
	
	private void gotoAuthorizeActivity(String provider) {
		Intent intent = new Intent(this, AuthorizeActivity.class);
    	// The provider name, renren or weibo, is passed to AuthorizeActivity as the provider
    	// extra.
    	intent.putExtra("provider", provider);
    	startActivity(intent);
	}
}
