/*
 * A row with a title, a tip and a checkbox, where tapping anywhere on the row toggles the box.
 * Title and tip come from indices 0 and 1 of the CheckboxPlus styleable. Checked state, enabling
 * and change listeners are passed to the inner checkbox.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;

/**
 * 제목과 설명이 있는 체크박스 UI
 */
public class CheckboxPlus extends RelativeLayout {

	private CheckBox checkBox;

	public CheckboxPlus(Context context, AttributeSet attrs) {
		super(context, attrs);

		//attrs에서 title, tip를 얻는다.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckboxPlus);
		String title = ta.getString(0);
		String tip = ta.getString(1);
		ta.recycle();

		//layout을 설정한다.
		LayoutInflater.from(context).inflate(R.layout.checkbox_plus, this, true);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvTip = (TextView) findViewById(R.id.tvTip);
		checkBox = (CheckBox) findViewById(R.id.checkBox);

		tvTitle.setText(title);
		tvTip.setText(tip);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling through setChecked also fires any listener set with
				// setOnCheckedChangeListener.
				CheckboxPlus.this.checkBox.setChecked(!CheckboxPlus.this.checkBox.isChecked());
			}
		});
	}

	public void setChecked(boolean isChecked) {
		checkBox.setChecked(isChecked);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner checkbox is disabled; the row keeps its own enabled state and click
		// handler.
		checkBox.setEnabled(enabled);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
		checkBox.setOnCheckedChangeListener(l);
	}
}
