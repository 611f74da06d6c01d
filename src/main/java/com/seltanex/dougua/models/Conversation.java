/*
 * Wraps one conversation record held as JSON and turns it into display text: a sender label, a
 * shortened preview and a read state. Static methods fetch or delete conversations through Model.
 * They also keep the whole list cached as one JSON array string under the "conversations" key,
 * which listFromCache reads back through safelyGetListFromObj. Every check of who sent the last
 * message compares getLastUserId with Global.userId.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation extends Model {
	private static final String RESOURCE_PATH = "conversations";
	
	/**
	 * 0 doubles as not-yet-read, so a missing or zero last_user_id is read again from the JSON on
	 * each call.
	 */
	private int last_user_id = 0;
	private String type;
	
	public Conversation() {}
	
	public Conversation(JSONObject json) {
		super(json);
	}
	
	public int getUserId() {
		return json.optInt("user_id");
	}
	
	public String getAvatar() {
		return json.optString("avatar");
	}
	
	public String getUsername() {
		return json.optString("username");
	}
	
	public int getGender() {
		return json.optInt("gender", -1);
	}
	
	public int getLastUserId() {
		if (last_user_id == 0) {
			last_user_id = json.optInt("last_user_id", 0);
		}
		
		return last_user_id;
	}
	
	/**
	 * Own messages get the me string; otherwise gender 0 gives she and 1 gives he, and any other
	 * value, including the -1 default for a missing field, gives an empty string.
	 */
	public String getLastUsername() {
		String str = "";
		if (isLastMessageMine()) {
			str = Global.getString(R.string.me);
		} else {
			switch (getGender()) {
			case 0:
				str = Global.getString(R.string.she);
				break;
			case 1:
				str = Global.getString(R.string.he);
				break;
			}
		}
		
		return str;
	}
	
	/**
	 * Caches the message type lazily and falls back to text when the field is absent.
	 */
	public String getType() {
		if (Util.isNullOrEmpty(type)) {
			type = json.optString("type", "text");
		}
		
		return type;
	}
	
	public String getContent() {
		return json.optString("content");
	}
	
	public Date getLastTime() {
		return DateHelper.parse(json.optString("created_at"));
	}
	
	/**
	 * Own messages count as read whatever the read flag says.
	 */
	public boolean isRead() {
		if (isLastMessageMine()) {
			return true;
		} else {
			return json.optBoolean("read", false);
		}
	}
	
	/**
	 * Builds a preview such as "he：hello" with a full-width colon; voice messages show the
	 * bracketed voice string instead of their content, and the result goes to Util.shorten with a
	 * limit of 32.
	 */
	public String getLastMessageDescription() {
		String content = getContent();
		if ("voice".equalsIgnoreCase(getType())) {
			content = String.format("[%s]", Global.getString(R.string.voice));
		}
		
		return Util.shorten(String.format("%s：%s", getLastUsername(), content), 32);
	}
	
	public boolean isLastMessageMine() {
		return getLastUserId() == Global.userId;
	}
	
	public void delete(Handler h) {
		Conversation.delete(getId(), h);
	}
	
	public static void list(Handler h) {
		Model.list(RESOURCE_PATH, null, h);
	}
	
	/**
	 * Returns an empty list, never null, when nothing is cached or the stored text is not a valid
	 * JSON array.
	 */
	public static List<Conversation> listFromCache(Context context) {
		DataAccess da = new DataAccess(context);
		String json = da.getEntity(RESOURCE_PATH);
		if (!Util.isNullOrEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				return Conversation.safelyGetListFromObj(array);
			} catch (JSONException e) { }
		}
		
		return new ArrayList<Conversation>();
	}
	
	/**
	 * Only a JSONArray is stored; null or any other data leaves the cache unchanged.
	 */
	public static void cacheList(Context context, Object data) {
		if (data != null && data instanceof JSONArray) {
			JSONArray array = (JSONArray)data;
			DataAccess da = new DataAccess(context);
			da.addOrUpdateEntity(RESOURCE_PATH, array.toString());
		}
	}
	
	/**
	 * allData is written as the whole cached list, as given. Nothing is filtered out by cid here.
	 * A null or empty list stores "[]".
	 */
	public static void deleteOneInCache(final Context context, final List<Conversation> allData, int cid) {
		DataAccess da = new DataAccess(context);
    	JSONArray array = new JSONArray();
    	if (allData != null && allData.size() > 0) {
	    	for(Conversation c : allData) {
	    		array.put(c.getJson());
	    	}
    	}
    	da.addOrUpdateEntity(RESOURCE_PATH, array.toString());
    	da.deleteConversation(cid);
	}
	
	public static void delete(int cid, Handler h) {
		String url = Util.joinUrl(RESOURCE_PATH, Integer.toString(cid));
		Model.invokeApi(HttpUtility.DELETE, url, null, null, h);
	}
	
	/**
	 * Non-object entries are skipped, so the list can be shorter than the array; non-array input
	 * gives an empty list.
	 */
	public static List<Conversation> safelyGetListFromObj(Object data) {
		List<Conversation> objs = new ArrayList<Conversation>();
		if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			int len = array.length();
			JSONObject json;
			for(int i=0;i<len;i++) {
				json = array.optJSONObject(i);
				if (json != null) {
					objs.add(new Conversation(json));
				}
			}
		}
		
		return objs;
	}
}
