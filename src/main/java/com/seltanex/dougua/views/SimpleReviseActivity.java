/*
 * Single-field editor for e-mail or telephone, chosen by the "type" extra, which defaults to
 * SET_EMAIL. On OK the text is checked and sent through User.setEmail or User.setTelephone, and
 * the button is put in its waiting state. On success the handler stores the value under "email" or
 * "telephone" and returns it as the "content" extra with RESULT_OK. The content field carries the
 * submitted value from the click to the handler.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.User;

public class SimpleReviseActivity extends Activity {
	private int type;
	private String content;
	private EditText txtContent;
	private Button btnOk;
	private View.OnClickListener onOkClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			content = txtContent.getText().toString();
			if (type == SettingActivity.SET_EMAIL) {
				if (!content.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$")) {
					ViewHelper.showToast(SimpleReviseActivity.this, R.string.prompt_email_format_incorrect);
					return;
				}
				User.setEmail(content, handler);
			} else {
				// An empty telephone is accepted, which clears it. Otherwise it must be 11 digits
				// starting with 1, for example "13800000000".
				if (!Util.isNullOrEmpty(content) && !content.matches("^1\\d{10}$")) {
					ViewHelper.showToast(SimpleReviseActivity.this, R.string.prompt_telephone_format_incorrect);
					return;
				}
				User.setTelephone(content, handler);
			}
			
			// This is reached only after validation passes, so a rejected entry leaves the button
			// active.
			ViewHelper.setButtonWaitingState(v);
		}
	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// On failure the activity stays open and only the button is restored, so the user can
			// retry.
			if (ViewHelper.checkResult(msg, SimpleReviseActivity.this)) {
				SharedPreferences.Editor editor = Global.sharedPreferences.edit();
				if (type == SettingActivity.SET_EMAIL)
					editor.putString("email", content);
				else
					editor.putString("telephone", content);
				editor.commit();
				
				Intent intent = new Intent();
				intent.putExtra("content", content);
				setResult(RESULT_OK, intent);
				finish();
			}
			ViewHelper.setButtonNormalState(btnOk);
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_revise);
		ViewHelper.setBackButton(R.id.btnBack, this);
		
		type = getIntent().getIntExtra("type", SettingActivity.SET_EMAIL);
		((TextView)findViewById(R.id.tvTitle))
			.setText(type == SettingActivity.SET_EMAIL ? R.string.title_set_email : R.string.title_set_telephone);
		
		txtContent = (EditText)findViewById(R.id.txtContent);
		txtContent.setText(getIntent().getStringExtra("content"));
		if (type == SettingActivity.SET_EMAIL) {
			txtContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			txtContent.setHint(R.string.hint_set_email);
		} else {
			txtContent.setInputType(InputType.TYPE_CLASS_PHONE);
			txtContent.setHint(R.string.hint_set_telephone);
		}
		// Places the cursor after the prefilled text.
		txtContent.setSelection(txtContent.getText().length());
		
		btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(onOkClicked);
	}
}
