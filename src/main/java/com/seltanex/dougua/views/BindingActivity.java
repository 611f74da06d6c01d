/*
 * Links another provider to the signed-in account. The start URL carries the provider and the
 * current auth token, and a login callback records the provider and returns it to the caller with
 * RESULT_OK.
 */
package com.seltanex.dougua.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;

public class BindingActivity extends AuthorizeBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		btnBack.setText(R.string.back);
	}

	@Override
	protected String getUrl(String provider) {
		return String.format(
				"%s/authentications/binding_url?provider=%s&i=%s", 
				Global.server("https://app.example"), 
				provider, 
				Global.authToken);
	}

	@Override
	protected void onLoginCallback() {
		String providers = Global.sharedPreferences.getString("providers", "");
		SharedPreferences.Editor editor = Global.sharedPreferences.edit();
		
		// Each provider is appended with a leading "|"; from an empty value, binding weibo stores
		// "|weibo".
		editor.putString("providers", providers + "|" + provider);
		editor.commit();
		
		Intent intent = new Intent();
		intent.putExtra("provider", provider);
		
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onRegCallback(String authId) {
		finish();
	}
	
}
