/*
 * Shows timeline posts as text, picture or voice, together with each post's send state, and adds
 * outgoing posts locally. send builds a Timeline with a generated sequence number and the
 * inherited sendHandler, appends it to the list and refreshes at once, and doCache passes caching
 * to the item with the same aidOrCid. getView rebinds a reused holder, and the retry and mention
 * buttons carry their row position in the tag so the shared listeners can find the item.
 * OnAtClickedListener receives the user of the row whose mention button was tapped.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.ClickableAvatar;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Timeline;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

public class TimelineListAdapter extends MessageBaseAdapter<Timeline> {
	/**
	 * May be null, in which case taps on the mention button are ignored.
	 */
	private OnAtClickedListener mOnAtClickedListener;
	
	public TimelineListAdapter(Context context, List<Timeline> data, int aid) {
		super(context, data);
		// Inherited field; it receives the aid given here and is used both for new posts and for
		// caching.
		this.aidOrCid = aid;
	}
	
	private View.OnClickListener onImgAtClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The position comes from the tag set in getView; a null item is skipped.
			Timeline item = (Timeline) getItem(ViewHelper.getIntTag(v));
			if(item!=null && mOnAtClickedListener!=null)				
				mOnAtClickedListener.onClicked(item.getUserId(), item.getUsername());
		}		
	};
	
	public void setOnAtClickedListener(OnAtClickedListener listener) {
		mOnAtClickedListener = listener;
	}
	
	@Override
	public void send(String content, String at, String atUsernames) {
		// The post is appended and shown before any result arrives; sendHandler later receives the
		// outcome.
		Timeline item = Timeline.create(aidOrCid, content, generateSno(), at, atUsernames, sendHandler);
		data.add(item);
		notifyDataSetChanged();
	}
	@Override
	public void send(String path, long voiceTime, String at, String atUsernames) {
		// Voice variant: it carries the recorded file path and its duration instead of text.
		Timeline item = Timeline.create(aidOrCid, path, voiceTime, generateSno(), at, atUsernames, sendHandler);
		data.add(item);
		notifyDataSetChanged();
	}
    @Override
	protected void doCache(Timeline item, int ts) {
		item.cacheMyself(mContext, aidOrCid, ts);
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimelineListItem oneRow = null;
    	// A holder is created only on first inflation; a non-null convertView is assumed to carry
    	// this adapter's holder in its tag.
    	if(convertView==null) {
    		convertView = mInflater.inflate(R.layout.timeline_list_item, null);
	    	oneRow = new TimelineListItem();
	    	oneRow.imgAvatar = (ClickableAvatar) convertView.findViewById(R.id.imgAvatar);
	    	oneRow.imgAvatar.setBackText(R.string.back_timeline);
	    	oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
	    	oneRow.tvSendTime = (TextView) convertView.findViewById(R.id.tvSendTime);
	    	oneRow.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
	    	oneRow.imgPicture = (ImagePlus)convertView.findViewById(R.id.imgPicture);
	    	oneRow.player = (AudioPlayer)convertView.findViewById(R.id.player);
	    	oneRow.pgb = (ProgressBar)convertView.findViewById(R.id.pgb);
	    	oneRow.imgFail = (ImageView)convertView.findViewById(R.id.imgFail);
	    	// One listener is shared by all rows; the row is found through the position tag set
	    	// further down.
	    	oneRow.imgFail.setOnClickListener(onImgFailClicked);
	    	oneRow.imgAt = (ImageView)convertView.findViewById(R.id.imgAt);
	    	oneRow.imgAt.setOnClickListener(onImgAtClicked);
	    	convertView.setTag(oneRow);
    	} else {
    		oneRow = (TimelineListItem) convertView.getTag();
    	}
    	
    	Timeline item = data.get(position);
    	oneRow.imgAvatar.setImageDrawable(item.getAvatar());
    	oneRow.imgAvatar.setUser(item.getUserId(), item.getUsername());
    	oneRow.tvUsername.setText(item.getUsername());
    	oneRow.tvSendTime.setText(DateHelper.prettifyDate(item.getSendTime()));
    	// All three content views are hidden first, so a recycled row shows only the current
    	// item's kind.
    	oneRow.tvContent.setVisibility(View.GONE);
    	oneRow.imgPicture.setVisibility(View.GONE);
    	oneRow.player.setVisibility(View.GONE);
    	if(item.isText()) {
			// Only the message is HTML-encoded, so a character like < shows literally as &lt;,
			// while the mention prefix stays raw and is parsed as markup; newlines are then turned
			// into <br/> because Html.fromHtml does not keep plain line breaks.
			String text = item.getAtUsernames() + " " + TextUtils.htmlEncode(String.valueOf(item.getContent()));
    		text = text.replaceAll("\n", "<br/>");
    		oneRow.tvContent.setText(Html.fromHtml(text));
    		oneRow.tvContent.setVisibility(View.VISIBLE);
    	} else if(item.isPicture()){
    		oneRow.imgPicture.setImageDrawable(item.getContent());
    		oneRow.imgPicture.setVisibility(View.VISIBLE);
    	} else if(item.isVoice()){
    		String atUsernames = item.getAtUsernames(); 
    		// The mention text is shown only when it is non-empty; otherwise tvContent stays
    		// hidden.
    		if(!Util.isNullOrEmpty(atUsernames)) {
    			oneRow.tvContent.setText(Html.fromHtml(atUsernames));
        		oneRow.tvContent.setVisibility(View.VISIBLE);
    		}    		
    		oneRow.player.setSource(item.getContent(), item.getExtra());
	    }
    	// The spinner shows only while a post is pending, meaning it is neither sent nor marked
    	// for retry.
    	if(item.sent || item.retry) {
    		oneRow.pgb.setVisibility(View.GONE);
    	} else {
    		oneRow.pgb.setVisibility(View.VISIBLE);
    	}
    	if(item.retry) {
    		oneRow.imgFail.setVisibility(View.VISIBLE);
    		// The inherited onImgFailClicked reads this position to retry the right post.
    		oneRow.imgFail.setTag(position);
    	} else {
    		oneRow.imgFail.setVisibility(View.GONE);
    	}
    	// Mentioning is offered only for other users' posts that were sent successfully; the tag
    	// is set only when the button is visible.
    	if(item.getUserId()==Global.userId || !item.sent || item.retry) {
    		oneRow.imgAt.setVisibility(View.GONE);
    	} else {
    		oneRow.imgAt.setVisibility(View.VISIBLE);
    		oneRow.imgAt.setTag(position);
    	}
    	return convertView;
	}		
	
	private class TimelineListItem{
		public ClickableAvatar imgAvatar;
		public TextView tvUsername;
		public TextView tvSendTime;
		public TextView tvContent;
		public ImagePlus imgPicture;
		public AudioPlayer player;
		public ProgressBar pgb;
		public ImageView imgFail;
		public ImageView imgAt;
	}
	
	public interface OnAtClickedListener {
		void onClicked(int userId, String username);
	}
}
