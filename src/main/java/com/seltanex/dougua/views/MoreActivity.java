package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		initList();
		TextView txtFooter = (TextView)findViewById(R.id.txtFooter);
		txtFooter.setText(getString(R.string.format_copyright, getVersionName()));
	}

	private void initList() {
		// Parallel to the R.array.more_list entries. That array must have at most four items, or
		// icons[i] throws.
		int[] icons = { R.drawable.information, R.drawable.settings, R.drawable.logout, 
						R.drawable.feedback };
		String[] texts = getResources().getStringArray(R.array.more_list);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> data;
		for(int i = 0; i < texts.length; i++) {
			data = new HashMap<String, Object>();
			data.put("text", texts[i]);
			data.put("pic", icons[i]);
			items.add(data);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.more_list_item, 
				new String[] { "text", "pic" }, 
				new int[] { R.id.text, R.id.pic });
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
    	
    	Intent intent = null;
    	// Positions must match the order of more_list and icons. Logout and feedback open no
    	// activity here, so they return early.
    	switch(position) {
	    	case 0:
	    		intent = new Intent(this, UserDetailActivity.class);
	    		intent.putExtra("back", getString(R.string.back_more));
	    		break;
	    	case 1:
	    		intent = new Intent(this, SettingActivity.class);
	    		break;
	    	case 2:
	    		logout();
	    		return;
	    	case 3:
	    		UMFeedbackService.openUmengFeedbackSDK(this);
	    		return;
    	}
    	if(intent != null)
    		startActivity(intent);
	}
	
	private void logout() {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dlg_info)
			.setMessage(R.string.dlg_confirm_logout)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
					// The "logout" action is passed to LoginActivity, and this screen finishes.
					intent.putExtra("action", "logout");
					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton(R.string.btn_no, null)
	    .create();
		dialog.show();
	}

	/**
	 * Returns "" when the package is not found, so the footer then shows no version.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(Global.packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	@Override
	public void onBackPressed() {
		// Back asks for exit confirmation instead of leaving this screen directly.
		ViewHelper.confirmExit(this, this);
	}
}
