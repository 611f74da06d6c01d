/*
 * Lists users with a button that adds each one into the current user's circle, using a layout
 * chosen by the caller. A button tap reads the row position from its tag, shows a waiting toast
 * and calls Circle.create with the user's id and the handler. When the result arrives, the handler
 * finds the user by the returned id, marks it in the circle and refreshes, so the row's button
 * turns into a disabled "in circle" label. The recommendation layout also shows an HTML
 * recommendation reason.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.User;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

import org.json.JSONObject;

public class UserListAdapter extends CommonBaseAdapter<User>{
	/**
	 * The layout must contain avatar, tvUsername, tvGender, tvSchool and btnAddIntoCircle;
	 * tvSource is needed only for recommend_list_item.
	 */
	private int layoutId;
	
	public UserListAdapter(Context context, List<User> data, int layoutId) {
		super(context, data);
		this.layoutId = layoutId;
	}
	
	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}
	
	private View.OnClickListener onBtnAddIntoCircleClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Only enabled buttons get a fresh position tag; buttons of users already in the
			// circle are disabled, so their old tag is never read.
			User user = (User) getItem(ViewHelper.getIntTag(v));
			if(user!=null) {
				ViewHelper.showToast(mContext, R.string.prompt_waiting);
				Circle.create(user.getId(), handler);
			}
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserListItem oneRow = null;
    	if(convertView==null) {
    		convertView = mInflater.inflate(layoutId, null);
	    	oneRow = new UserListItem();	    	
	    	oneRow.avatar = (ImagePlus) convertView.findViewById(R.id.avatar);
	    	oneRow.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
	    	oneRow.tvGender = (TextView) convertView.findViewById(R.id.tvGender);
	    	oneRow.tvSchool = (TextView) convertView.findViewById(R.id.tvSchool);
	    	oneRow.btnAddIntoCircle = (Button) convertView.findViewById(R.id.btnAddIntoCircle);
	    	oneRow.btnAddIntoCircle.setOnClickListener(onBtnAddIntoCircleClicked);
	    	oneRow.btnAddIntoCircle.setVisibility(View.VISIBLE);
	    	if(layoutId==R.layout.recommend_list_item)
	    		oneRow.tvSource = (TextView) convertView.findViewById(R.id.tvSource);
	    	convertView.setTag(oneRow);
    	} else {
    		oneRow = (UserListItem) convertView.getTag();
    	}
    	
    	User item = data.get(position);
    	oneRow.avatar.setImageDrawable(item.getAvatar());
    	oneRow.tvUsername.setText(item.getUsername());
    	oneRow.tvGender.setText(item.getPrettyGender());
    	oneRow.tvSchool.setText(item.getSchool().toString());
    	// Users already in the circle get a disabled button, which blocks repeat requests.
    	if(item.inCircle()) {
    		oneRow.btnAddIntoCircle.setText(R.string.btn_in_circle_list);
    		oneRow.btnAddIntoCircle.setEnabled(false);
    	}	else {
    		oneRow.btnAddIntoCircle.setTag(position);
    		oneRow.btnAddIntoCircle.setText(R.string.btn_add_into_circle_list);
    		oneRow.btnAddIntoCircle.setEnabled(true);    		
    	}
    	// tvSource is bound only for the layout in which it was looked up, because otherwise the
    	// field stays null.
    	if(layoutId==R.layout.recommend_list_item)
    		oneRow.tvSource.setText(Html.fromHtml(item.getRecommendReason()));
    	return convertView;
	}
	
	/**
	 * Scans the list linearly and returns the first user with the id, or null if the user is no
	 * longer listed, for example after clear().
	 */
	private User findById(int id) {
		for(User item : data)
			if(item.getId()==id)
				return item;
		return null;
	}
	
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that builds the
	 * adapter and can touch views there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(ViewHelper.checkResult(msg, mContext)) {
				if(msg.obj instanceof JSONObject) {
					JSONObject json = (JSONObject)msg.obj;				
					// A missing id becomes 0, which matches only a listed user whose id is 0.
					User user = findById(json.optInt("id", 0));
					if(user!=null) {
						user.setInCircle(true);
						notifyDataSetChanged();
					}
				}
    		} else {
    			// Any failed result, whatever its kind, shows the generic failure toast.
    			ViewHelper.showToast(mContext, R.string.prompt_operation_failed);
    		}
			super.handleMessage(msg);
		}
	};
    
	private class UserListItem{
    	public ImagePlus avatar;
    	public TextView tvUsername;
    	public TextView tvGender;
    	public TextView tvSchool;
    	public Button btnAddIntoCircle;
    	public TextView tvSource;
    }
}
