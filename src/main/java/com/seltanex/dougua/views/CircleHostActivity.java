package com.seltanex.dougua.views;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AnimationTabHost;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.controls.TabHelper;
import com.seltanex.dougua.controls.TabHostTouch;

public class CircleHostActivity extends TabActivity implements
        TabHost.OnTabChangeListener {

    /**
     * Child tab activities reach the refresh button and the tab label through this; it is null
     * before onCreate and after onDestroy.
     */
    private static CircleHostActivity instance;

    private AnimationTabHost mTabHost;
    private TextView tvMyCircles;
    private TextView tvRecommends;
    private GestureDetector gestureDetector;
    private RefreshButton btnRefresh;
    private View viewLeft;
    private View viewRight;

    public OnRefreshListener onRefresh = new OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Tab 0 is "my_circles", the first tab added; any other tab is treated as recommends.
            if (mTabHost.getCurrentTab() == 0)
                CircleActivity.refresh();
            else
                RecommendActivity.refresh();
        }

    };

    public static RefreshButton getRefreshButton() {
        return instance != null ? instance.btnRefresh : null;
    }

    /**
     * Dereferences instance without a null check, so it may only be called while the host exists.
     */
    public static void setMyCirclesTab(int circlesCount) {
        if (instance.tvMyCircles != null) {
            // A count of 3 gives the label followed by "<small>(3)</small>". Zero or less shows
            // the plain label.
            if (circlesCount > 0)
                instance.tvMyCircles.setText(Html.fromHtml(String.format(
                        "%s<small>(%d)</small>",
                        instance.getString(R.string.tab_my_circles),
                        circlesCount)));
            else
                instance.tvMyCircles.setText(R.string.tab_my_circles);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.circle_host);
        // Set before the tabs are added, because the child activities read the button and label
        // through the static accessors.
        instance = this;

        Global.initialize(this);
        // Assigned before the tabs exist, for the same reason.
        btnRefresh = (RefreshButton) findViewById(R.id.btnRefresh);
        btnRefresh.setOnRefreshListener(onRefresh);

        ((Button) findViewById(R.id.btnFind))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CircleHostActivity.this,
                                FindUserActivity.class);
                        startActivity(intent);
                    }
                });

        viewLeft = findViewById(R.id.left_bar);
        viewRight = findViewById(R.id.right_bar);

        mTabHost = (AnimationTabHost) findViewById(android.R.id.tabhost);

        // Add Tabs
        tvMyCircles = TabHelper.getTabTextView(this, R.string.tab_my_circles,
                true);
        Intent intent = new Intent(this, CircleActivity.class);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("my_circles")
                .setIndicator(tvMyCircles).setContent(intent);
        mTabHost.addTab(tabSpec);

        tvRecommends = TabHelper.getTabTextView(this, R.string.tab_recommends);
        intent = new Intent(this, RecommendActivity.class);
        tabSpec = mTabHost.newTabSpec("recommends")
                .setIndicator(tvRecommends).setContent(intent);
        mTabHost.addTab(tabSpec);

        // Set Event Listeners
        mTabHost.setEnableAnimation(true);
        mTabHost.setOnTabChangedListener(this);

        // Every touch reaches this detector before the child views.
        gestureDetector = new GestureDetector(new TabHostTouch(mTabHost));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean r = false;

        // When the detector takes the event, the views get a cancel instead and true is
        // returned.
        if (gestureDetector.onTouchEvent(event)) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            r = true;
        }
        else
            r = super.dispatchTouchEvent(event);

        return r;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any id other than "recommends" highlights the my-circles side.
        if (tabId.equalsIgnoreCase("recommends")) {
            viewLeft.setVisibility(View.INVISIBLE);
            viewRight.setVisibility(View.VISIBLE);
            tvRecommends.setTextColor(TabHelper.COLOR_SELECTED);
            tvMyCircles.setTextColor(TabHelper.COLOR_NORMAL);
        }
        else {
            viewLeft.setVisibility(View.VISIBLE);
            viewRight.setVisibility(View.INVISIBLE);
            tvRecommends.setTextColor(TabHelper.COLOR_NORMAL);
            tvMyCircles.setTextColor(TabHelper.COLOR_SELECTED);
        }
    }

}
