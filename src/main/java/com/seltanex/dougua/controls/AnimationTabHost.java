/*
 * Lets tab switches slide the old view out and the new one in. The caller sets a direction and
 * turns animation on, and setCurrentTab then animates around the switch. It also counts tabs added
 * through addTab.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.seltanex.dougua.R;

/**
 * 탭화면을 위한 클라스
 */
public class AnimationTabHost extends TabHost {

	public static final int LEFT_FLING = 1;
	public static final int RIGHT_FLING = 2;

	private int direction;
	private Animation slideLeftOut;
	private Animation slideLeftIn;
	private Animation slideRightOut;
	private Animation slideRightIn;
	private int mTabCount;
	private boolean isEnableAnimation;

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);

		slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
		// Animation starts off, so tab changes simply jump until setEnableAnimation(true) is
		// called.
		isEnableAnimation = false;
	}

	//탭화면전환 방향
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	public void setEnableAnimation(boolean isEnableAnimation) {
		this.isEnableAnimation = isEnableAnimation;
	}
	
	//  tab갯수얻기
	public int getTabCount() {
		return mTabCount;
	}
	
	//  탭추가
	@Override
	public void addTab(TabSpec tabSpec) {
		// Only tabs added through this override are counted.
		mTabCount++;
		super.addTab(tabSpec);
	}
	
	//  tab변경했을때 애니매이션효과
	@Override
    public void setCurrentTab(int index) {	
        if (getCurrentView() != null && isEnableAnimation) {
            // RIGHT_FLING pairs slideRightOut with slideLeftIn; any other value, including the
            // unset default 0, pairs slideLeftOut with slideRightIn.
            if(direction == RIGHT_FLING){
        		getCurrentView().startAnimation(slideRightOut);
     
        	}else{   
        		getCurrentView().startAnimation(slideLeftOut);
        	}
        }
        // The out animation has to start before this call, while getCurrentView still returns the
        // old tab's view; after it, the same call returns the new tab's view.
        super.setCurrentTab(index);
        if (getCurrentView() != null  && isEnableAnimation) {
            if(direction == RIGHT_FLING){
        		getCurrentView().startAnimation(slideLeftIn);
        	}else{        		
        		getCurrentView().startAnimation(slideRightIn);
        	}
        }
    }
}
