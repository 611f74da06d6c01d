/*
 * Registers a new user with the "auth_id" extra and an optional telephone number. The register
 * button validates the number and calls User.create, whose reply reaches handler. On code 0 with a
 * JSON user, handler stores the current user, starts the notification service with the user's
 * password and opens RegistrationSucceed. Codes 1 and 2 show msg.obj as a toast.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.User;
import com.mobclick.android.MobclickAgent;

import org.json.JSONObject;

public class RegistrationActivity extends Activity {
	private Button btnRegister;
	private TextView txtTelephone;
	/**
	 * Null when the activity is launched without extras; it is passed to User.create unchanged.
	 */
	private String authId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.registration);
	    
	    Global.initialize(this);
	    
	    txtTelephone = (TextView)findViewById(R.id.txtTelephone);
	    btnRegister = (Button)findViewById(R.id.btnRegister);
	    btnRegister.setOnClickListener(onBtnRegisterClicked);
	    Bundle bundle = getIntent().getExtras();
	    if(bundle != null)
	    	authId = bundle.getString("auth_id");
	}
	
	private View.OnClickListener onBtnRegisterClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String telephone = txtTelephone.getText().toString();
			// An empty number is allowed; otherwise it must be exactly eleven digits starting with
			// 1, so ten digits or a leading 2 shows the format toast.
			if(Util.isNullOrEmpty(telephone) || telephone.matches("^1\\d{10}$")) {
				ViewHelper.setButtonWaitingState(v);
				User.create(authId, telephone, handler);
			}
			else {
				ViewHelper.showToast(RegistrationActivity.this, R.string.prompt_telephone_format_incorrect);
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					// With code 0, only a JSONObject payload completes registration; any other
					// payload just re-enables the button.
					if(msg.obj instanceof JSONObject) {
						User user = new User((JSONObject)msg.obj);
						Global.setCurrentUser(user);
						Global.startNotificationService(RegistrationActivity.this, user.getPnPwd(), false);
						Intent intent = new Intent(RegistrationActivity.this, RegistrationSucceed.class);
						startActivity(intent);
						finish();
					}
					break;
					
				case 1:
				case 2:
					// For codes 1 and 2 the payload is treated as the message text.
					Toast.makeText(RegistrationActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
					break;
			}
			
			// Runs for every code, so the button always leaves its waiting state.
			ViewHelper.setButtonNormalState(btnRegister);
			super.handleMessage(msg);
		}
	};
	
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
}
