/*
 * Signs in through a web page whose start URL depends on the provider. A login callback calls
 * User.auth with the app's version code, and a registration callback hands the auth_id to
 * RegistrationActivity. The handler shows the text of messages 1 and 2 as a toast. For message 0
 * carrying a JSONObject, it stores the user, starts the notification service and returns to
 * LoginActivity with action "login".
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.models.User;

import org.json.JSONObject;

public class AuthorizeActivity extends AuthorizeBaseActivity {
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
				case 1:
				case 2:
					
					Toast.makeText(AuthorizeActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
					break;
				case 0:
					
					if (msg.obj instanceof JSONObject) {
						User user = new User((JSONObject)msg.obj);
						Global.setCurrentUser(user);
						Global.startNotificationService(AuthorizeActivity.this, user.getPnPwd(), true);
						
						Intent intent = new Intent(AuthorizeActivity.this, LoginActivity.class);
						
						intent.putExtra("action", "login");
						// FLAG_ACTIVITY_CLEAR_TOP drops any screens stacked above an existing
						// LoginActivity in the task.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					break;
				default:
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getUrl(String provider) {
		// renren and weibo each get their own authorize URL; any other provider, including null,
		// gets the server root.
		return "renren".equalsIgnoreCase(provider) 
				? Global.server("http://app.example/authentications/authorize_url") 
				: "weibo".equalsIgnoreCase(provider)
				? Global.server("http://app.example/authentications/authorize_url?provider=weibo")
				: Global.server("http://app.example");
	}

	@Override
	protected void onLoginCallback() {
		User.auth(ViewHelper.getVersionCode(this), handler);
		
		pgb.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRegCallback(String authId) {
		
		Intent intent = new Intent(this, RegistrationActivity.class);
		intent.putExtra("auth_id", authId);
		
		startActivity(intent);
		finish();
	}
}
