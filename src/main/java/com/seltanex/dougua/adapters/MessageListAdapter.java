/*
 * Shows one conversation's messages as chat bubbles, using the right layout when the sender equals
 * Global.userId and the left one otherwise. Sending builds a Message with a fresh sno and the base
 * sendHandler, then appends it at the end and refreshes. It shows a progress bar until the reply
 * marks it sent or failed. Sent messages are cached with the conversation id, the stored uid and
 * the reply timestamp. setReceiver swaps those values without touching the loaded list.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.ClickableAvatar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.models.Message;

import java.util.List;

public class MessageListAdapter extends MessageBaseAdapter<Message> {
	
	private String username;
	private int uid;

	public MessageListAdapter(Context context, List<Message> data, int cid, int uid, String username) {
		super(context, data);
		this.aidOrCid = cid;
		this.uid = uid;
  	this.username = username;
	}

	public void send(String content, String atList, String atUsernames) {
		Message item = Message.create(aidOrCid, content, generateSno(), sendHandler);
		data.add(item);
		notifyDataSetChanged();
	}

	public void send(String audio, long duration, String atList, String atUsernames) {
		Message item = Message.create(aidOrCid, audio, duration, generateSno(), sendHandler);
		data.add(item);
		notifyDataSetChanged();
	}
	
	public void delete(int id) {
		// Ids of zero or below are ignored. Otherwise only the first message with that id is
		// removed, and the list refreshes whether or not one was found.
		if (id <= 0) return;
		
		int size = data.size();
		for (int i = 0; i < size; i++) {
			if (data.get(i).getId() == id) {
				data.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void setReceiver(int cid, int uid, String username) {
		this.aidOrCid = cid;
  	this.uid = uid;
  	this.username = username;
	}
	
	@Override
	protected void doCache(Message item, int ts) {
		item.cacheMyself(mContext, aidOrCid, uid, ts);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListItem oneRow;
		
		Message item = data.get(position);
		// A new row is inflated on every call and convertView is never used, so each row always
		// has its own side's layout.
		View view = (item.getUserId() == Global.userId)
			? mInflater.inflate(R.layout.message_list_item_right, null)
			: mInflater.inflate(R.layout.message_list_item_left, null);
			
    oneRow = new MessageListItem();
    oneRow.imgAvatar = (ClickableAvatar)view.findViewById(R.id.imgAvatar);
    oneRow.tvSendTime = (TextView)view.findViewById(R.id.tvSendTime);
    oneRow.tvContent = (TextView)view.findViewById(R.id.tvContent);
    oneRow.player = (AudioPlayer)view.findViewById(R.id.player);
    oneRow.pgb = (ProgressBar)view.findViewById(R.id.pgb);
    oneRow.imgFail = (ImageView)view.findViewById(R.id.imgFail);
    oneRow.imgFail.setOnClickListener(onImgFailClicked);

    oneRow.imgAvatar.setImageDrawable(item.getAvatar());
    oneRow.imgAvatar.batchSet(item.getUserId(), username, true, R.string.back_conversation);
    
    // Rows after the first show the time only when more than one minute has passed since the
    // previous message. The first row always shows it.
    if (position > 0) {
    	Message prev = data.get(position - 1);
    	// Send times are compared in epoch milliseconds: a 90-second gap gives 90000 > 60000 and
    	// shows the time, while a gap of exactly 60000 hides it.
    	if (item.getSendTime().getTime() - prev.getSendTime().getTime() > DateUtils.MINUTE_IN_MILLIS) {
        oneRow.tvSendTime.setText(DateHelper.prettifyDate(item.getSendTime()));
    	} else {
    		oneRow.tvSendTime.setVisibility(View.GONE);
    	}
    } else {
    	oneRow.tvSendTime.setText(DateHelper.prettifyDate(item.getSendTime()));
    }

    oneRow.tvContent.setVisibility(View.GONE);
    oneRow.player.setVisibility(View.GONE);
    
    // For example, 'a<b', a newline and 'c' becomes 'a&lt;b<br/>c', which displays as 'a<b' and
    // 'c' on two lines.
    if (item.isText()) {
    	// Content is HTML-encoded so its own markup shows as text, and newlines are turned into
    	// <br/> to keep line breaks.
    	oneRow.tvContent.setText(Html.fromHtml(TextUtils.htmlEncode(item.getContent()).replaceAll("\n", "<br/>")));
    	oneRow.tvContent.setVisibility(View.VISIBLE);
    } else if (item.isVoice()) {
    	oneRow.player.setSource(item.getContent(), item.getExtra());
    }
    
    // The progress bar is visible only while a message is neither sent nor flagged for retry, that
    // is, while its reply is still awaited.
    if (item.sent || item.retry)
    	oneRow.pgb.setVisibility(View.GONE);
    else
    	oneRow.pgb.setVisibility(View.VISIBLE);
    
    // 重试按钮控制
    if (item.retry) {
    	oneRow.imgFail.setVisibility(View.VISIBLE);
    	// The position tag lets onImgFailClicked find the message to resend.
    	oneRow.imgFail.setTag(position);
    } else {
    	oneRow.imgFail.setVisibility(View.GONE);
    }

    return view;
	}
	
	private class MessageListItem {
		
		public ClickableAvatar imgAvatar;
		public TextView tvSendTime;
		public TextView tvContent;
		public AudioPlayer player;
		public ProgressBar pgb;
		public ImageView imgFail;
		
	}
}
