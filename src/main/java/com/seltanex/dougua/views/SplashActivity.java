/*
 * Startup screen that sets up analytics, feedback and Global, animates a loading label, and
 * decides where to go next. Without a stored auth token it waits 1500 ms and then opens
 * LoginActivity. With a token it calls User.auth with the app's version code, and the handler
 * picks the next screen from the reply code. The ticker reposts the animation every 500 ms until
 * onPause removes it.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.User;
import com.mobclick.android.MobclickAgent;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	private TextView tvLoading;
	private int count;
	private Handler wasteTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			gotoActivity(LoginActivity.class);
			
			super.handleMessage(msg);
		}
	};
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
			case 3:
				// Codes 1 to 3 carry a text in msg.obj, shown as a long toast. Code 3 then falls
				// back to login, while codes 1 and 2 just close this screen without opening
				// another.
				Toast.makeText(SplashActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				
				if (msg.what == 3) {
					gotoActivity(LoginActivity.class);
				} else {
					finish();
				}
				
				break;
			
			case 0:
			case 4:
				// Codes 0 and 4 both open the main screen. The user is stored and the notification
				// service started only when a JSON user came back.
				if (msg.obj instanceof JSONObject) {
					User currentUser = new User((JSONObject)msg.obj);
					Global.setCurrentUser(currentUser);
					
					Global.startNotificationService(SplashActivity.this, currentUser.getPnPwd(), true);
				}
				
				gotoActivity(MainActivity.class);
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	//Text Animation
	private Handler ticker = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Cycles through one, two and three dots. The trailing spaces keep every frame ten
			// characters long.
			switch (count % 3) {
			case 0:
				tvLoading.setText("Loading.  ");
				break;
				
			case 1:
				tvLoading.setText("Loading.. ");
				break;
				
			default:
				tvLoading.setText("Loading...");
				break;
			}
			
			count++;
			// The runnable reschedules itself, so the loop runs until onPause removes the
			// callback.
			ticker.postDelayed(this, 500);
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        initialize();
        checkAuthorization();
    }
    
    private void initialize() {
    	MobclickAgent.setDebugMode(false);
    	MobclickAgent.onError(this);
    	MobclickAgent.updateOnlineConfig(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
		
    	Global.initialize(this);
    	
    	tvLoading = (TextView)findViewById(R.id.tvLoading);
    	count = 0;
    	ticker.postDelayed(runnable, 500);
    }
    
    private void checkAuthorization() {
    	if (Util.isNullOrEmpty(Global.authToken)) {
    		//等待一会
    		wasteTimeHandler.sendMessageDelayed(wasteTimeHandler.obtainMessage(), 1500);
    	} else
    		//验证登录状态
    		User.auth(ViewHelper.getVersionCode(this), handler);
    }
    
    private void gotoActivity(Class<?> clazz) {
    	Intent intent = new Intent(SplashActivity.this, clazz);
		startActivity(intent);
		finish();
    }
    
    @Override
    protected void onPause() {
    	ticker.removeCallbacks(runnable);
    	super.onPause();
    }
}
