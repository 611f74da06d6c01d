/*
 * Builds a horizontal strip of fixed-size tiles: photo thumbnails, resource images, avatars or any
 * view. Each tile is tagged with caller data and given the caller's click listener. Tile size and
 * right margin come from styled attributes, with defaults of 66x66 dp and 5 dp. Adding a tile
 * shows the strip, and an empty photo list hides it.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.models.UserPhoto;

import java.util.List;

/**
 * 스크롤판을 형성한다.
 */
public class Carousel extends RelativeLayout {
	
	private Context context;
	private LinearLayout layoutPages;
	private LinearLayout.LayoutParams layoutParams;
	private ProgressBar pgb;

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.carousel, this, true);
		this.context = context;
		layoutPages = (LinearLayout) findViewById(R.id.layoutPages);
		
		float height = Util.dpToPx(66);
		float width = Util.dpToPx(66);
		float marginRight = Util.dpToPx(5);
		
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Carousel);
			// Indices 0, 1 and 2 of the Carousel styleable are height, width and right margin;
			// getDimension returns pixels.
			height = ta.getDimension(0, height);
			width = ta.getDimension(1, width);
			marginRight = ta.getDimension(2, marginRight);
			ta.recycle();
		}
		
		// One params object is shared by every tile, so all tiles get the same size. The int casts
		// drop fractional pixels.
		layoutParams = new LinearLayout.LayoutParams((int) width, (int) height);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.setMargins(0, 0, (int) marginRight, 0);
	}

	public void updateItems(List<UserPhoto> list, OnClickListener listener) {
		// An empty list hides the strip but keeps tiles already added; a non-empty list appends to
		// them.
		if (list.size() == 0) {
			setVisibility(View.GONE);
		} else {
			for (UserPhoto photo : list) {
				addItem(photo, listener);
			}
		}
	}

	public void addItem(Joining joinInfo, Object data, OnClickListener listener) {
		Avatar avatar = new Avatar(context);
		// The tag carries the caller's data, so a shared listener can tell tiles apart with
		// getTag.
		avatar.setTag(data);
		avatar.setOnClickListener(listener);
		avatar.update(joinInfo.getAvatar(), DateHelper.timeFromNow(joinInfo.getLocationTakenAt(), true));
		addItem(avatar);
	}

	public void addItem(UserPhoto photo, OnClickListener listener) {
		addItem(photo.getThumbnail(), photo.getLarge(), listener);
	}
	
	public void addItem(String thumbnail, Object data, OnClickListener listener) {
		ImagePlus view = new ImagePlus(context, R.drawable.photo, R.drawable.photo_failed);
		view.setBackgroundResource(R.drawable.photo_frame2);
		view.setImageDrawable(thumbnail);
		view.setTag(data);
		view.setOnClickListener(listener);
		addItem(view);
	}
	
	public void addItem(int resId, Object data, OnClickListener listener) {
		ImagePlus view = new ImagePlus(context, R.drawable.photo, R.drawable.photo_failed);
		view.setBackgroundResource(R.drawable.photo_frame2);
		view.setImageResource(resId);
		view.setTag(data);
		view.setOnClickListener(listener);
		addItem(view);
	}

	public void addItem(View v) {
		layoutPages.addView(v, layoutParams);
		setVisibility(View.VISIBLE);
	}

	public void clearAll() {
		layoutPages.removeAllViews();
		// removeAllViews already took the spinner out; nulling it makes showProgressBar build and
		// add a new one.
		pgb = null;
	}

	public void showProgressBar() {
		if (pgb == null) {
			pgb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			layoutPages.addView(pgb, lp);
		}
		pgb.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		if (pgb != null) {
			pgb.setVisibility(View.GONE);
		}
	}
}
