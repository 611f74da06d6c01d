/*
 * A compound control that inflates a layout holding one TextView and forwards the text and click
 * listener to it, so the text itself is the click area.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;

/**
 * TextView with drawableLeft and setOnClickListener.
 */
public class ClickableTextView extends LinearLayout {

	private TextView tvText;

	public ClickableTextView(Context context) {
		this(context, null);
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.clickable_textview, this, true);
		tvText = (TextView)findViewById(R.id.tvText);
		
		if (attrs == null)
			return;		
		// Reads android:text only as a resource reference. A literal string attribute yields the
		// default 0 and is ignored.
		int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
		if (textId != 0)
			tvText.setText(textId);
		
		// With no drawableLeft attribute, left is 0, which clears any left drawable.
		int left = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "drawableLeft", 0);
		tvText.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0, 0);
	}
	
	public void setText(CharSequence text) {
		tvText.setText(text);
	}
	
	/**
	 * Routes clicks to the inner TextView instead of this container.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		tvText.setOnClickListener(l);
	}
}
