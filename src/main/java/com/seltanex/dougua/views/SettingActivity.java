/*
 * Settings screen that shows and edits account bindings, e-mail, telephone and three checkbox
 * preferences. It reads them from Global.sharedPreferences in onCreate and writes the switches
 * back in onPause. Binding opens BindingActivity, and editing e-mail or telephone opens
 * SimpleReviseActivity. The request codes BIND, SET_EMAIL and SET_TELEPHONE route each result
 * through onActivityResult. Unbinding goes through User.unbind and the handler, which removes the
 * provider from the stored "providers" string. The bound flags mirror the status labels, and
 * setAccountStatus keeps the two in step.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.CheckboxPlus;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Setting;
import com.seltanex.dougua.models.User;

import org.androidpn.client.ServiceManager;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * These are request codes. SET_EMAIL and SET_TELEPHONE are also passed as the "type" extra
	 * that SimpleReviseActivity reads.
	 */
	public static final int BIND = 3;
	public static final int SET_EMAIL = 1;
	public static final int SET_TELEPHONE = 2;
	private TextView tvRenrenStatus;
	private TextView tvWeiboStatus;
	private TextView tvEmail;
	private TextView tvTelephone;
	private CheckboxPlus chkNotify;
	private CheckboxPlus chkAutoInCircle;
	private CheckboxPlus chkEnterToSend;
	/**
	 * These flags mirror the status labels, so a tap on a row knows whether it means bind or
	 * unbind.
	 */
	private boolean renrenBound = false;
	private boolean weiboBound = false;
	private String email;
	private String telephone;
	
	public View.OnClickListener onBindClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves both rows. The renren row id selects "renren", and any other
			// view is treated as weibo.
			final String provider = v.getId() == R.id.layoutRenren ? "renren" : "weibo";
			boolean bound = v.getId() == R.id.layoutRenren ?
				renrenBound :
				weiboBound;
			if (bound) {
				// Unbinding is allowed only while both accounts are bound, so one always stays
				// bound. Otherwise a prompt explains why.
				if (weiboBound && renrenBound) {
					AlertDialog dlg = new AlertDialog.Builder(SettingActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.dlg_info)
						.setMessage(getString(R.string.dlg_confirm_unbind, v.getTag()))
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								User.unbind(provider, handler);
							}
						})
						.setNegativeButton(R.string.btn_no, null)
						.create();
					dlg.show();
				} else
					ViewHelper.showToast(SettingActivity.this, R.string.prompt_only_one_account_bound);
			} else {
				Intent intent = new Intent(SettingActivity.this, BindingActivity.class);
				intent.putExtra("provider", provider);
				// BIND is the only request code other than SET_EMAIL and SET_TELEPHONE, so
				// onActivityResult treats its OK result as a new binding.
				startActivityForResult(intent, BIND);
			}
		}
	};
	public View.OnClickListener onEmailOrTelephoneClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SettingActivity.this, SimpleReviseActivity.class);
			if (v.getId() == R.id.layoutEmail) {
				intent.putExtra("title", getString(R.string.title_set_email));
				intent.putExtra("type", SET_EMAIL);
				intent.putExtra("content", email);
				startActivityForResult(intent, SET_EMAIL);
			} else {
				intent.putExtra("title", getString(R.string.title_set_telephone));
				intent.putExtra("type", SET_TELEPHONE);
				intent.putExtra("content", telephone);
				startActivityForResult(intent, SET_TELEPHONE);
			}
		}
	};
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler acts only when checkResult accepts the message. The toast still shows
			// when msg.obj is not JSON, but then the labels and stored providers stay unchanged.
			if (ViewHelper.checkResult(msg, SettingActivity.this)) {
				if (msg.obj instanceof JSONObject) {
					String provider = ((JSONObject)msg.obj).optString("provider");
					setAccountStatus(provider, false);
					
					SharedPreferences prefs = Global.sharedPreferences;
					String providers = prefs.getString("providers", "");
					// replaceAll treats the provider as a pattern and removes every match; for
					// example, "renrenweibo" with provider "weibo" becomes "renren". onCreate
					// later finds bindings by substring search on this string.
					providers = providers.replaceAll(provider, "");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("providers", providers);
					editor.commit();
				}
				ViewHelper.showToast(SettingActivity.this, R.string.prompt_account_unbound);
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		Global.initialize(this);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		String backText = getIntent().getStringExtra("back");
		if (!Util.isNullOrEmpty(backText))
			btnBack.setText(backText);
		ViewHelper.setBackButton(btnBack, this);
		
		((RelativeLayout)findViewById(R.id.layoutRenren))
			.setOnClickListener(onBindClicked);
		((RelativeLayout)findViewById(R.id.layoutWeibo))
			.setOnClickListener(onBindClicked);
		
		((RelativeLayout)findViewById(R.id.layoutEmail))
			.setOnClickListener(onEmailOrTelephoneClicked);
		((RelativeLayout)findViewById(R.id.layoutTelephone))
			.setOnClickListener(onEmailOrTelephoneClicked);
		
		tvRenrenStatus = (TextView)findViewById(R.id.tvRenrenStatus);
		tvWeiboStatus = (TextView)findViewById(R.id.tvWeiboStatus);
		
		tvEmail = (TextView)findViewById(R.id.tvEmail);
		tvTelephone = (TextView)findViewById(R.id.tvTelephone);
		
		chkNotify = (CheckboxPlus)findViewById(R.id.chkNotify);
		chkAutoInCircle = (CheckboxPlus)findViewById(R.id.chkAutoInCircle);
		chkEnterToSend = (CheckboxPlus)findViewById(R.id.chkEnterToSend);
		
		SharedPreferences prefs = Global.sharedPreferences;
		String providers = prefs.getString("providers", "");
		// Bindings are detected by substring, so the stored string needs no separator between
		// provider names.
		if (providers.indexOf("renren") >= 0) {
			tvRenrenStatus.setText(R.string.bound);
			renrenBound = true;
		}
		if (providers.indexOf("weibo") >= 0) {
			tvWeiboStatus.setText(R.string.bound);
			weiboBound = true;
		}
		
		// The null default means a missing key leaves the label's layout text in place.
		email = prefs.getString("email", null);
		if (!Util.isNullOrEmpty(email))
			tvEmail.setText(email);
		
		telephone = prefs.getString("telephone", null);
		if (!Util.isNullOrEmpty(telephone))
			tvTelephone.setText(telephone);
		
		// All three switches default to on when nothing has been stored.
		chkNotify.setChecked(prefs.getBoolean("notify", true));
		chkAutoInCircle.setChecked(prefs.getBoolean("auto_in_circle", true));
		chkEnterToSend.setChecked(prefs.getBoolean("enter_to_send", true));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SET_EMAIL || requestCode == SET_TELEPHONE) {
				String content = data.getStringExtra("content");
				if (requestCode == SET_EMAIL)
					email = content;
				else
					telephone = content;
				// An emptied value is stored in the field as empty, but the label shows the "not
				// set" text.
				if (Util.isNullOrEmpty(content))
					content = getString(R.string.no_set);
				if (requestCode == SET_EMAIL)
					tvEmail.setText(content);
				else
					tvTelephone.setText(content);
			} else {
				// Any other OK result comes from BIND and carries the newly bound provider name.
				String provider = data.getStringExtra("provider");
				setAccountStatus(provider, true);
			}
		}
	}

	private void setAccountStatus(String provider, boolean bound) {
		int status = bound ? R.string.bound : R.string.not_bound;
		// Any provider other than "renren" (compared case-insensitively) updates the weibo row.
		if ("renren".equalsIgnoreCase(provider)) {
			tvRenrenStatus.setText(status);
			renrenBound = bound;
		} else {
			tvWeiboStatus.setText(status);
			weiboBound = bound;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Settings are saved on every pause, changed or not. They are sent to the server, written
		// to preferences, and copied to Global.prefEnterToSend.
		Setting setting = new Setting();
		setting.notify = chkNotify.isChecked();
		setting.autoInCircle = chkAutoInCircle.isChecked();
		setting.enterToSend = chkEnterToSend.isChecked();
		
		// A plain Handler with no override is passed, so the server's reply is not acted on here.
		User.updateSetting(setting, new Handler());
		
		SharedPreferences.Editor editor = Global.sharedPreferences.edit();
		Global.setSettings(editor, setting);
		editor.commit();
		
		Global.prefEnterToSend = chkEnterToSend.isChecked();
		
		ServiceManager sm = new ServiceManager(this);
		sm.updateNotificationSetting(setting.notify);
		// Turning notifications off also stops the push service. Turning them on only updates the
		// setting here.
		if (!setting.notify)
			sm.stopService();
	}
}
