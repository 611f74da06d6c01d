/*
 * Notification model whose content, uri, type, creation time and read flag live in plain fields,
 * copied from the JSON once at construction. Static methods call the notifications resource to
 * list, mark read, acknowledge a push, count unread, clear and delete, and they cache lists
 * through DataAccess. Incremental listing depends on ts_notification in Global.sharedPreferences:
 * list sends the stored value, and cacheList stores the new one after saving the rows, so the next
 * fetch starts from whatever ts was last cached.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Notification extends Model {
	
	private static final String RESOURCE_PATH = "notifications";
	
	public static final String TYPE_ALERT = "alert";
	public static final String TYPE_WARN = "warn";
	public static final String TYPE_POSITION = "position";
	public static final String TYPE_TIMELINE = "timeline";
	public static final String TYPE_EDIT = "edit";
	public static final String TYPE_INVITE = "invite";
	
	private String content;
	private String uri;
	private String type;
	private Date createdAt;
	private boolean read;
	
	
	public Notification(int nid) {
		super();
		// Only the id is set; json stays empty and the notification counts as read.
		this.id = nid;
		this.read = true;
	}
	
	public Notification(JSONObject json) {
		// Without a call to super(json), Model's no-arg constructor runs first, so a null json
		// leaves an empty object, null fields and read false.
		if(json != null) {
			this.json = json;
			id = json.optInt("id");
			content = json.optString("content");
			uri = json.optString("uri");
			// A missing type defaults to alert and a missing read to true.
			type = json.optString("type", TYPE_ALERT);
			read = json.optBoolean("read", true);
			
			createdAt = DateHelper.parse(json.optString("created_at"));
		}
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		// Setters change only the fields, never json, so getJson and toString keep the values from
		// construction.
		this.content = content;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(int ts) {
		// Seconds are widened to long before multiplying: 1700000000 * 1000 would overflow int,
		// while 1700000000 * 1000L gives 1700000000000 ms.
		setCreatedAt(new Date(ts * 1000L));
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public void markAsRead() {
		read = true;
	}
	
	public boolean isRead() {
		return read;
	}
	
	public boolean isAlert() {
		return TYPE_ALERT.equalsIgnoreCase(getType());
	}
	
	public boolean isWarn() {
		return TYPE_WARN.equalsIgnoreCase(getType());
	}
	
	public boolean isPosition() {
		return TYPE_POSITION.equalsIgnoreCase(getType());
	}
	
	public boolean isTimeline() {
		return TYPE_TIMELINE.equalsIgnoreCase(getType());
	}
	
	public boolean isEdit() {
		return TYPE_EDIT.equalsIgnoreCase(getType());
	}
	
	public boolean isInvite() {
		return TYPE_INVITE.equalsIgnoreCase(getType());
	}
	
	public void read(Handler apiResponseHandler) {
		// The local flag is set before the request and is not reverted if the request fails.
		read = true;
		read(id, apiResponseHandler);
	}
	
	public static void read(Intent intent) {
		if(intent != null) {
			int nid = intent.getIntExtra("nid", 0);
			// Only a positive nid triggers a request. The new Handler must be created on a thread
			// with a Looper, and since it has no handleMessage override, the reply is discarded.
			if(nid > 0)
				read(nid, new Handler());
		}
	}
	
	public static void read(int nid, Handler apiResponseHandler) {
		String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(nid));
		// PUT on notifications/nid, which invokeApi sends as a POST with _method=PUT.
		invokeApi("PUT", path, null, null, apiResponseHandler);
	}
	
	public static void pushed(int nid) {
		String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(nid), "pushed");
		// The reply goes to a default Handler that ignores it.
		invokeApi("GET", path, null, null, new Handler());
	}
	
	public static void destroy(int nid) {
		destroy(RESOURCE_PATH, nid, null, new Handler());
	}
	
	public static void list(Handler apiResponseHandler) {
		// 0 when nothing has been cached yet, so the first request sends ts=0.
		int ts = Global.sharedPreferences.getInt("ts_notification", 0);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ts", String.valueOf(ts)));
		list(RESOURCE_PATH, params, apiResponseHandler);
	}
	
	public static List<Notification> listFromCache(Context context) {
		DataAccess dataAccess = new DataAccess(context);
		return dataAccess.getNotifications();
	}
	
	public static void cacheList(Context context, List<Notification> notifications, int ts) {
		DataAccess dataAccess = new DataAccess(context);
		dataAccess.addNotifications(notifications);
		SharedPreferences.Editor editor = Global.sharedPreferences.edit();
		// Saved after the rows so that the next list call starts from this ts; commit writes
		// synchronously.
		editor.putInt("ts_notification", ts);
		editor.commit();
	}
	
	public static void unread(Handler apiResponseHandler) {
		String path = Util.joinUrl(RESOURCE_PATH, "unread_count");
		invokeApi("GET", path, null, null, apiResponseHandler);
	}
	
	public static void clear(Handler apiResponseHandler) {
		String path = Util.joinUrl(RESOURCE_PATH, "clear");
		invokeApi("GET", path, null, null, apiResponseHandler);
	}
	
	public static void clearCache(Context context) {
		DataAccess dataAccess = new DataAccess(context);
		dataAccess.clearNotifications(false);
	}
	
	public static List<Notification> safelyGetListFromObj(Object data) {
		List<Notification> notifications = new ArrayList<Notification>();
		// Non-array data yields an empty list, and entries that are not objects are skipped.
		if(data instanceof JSONArray) {
			JSONArray dataArray = (JSONArray) data;
			int size = dataArray.length();
			JSONObject obj;
			for(int i = 0; i < size; i++) {
				obj = dataArray.optJSONObject(i);
				if(obj != null)
					notifications.add(new Notification(obj));
			}
		}
		return notifications;
	}
	
}
