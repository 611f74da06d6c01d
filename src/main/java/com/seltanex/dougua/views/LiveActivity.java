/*
 * Shows one activity's live feed as a list with a header holding a featured picture and its like
 * count, plus a footer. A cached JSON reply, if there is one, fills the list at creation; each
 * onResume starts a refresh through the header button, which calls Live.list, and handler passes
 * the reply to resolveJson to update the adapter, the featured item and the cache. While
 * scrolling, the clock animates to the send time of the first visible entry, or to the reply's
 * created_at at the footer. The dial panel is shown only after a fresh reply marks the user as
 * joined.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.LiveListAdapter;
import com.seltanex.dougua.controls.Clock;
import com.seltanex.dougua.controls.DailPanel;
import com.seltanex.dougua.controls.FirstItemInformableListView;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshImage;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Live;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LiveActivity extends ListActivity {
	private FirstItemInformableListView list;
	private Clock clock;
	
	/**
	 * Time of the last loaded reply; it holds the creation time until resolveJson parses
	 * created_at, and is shown when the list scrolls to the footer.
	 */
	private Date createdAt = new Date();
	
	// 当前活动的id
	private int aid;
	
	// 被选中的动态
	private Live selectedLive;
	
	private RelativeLayout header;
	
	private LiveListAdapter adapter;
	
	private DailPanel dailPanel;
	
	private RefreshImage btnRefresh;
	
	// 某些情况下，需要回到顶层的Activity
	private boolean totallyReload = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.live);
	    
	    // When set, back returns to MainActivity and clears the activities above it instead of
	    // only finishing.
	    totallyReload = this.getIntent().getBooleanExtra("totally_reload", false);
	    
	    // initializes clock
	    clock = (Clock)findViewById(R.id.clock);
	    // The clock stays hidden while the header is the first visible row.
	    clock.hide();
	    
	    // initializes dailPanel
	    dailPanel = (DailPanel)findViewById(R.id.dailPanel);
	    
	    // initializes header
	    header = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.live_header, null, false);
	    btnRefresh = (RefreshImage)header.findViewById(R.id.btnRefresh);
	    btnRefresh.setOnRefreshListener(onRefresh);
	    
	    // initializes list
	    list = (FirstItemInformableListView)getListView();
	    // The header at position 0 shifts every adapter row by one, which is why onListItemClick
	    // and the scroll listener subtract 1.
	    list.addHeaderView(header);
	    
	    // initializes footer
	    LinearLayout footer = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.live_footer, null, false);
	    list.addFooterView(footer);
	    
	    list.setOnFirstVisibleItemChangedListener(onFirstVisibleItemChanged);
	    
	    // Activity id, 0 when the extra is absent; it keys both the cache lookup and Live.list.
	    aid = this.getIntent().getIntExtra("id", 0);
	    
	    // 需要把id传递给dailPanel
	    dailPanel.setEnvironment(this, aid);
	    
	    // Starts empty so the list exists before any data arrives.
	    adapter = new LiveListAdapter(this, new ArrayList<Live>());
		setListAdapter(adapter);
		
		// 检查是否需要展示缓存
		JSONObject json = Live.listFromCache(this, aid);
		// Cached data shows at once; without it, a default picture is chosen for the header.
		if(json != null) {
			resolveJson(json, true);
		} else {
			setRandomSelectedPicture();
		}
	}
	
	private void resolveJson(JSONObject json, boolean fromCache) {
		createdAt = DateHelper.parse(json.optString("created_at"));
		
		// A cached reply never reveals the dial panel; only a fresh reply with joined set to true
		// does, and no code here hides it again.
		if(!fromCache) {
			if(json.optBoolean("joined", false)) {
				dailPanel.setVisibility(View.VISIBLE);
	    	}
		}
		
		List<Live> lives = Live.safelyGetListFromObj(json.optJSONArray("list"));
		adapter.updateDatasource(lives);
		
		// 被选中的丢人头图
		selectedLive = new Live(json.optJSONObject("selected"));
		updateSelectedLive();
		
		// Only non-empty replies from the network are cached.
		if(lives.size() > 0 && !fromCache) {
			Live.cacheList(this, aid, json);
		}
	}
	
	@Override
	public void onBackPressed() {
    	if(totallyReload) {
    		// 需要回到根Activity
    		Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
    	} else {
    		this.finish();
    	}
	}
	
	private void updateSelectedLive() {
		ImagePlus imgSelectedPicture = (ImagePlus)header.findViewById(R.id.imgSelectedPicture);
		TextView tvLikeCount = (TextView)header.findViewById(R.id.tvLikeCount);
		
		if(selectedLive != null && selectedLive.getId() > 0) {
			imgSelectedPicture.setImageDrawable(selectedLive.getContent());
			imgSelectedPicture.setOnClickListener(onSelectedPictureClicked);
			
			tvLikeCount.setText(String.valueOf(selectedLive.getLikeCount()));
			tvLikeCount.setVisibility(View.VISIBLE);
		}
	}
	
	// 默认展示的丢人现眼图片
	private void setRandomSelectedPicture() {
		// randomKey is 0, 1 or 2 from the clock's milliseconds: 0 keeps the layout's picture, 1
		// picks selected_live2 and 2 picks selected_live3.
		int randomKey = (int)(System.currentTimeMillis() % 3);
		
		if(randomKey > 0) {
			int defaultSelectedPicture = R.drawable.selected_live3;
			if(randomKey == 1) {
				defaultSelectedPicture = R.drawable.selected_live2;
			} else if(randomKey == 2) {
				defaultSelectedPicture = R.drawable.selected_live3;
			}
			
			ImagePlus imgSelectedPicture = (ImagePlus)header.findViewById(R.id.imgSelectedPicture);
			imgSelectedPicture.setImageResource(defaultSelectedPicture);
		}
	}
	
	private View.OnClickListener onSelectedPictureClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is attached only by updateSelectedLive, and this check repeats that
			// method's guard.
			if(selectedLive != null && selectedLive.getId() > 0) {
				gotoCommentActivity(selectedLive);
			}
		}
	};
	
	private OnRefreshListener onRefresh = new OnRefreshListener() {
		public void onRefresh() {
			// The reply comes back on handler.
			Live.list(aid, handler);
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A failed result skips parsing but still ends the refresh animation below.
			if (ViewHelper.checkResult(msg, LiveActivity.this)) {
				if (msg.obj instanceof JSONObject) {
					resolveJson((JSONObject)msg.obj, false);
				} else {
					return;
				}
			}
			
			btnRefresh.onRefreshComplete();
			
			super.handleMessage(msg);
		}
	};
	
	private FirstItemInformableListView.OnFirstVisibleItemChangedListener onFirstVisibleItemChanged = new FirstItemInformableListView.OnFirstVisibleItemChangedListener() {
		public void OnFirstVisibleItemChanged(int index, boolean up) {
			// index counts the header as 0. With 5 entries, index 3 shows entry 2's send time,
			// while index 6 gives 6-1 >= 5 and means the footer.
			if(index == 0) {
				clock.hide();
			} else if(index - 1 >= adapter.getCount()) {
				// 去到了footer
				clock.animateTo(createdAt, Clock.COUNTER_CLOCK);
				clock.show();
			} else {
				Live live = (Live)adapter.getItem(index - 1);
				
				if(live != null) {
					// Scrolling down animates the clock forward, scrolling up backward.
					clock.animateTo(live.getSendTime(), !up ? Clock.CLOCK : Clock.COUNTER_CLOCK);
					clock.show();
				}
			}
		}
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Live live = (Live)adapter.getItem(position - 1);
		if(live != null) {
			gotoCommentActivity(live);
		}
	}
	
	private void gotoCommentActivity(Live live) {
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("json", live.toString());
		// Request code 10 marks the comment screen, whose results onActivityResult does not
		// forward to dailPanel.
		startActivityForResult(intent, 10);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode != 10) {
			// 返回有内容，需要通知dailPanel
			dailPanel.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes on every return to the screen, including coming back from the comment screen.
		btnRefresh.startRefresh();
	}
}
