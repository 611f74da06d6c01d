/*
 * Base for message lists that send items and track their delivery. A subclass creates each
 * outgoing item with a number from generateSno and with sendHandler, then adds it to data. A
 * successful reply matches that number to the pending item, stores the server id, marks it sent
 * and asks the subclass to cache it. A failed reply flags an unsent item for retry, and tapping
 * its fail icon sends it again.
 */
package com.seltanex.dougua.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.MessageBase;
import com.seltanex.dougua.views.ViewHelper;

import java.util.List;

import org.json.JSONObject;

public abstract class MessageBaseAdapter<T extends MessageBase> extends CommonBaseAdapter<T> {
	
	public MessageBaseAdapter(Context context, List<T> data) {
		super(context, data);
	}

	protected int aidOrCid; // Activity的ID或Conversation的ID，视Adapter的使用场合而定
	
	/**
	 * Null or empty lists are ignored and trigger no refresh.
	 */
	public void append(List<T> newData) {
		if (newData != null && newData.size() > 0) {
			data.addAll(newData);
			notifyDataSetChanged();
		}
	}
	
  protected Handler sendHandler = new Handler() {
		public void handleMessage(Message msg) {
  		if (!ViewHelper.checkResult(msg, mContext)) {
  			// 通常情况下，无异常的话，最多只一条信息未成功发送——直接比后一条
  			for (int i = getCount() - 1; i >= 0; i--) {
  				MessageBase item = (MessageBase)getItem(i);
  				if (item != null && !item.sent) {
  					item.retry = true;
  					notifyDataSetChanged();
  					// The failure toast is skipped when msg.what is 4; the item is still flagged
  					// for retry.
  					if (msg.what != 4)
    					Toast.makeText(mContext, R.string.prompt_send_failed, Toast.LENGTH_SHORT).show();
  					break;
  				}
  			}
  		} else {
  			if (msg.obj instanceof JSONObject) {
  				JSONObject obj = (JSONObject)msg.obj;
  				// Replies without sno give -1 and are ignored. The ts fallback is the current time
  				// in seconds, the same unit generateSno uses.
  				int sno = obj.optInt("sno", -1);
  				if (sno >= 0) {
  					T item = findBySno(sno);
    				// The sent check stops a repeated reply from caching the same item twice.
    				if (item != null && !item.sent) {
    					item.setId(obj.optInt("id", 0));
    					item.sent = true;
    					notifyDataSetChanged();
    					
    					doCache(item, obj.optInt("ts", (int)(System.currentTimeMillis() / 1000)));
    				}
  				}
  			}
  		}
  		super.handleMessage(msg);
    }
	};
	
	protected View.OnClickListener onImgFailClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = ViewHelper.getIntTag(v);
			MessageBase item = (MessageBase)getItem(index);
			// Only items flagged for retry are resent. Clearing both flags returns the row to its
			// pending look until the next reply.
			if (item != null && item.retry) {
				item.retry = false;
				item.sent = false;
				item.create(aidOrCid, sendHandler);
				notifyDataSetChanged();
			}
		}
	};
	
	public abstract void send(String content, String atList, String atUsernames);
	public abstract void send(String audio, long duration, String atList, String atUsernames);
	protected abstract void doCache(T item, int ts);
	
	/**
	 * Starts at 0 and only rises, since each new value is at least one above the last.
	 */
	private int lastSno;
	
	/**
	 * Seconds since the epoch, so 1700000000123 ms gives 1700000000. A send within the same second
	 * as the last one gets one more than that, so each pending item has its own value.
	 */
	protected int generateSno() {
		lastSno = Math.max(lastSno + 1, (int)(System.currentTimeMillis() / 1000));
		return lastSno;
	}
	
	/**
	 * Linear scan that returns the first item with this number, or null when data is null or
	 * nothing matches.
	 */
	private T findBySno(int sno) {
		if (data != null) {
			for (T item : data) {
				if (item.sno == sno)
					return item;
			}
		}
		return null;
	}
}
