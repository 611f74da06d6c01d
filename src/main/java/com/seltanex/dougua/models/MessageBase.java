/*
 * Shared base for chat messages. Avatar, user id, username, type, content, extra and send time are
 * stored in the inherited JSON object under fixed keys, and type and send time are also cached in
 * fields on first read. sno and the sent and retry flags live only in fields, never in the JSON.
 * The list helper turns an id key, a timestamp and a mine flag into query parameters for
 * Model.list, and subclasses supply create.
 */
package com.seltanex.dougua.models;

import android.os.Handler;

import com.seltanex.dougua.helper.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

// base for memory, not storage
public abstract class MessageBase extends Model {
	
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_MAP = "map";
	public static final String TYPE_VOICE = "voice";
	public static final String TYPE_VIDEO = "video";
	
	public static final int MAX_CONTENT_LENGTH = 255;
	
	protected String type;
	protected Date sendTime;
	
	/**
	 * Kept outside the JSON; Message passes it in create requests.
	 */
	public int sno;
	/**
	 * True for messages built from server JSON; Message's local factory sets it false.
	 */
	public boolean sent = true;
	public boolean retry = false;
	
	public MessageBase() {
		super();
	}
	
	public MessageBase(JSONObject json) {
		super(json);
	}
	
	public String getAvatar() {
		return json.optString("avatar");
	}
	
	public void setAvatar(String avatar) {
		jsonPut("avatar", avatar);
	}
	
	public int getUserId() {
		return json.optInt("user_id");
	}
	
	public void setUserId(int userId) {
		jsonPut("user_id", userId);
	}
	
	public String getUsername() {
		return json.optString("username");
	}
	
	public void setUsername(String username) {
		jsonPut("username", username);
	}
	
	public String getType() {
		// The first call reads json and fills the field; later calls return the field without
		// looking at json again.
		if(type == null)
			type = json.optString("type");
		
		return type;
	}
	
	public void setType(String type) {
		jsonPut("type", type);
	}
	
	public String getContent() {
		return json.optString("content");
	}
	
	public void setContent(String content) {
		jsonPut("content", content);
	}
	
	public int getExtra() {
		return json.optInt("extra");
	}
	
	public void setExtra(int extra) {
		jsonPut("extra", extra);
	}
	
	public Date getSendTime() {
		// Parsed lazily from created_at through DateHelper; setSendTime fills the field directly.
		if(sendTime == null)
			sendTime = DateHelper.parse(json.optString("created_at"));
		
		return sendTime;
	}
	
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
		// Both the field and json are updated, so getSendTime and the serialized form agree.
		jsonPut("created_at", DateHelper.toDateStringForSave(sendTime));
	}
	
	public boolean isText() {
		return TYPE_TEXT.equalsIgnoreCase(getType());
	}
	
	public boolean isPicture() {
		return TYPE_PICTURE.equalsIgnoreCase(getType());
	}
	
	public boolean isMap() {
		return TYPE_MAP.equalsIgnoreCase(getType());
	}
	
	public boolean isVoice() {
		return TYPE_VOICE.equalsIgnoreCase(getType());
	}
	
	protected static void list(String resourcePath, String keyId, int id, long ts, boolean mine, Handler apiResponseHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(keyId, Integer.toString(id)));
		params.add(new BasicNameValuePair("ts", Long.toString(ts)));
		// mine is sent as the string true or false under m.
		params.add(new BasicNameValuePair("m", Boolean.toString(mine)));
		list(resourcePath, params, apiResponseHandler);
	}
	
	public abstract void create(int cid, Handler apiResponseHandler);
	
}
