/*
 * Shows live posts as rows with an avatar, text, voice or picture content, a like toggle with its
 * count, and a comment preview when there is one. A tap on the like icon reads the row position
 * from its tag and calls like or dislike on that post with the shared handler. The handler takes
 * the JSON reply, finds the post by its id, updates its count and like state and refreshes the
 * list. The row therefore shows the change only after the reply arrives.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Live;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

import org.json.JSONObject;

public class LiveListAdapter extends CommonBaseAdapter<Live> {

	public LiveListAdapter(Context context, List<Live> data) {
		super(context, data);
		// Resources are looked up once here and used for the like and dislike colors on every
		// getView.
		resources = mContext.getResources();
	}

	private Resources resources;
	private View.OnClickListener onLikeClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = ViewHelper.getIntTag(v);
			Live item = (Live)getItem(index);
			
			if (item != null) {
				// The current state picks the call: a liked post is unliked and any other post is
				// liked.
				if (item.isLike())
					item.dislike(handler);
				else
					item.like(handler);
			}
		}
	};
	
	private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
    	if (ViewHelper.checkResult(msg, mContext)) {
    		if (msg.obj instanceof JSONObject) {
    			JSONObject obj = (JSONObject)msg.obj;
    			// A reply without lid yields 0, and a reply without like counts as liked; a
    			// missing count keeps the current one. Only the first post with a matching id is
    			// changed, and nothing happens when none matches.
    			int lid = obj.optInt("lid", 0);
    			boolean like = obj.optBoolean("like", true);
    			
    			for (Live l : data) {
    				if (l.getId() == lid) {
    					l.setLikeCount(obj.optInt("count", l.getLikeCount()));
    					l.setLike(like);
    					notifyDataSetChanged();
    					break;
    				}
    			}
    		}
    	}
      super.handleMessage(msg);
    }
	};
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LiveListItem oneRow;
		
    if (convertView == null) {
    	convertView = mInflater.inflate(R.layout.live_list_item, null);
    	oneRow = new LiveListItem();
    	oneRow.imgAvatar = (ImagePlus)convertView.findViewById(R.id.avatar);
    	oneRow.imgAvatar.setRoundedCorner(true);
    	oneRow.imgPicture = (ImagePlus)convertView.findViewById(R.id.imgPicture);
    	oneRow.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
    	oneRow.player = (AudioPlayer)convertView.findViewById(R.id.player);
    	oneRow.tvLikeCount = (TextView)convertView.findViewById(R.id.tvLikeCount);
    	oneRow.imgLike = (ImageView)convertView.findViewById(R.id.imgLike);
    	oneRow.imgLike.setOnClickListener(onLikeClicked);
    	oneRow.layoutComment = (LinearLayout)convertView.findViewById(R.id.layoutComment);
    	oneRow.commentAvatar = (ImagePlus)convertView.findViewById(R.id.commentAvatar);
    	oneRow.commentAvatar.setRoundedCorner(true);
    	oneRow.tvCommentContent = (TextView)convertView.findViewById(R.id.tvCommentContent);
    	
      convertView.setTag(oneRow);
    } else {
    	oneRow = (LiveListItem)convertView.getTag();
    }
    
    Live item = data.get(position);
    oneRow.imgAvatar.setImageDrawable(item.getAvatar());
    
    // Player and picture start hidden on each bind because a recycled row may still show them for
    // an earlier post; only the branch for this post's kind makes one visible again.
    oneRow.player.setVisibility(View.GONE);
    oneRow.imgPicture.setVisibility(View.GONE);
    
    if (item.isText()) {
    	oneRow.tvContent.setText(item.getContent());
    } else if (item.isVoice()) {
    	oneRow.tvContent.setText(item.getDescription());
    	oneRow.player.setSource(item.getContent(), item.getExtra());
    	oneRow.player.setVisibility(View.VISIBLE);
    } else if (item.isPicture()) {
    	oneRow.tvContent.setText(item.getDescription());
    	oneRow.imgPicture.setImageDrawable(item.getContent());
    	oneRow.imgPicture.setTag(position);
    	oneRow.imgPicture.setVisibility(View.VISIBLE);
    }
    
    // The tag is refreshed on every bind so a like click resolves to this position and not to the
    // one the recycled row first held.
    oneRow.imgLike.setTag(position);
    oneRow.tvLikeCount.setText(String.valueOf(item.getLikeCount()));
    
    if (item.isLike()) {
    	oneRow.imgLike.setImageResource(R.drawable.like);
    	oneRow.tvLikeCount.setTextColor(resources.getColor(R.color.like));
    } else {
    	oneRow.imgLike.setImageResource(R.drawable.dislike);
    	oneRow.tvLikeCount.setTextColor(resources.getColor(R.color.dislike));
    }
    
    String cc = item.getCommentContent();
    // The comment area shows only for a non-empty comment, as the name, a full-width colon and the
    // content. Otherwise it is hidden, so a recycled row drops an earlier comment.
    if (!Util.isNullOrEmpty(cc)) {
    	oneRow.commentAvatar.setImageDrawable(item.getCommentAvatar());
    	oneRow.tvCommentContent.setText(String.format("%s： %s", item.getCommentUsername(), cc));
    	oneRow.layoutComment.setVisibility(View.VISIBLE);
    } else {
    	oneRow.layoutComment.setVisibility(View.GONE);
    }
    
    return convertView;
	}
	
	private class LiveListItem {
		public ImagePlus imgAvatar;
		public ImagePlus imgPicture;

		public TextView tvContent;
		public AudioPlayer player;
		
		public TextView tvLikeCount;
		public ImageView imgLike;
		
		public LinearLayout layoutComment;
		public ImagePlus commentAvatar;
		public TextView tvCommentContent;
	}
}
