/*
 * An avatar image that, when tapped, opens the user detail screen for the user set through setUser
 * or batchSet. It passes the id, the username and the back-label text as intent extras. A tap does
 * nothing while the id is zero or negative. It also does nothing when current-user disabling is on
 * and the id equals Global.userId.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.views.UserDetailActivity;

public class ClickableAvatar extends ImagePlus {

	private int mUserId;
	private String mUsername;
	private boolean mDisableCurrentUser = false;

	private String mBackText;

	public ClickableAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(onClicked);
	}

	public void setDisableCurrentUser(boolean disable) {
		mDisableCurrentUser = disable;
	}
	
	public void setUser(int userId, String username) {
		mUserId = userId;
		mUsername = username;
	}
	
	/**
	 * The string is resolved here, so the intent extra carries text rather than a resource id.
	 * mBackText stays null until this is called.
	 */
	public void setBackText(int resId) {
		mBackText = getContext().getString(resId);
	}
	
	public void batchSet(int userId, String username, boolean disableCurrentUser, int resId) {
		setUser(userId, username);
		setDisableCurrentUser(disableCurrentUser);
		setBackText(resId);
	}

	private OnClickListener onClicked = new OnClickListener() {
		public void onClick(View v) {
			if (mUserId > 0 && (!mDisableCurrentUser || mUserId != Global.userId)) {
				
				Intent intent = new Intent(getContext(), UserDetailActivity.class);
				intent.putExtra("id", mUserId);
				intent.putExtra("username", mUsername);
				intent.putExtra("back", mBackText);

				getContext().startActivity(intent);
			}
		}
	};
}
