/*
 * Shows a user's photo in a frame with an optional caption. The overloads for User, Joining and
 * Activity decide on the caption. The current user's own items get none, and anyone else's get a
 * location description built from the last active coordinates and the time the location was taken.
 * update(String, String) does the drawing and hides the caption when the text is null or empty.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.models.User;

import java.util.Date;

/**
 * 유저의 avartar UI를 형성한다.
 */
public class Avatar extends FrameLayout {

	//userphoto
	private ImagePlus img;
	
	//text(주소, 거리, 시간 등을 보여준다.)
	private TextView txt;
	
	public Avatar(Context context) {
		this(context, null);
	}

	public Avatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.avatar, this, true);
		setBackgroundResource(R.drawable.photo_frame2);
		
		img = (ImagePlus) findViewById(R.id.img);
		txt = (TextView) findViewById(R.id.txt);
	}
	
	public void update(User user) {
		// A match on either id field counts as the current user, which leaves the caption hidden.
		if (user.getId() == Global.userId ||
			user.getUserId() == Global.userId) {
			update(user.getAvatar(), null);
		} else {
			update(user.getAvatar(), user.getLastActiveLat(), user.getLastActiveLng(), user.getLocationTakenAt());
		}
	}
	
	public void update(Joining joining) {
		if (joining.getUserId() != Global.userId) {
			update(joining.getAvatar(), joining.getLastActiveLat(), joining.getLastActiveLng(), joining.getLocationTakenAt());
		} else {
			update(joining.getAvatar(), null);
		}
	}
	
	public void update(Activity activity) {
		if (!activity.isMine()) {
			update(activity.getAvatar(), activity.getLastActiveLat(), activity.getLastActiveLng(), activity.getLocationTakenAt());
		} else {
			update(activity.getAvatar(), null);
		}
	}
	
	private void update(String avatar, 
				  		double lat, 
				  		double lng, 
				  		Date locationTakenAt) {
		// If getLocationDesc returns null or empty text, the caption is hidden in the next call.
		String text = GeoLocationHelper.getLocationDesc(lat, lng, locationTakenAt);
		update(avatar, text);
	}
	
	public void update(String avatar, String text) {
		img.setImageDrawable(avatar);
		if (Util.isNullOrEmpty(text)) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setText(text);
			txt.setVisibility(View.VISIBLE);
		}
	}
}
