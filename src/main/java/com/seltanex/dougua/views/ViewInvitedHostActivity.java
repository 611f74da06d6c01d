/*
 * Shows the replies to one activity, identified by the "id" extra, in three tabs: admitted,
 * waiting and refused, each hosting its own activity started with the same id. Selecting a tab
 * shows only its indicator bar (left, middle or right) and recolours the three labels. Every touch
 * in the window first passes through a gesture detector built over the tab host, so swipes can be
 * taken from the tab content. The change listener is attached after the tabs are added, so the
 * selection TabHost makes while adding the first tab does not reach onTabChanged.
 */
package com.seltanex.dougua.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AnimationTabHost;
import com.seltanex.dougua.controls.TabHelper;
import com.seltanex.dougua.controls.TabHostTouch;

/**
 * 我的活动之我发起的活动被邀请多活动界面
 */
public class ViewInvitedHostActivity extends TabActivity  implements TabHost.OnTabChangeListener {
    private AnimationTabHost mTabHost;
    private View leftbar;
    private View middlebar;
    private View rightbar;
    private TextView tvAdmitJoining;
    private TextView tvNoIdeaJoining;
    private TextView tvRejectJoining;
    private int aid;
    private GestureDetector gestureDetector;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joining_host);
        Global.initialize(this);
        ViewHelper.setBackButton(R.id.btnBack, this);
        // 0 when the extra is absent; the same value goes to every tab.
        aid = getIntent().getIntExtra("id", 0);
        
        mTabHost = (AnimationTabHost)findViewById(android.R.id.tabhost);
        leftbar = findViewById(R.id.leftbar);
        middlebar = findViewById(R.id.middlebar);
        rightbar = findViewById(R.id.rightbar);
        
        //按同意加入放到第一位显示
        this.tvAdmitJoining = TabHelper.getTabTextView(this, R.string.tab_joined, true);
        Intent intent = new Intent(this, AdmitJoiningActivity.class);
        intent.putExtra("id", aid);
        // The tab tags "admit", "noidea" and "reject" must match the strings tested in
        // onTabChanged.
        TabHost.TabSpec spec  = mTabHost.newTabSpec("admit").
            setIndicator(this.tvAdmitJoining).
            setContent(intent);
        mTabHost.addTab(spec);
        
	    this.tvNoIdeaJoining = TabHelper.getTabTextView(this, R.string.tab_waiting);
        intent = new Intent(this, NoideaJoiningsActivity.class);
        intent.putExtra("id", aid);
        spec = mTabHost.newTabSpec("noidea").
            setIndicator(this.tvNoIdeaJoining).
            setContent(intent);
        mTabHost.addTab(spec);
        
        this.tvRejectJoining = TabHelper.getTabTextView(this, R.string.tab_refused);
        intent = new Intent(this, RejectJoiningsActivity.class);
        intent.putExtra("id", aid);
        spec = mTabHost.newTabSpec("reject").
            setIndicator(this.tvRejectJoining).
            setContent(intent);
        mTabHost.addTab(spec);
        
        //设置Tab页切换时的动画
        mTabHost.setEnableAnimation(true);
      //设置Tab页改变事件
        mTabHost.setOnTabChangedListener(this);
        // Fed only from dispatchTouchEvent below.
        this.gestureDetector = new GestureDetector(new TabHostTouch(this.mTabHost));
	}

	@Override
	public void onTabChanged(String tabId) {
	    // An unknown tag leaves the bars and colours unchanged.
	    if (tabId.equals("admit")) {
	        leftbar.setVisibility(View.VISIBLE);
            middlebar.setVisibility(View.INVISIBLE);
            rightbar.setVisibility(View.INVISIBLE);
            
            // The selected tab's text gets the highlight colour, and the others get the grey one.
            // Each branch must set all three labels.
            tvAdmitJoining.setTextColor(TabHelper.COLOR_SELECTED);
            tvRejectJoining.setTextColor(TabHelper.COLOR_NORMAL);
            tvNoIdeaJoining.setTextColor(TabHelper.COLOR_NORMAL);
	    }else if (tabId.equals("noidea")) {
            leftbar.setVisibility(View.INVISIBLE);
            middlebar.setVisibility(View.VISIBLE);
            rightbar.setVisibility(View.INVISIBLE);
                
            tvAdmitJoining.setTextColor(TabHelper.COLOR_NORMAL);
            tvNoIdeaJoining.setTextColor(TabHelper.COLOR_SELECTED);
            tvRejectJoining.setTextColor(TabHelper.COLOR_NORMAL);
	    }else if (tabId.equals("reject")) {
            leftbar.setVisibility(View.INVISIBLE);
            middlebar.setVisibility(View.INVISIBLE);
            rightbar.setVisibility(View.VISIBLE);
                
            tvAdmitJoining.setTextColor(TabHelper.COLOR_NORMAL);
            tvRejectJoining.setTextColor(TabHelper.COLOR_SELECTED);
            tvNoIdeaJoining.setTextColor(TabHelper.COLOR_NORMAL);
	    }
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        // A touch the gesture detector consumes is dispatched as a cancel, so the tab content drops
        // it without acting on it.
        if (this.gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            // Reported as handled even though the content saw only a cancel.
            result = true;
        }else {
            // Gestures the detector does not claim reach the tab content unchanged.
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }
}
