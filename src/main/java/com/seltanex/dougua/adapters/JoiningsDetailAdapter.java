/*
 * Fills list rows with one joining each: avatar, username, gender, and either the school or, in
 * refused mode, the refusal reason. In waiting mode each row also shows an invite button whose tag
 * holds its position. A click looks the joining up and passes it to Activity.invite with the
 * shared handler, which shows a toast when the reply passes checkResult. Invites use the activity
 * id given to setActivityId, and getView reads both mode flags on every call.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

public class JoiningsDetailAdapter extends CommonBaseAdapter<Joining> {
	private int aid; // Activity的ID
	
	public JoiningsDetailAdapter(Context context, List<Joining> data) {
	  super(context, data);
	}

	/**
	 * Reads the row position that getView stored in the button's tag, so the click maps to the
	 * right joining even on a recycled row; a null item is ignored. The sending toast shows at
	 * once, before any reply arrives.
	 */
	private View.OnClickListener onBtnInviteClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = ViewHelper.getIntTag(v);
			Joining item = (Joining)getItem(index);
			
			if (item != null) {
				LogHelper.i("JoiningDetail", "id=%d, tel=%s, name=%s", item.getUserId(), item.getTelephone(), item.getUsername());
				Activity.invite(aid, item, handler);
				ViewHelper.showToast(mContext, R.string.prompt_sending_invitation);
			}
		}
	};
	
	/**
	 * Shows the sent toast only when ViewHelper.checkResult accepts the reply message.
	 */
	private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
    	if (ViewHelper.checkResult(msg, mContext)) {
    		ViewHelper.showToast(mContext, R.string.prompt_invitations_sent);
    	}
      super.handleMessage(msg);
    }
	};
	
	public void setActivityId(int id) {
		aid = id;
	}
	
	
	private boolean isWaiting = false;
	
	public void setIsWaiting(boolean waiting) {
		isWaiting = waiting;
	}
	
	private boolean isRefused = false;
	
	public void setIsRefused(boolean refused) {
		isRefused = refused;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		JoiningDetailListItem oneRow;
		
    if (convertView == null) {
    	convertView = mInflater.inflate(R.layout.joining_detail_list_item, null);
    	oneRow = new JoiningDetailListItem();
    	oneRow.imgAvatar = (ImagePlus)convertView.findViewById(R.id.avatar);
    	oneRow.tvUsername = (TextView)convertView.findViewById(R.id.tvUsername);
    	oneRow.tvGender = (TextView)convertView.findViewById(R.id.tvGender);
    	oneRow.tvSchool = (TextView)convertView.findViewById(R.id.tvSchool);
    	oneRow.btnInvite = (Button)convertView.findViewById(R.id.btnInvite);
    	// The listener is attached only when a row is first inflated, so setIsWaiting(true) has to
    	// come before the list builds its rows.
    	if (isWaiting) oneRow.btnInvite.setOnClickListener(onBtnInviteClicked);
    	
      convertView.setTag(oneRow);
    } else {
    	oneRow = (JoiningDetailListItem)convertView.getTag();
    }
    
    Joining item = data.get(position);
    oneRow.imgAvatar.setImageDrawable(item.getAvatar());
    oneRow.tvUsername.setText(item.getUsername());
    oneRow.tvGender.setText(item.getPrettyGender());
    
    String reason = item.getReason();
    // Refused mode with a non-empty reason puts the formatted reason in the school field; in every
    // other case, including refused mode with a null or empty reason, the school is shown.
    if (isRefused && !Util.isNullOrEmpty(reason))
    	oneRow.tvSchool.setText((mContext.getString(R.string.format_reason, reason)));
    else
    	oneRow.tvSchool.setText(item.getSchool().toString());
    
    if (isWaiting) {
			oneRow.btnInvite.setVisibility(View.VISIBLE);
			oneRow.btnInvite.setTag(position);
    } else {
    	oneRow.btnInvite.setVisibility(View.GONE);
    }
    
    return convertView;
	}
	
	private class JoiningDetailListItem {
		public ImagePlus imgAvatar;
		public TextView tvUsername;
		public TextView tvGender;
		public TextView tvSchool;
		public Button btnInvite;
	}
}
