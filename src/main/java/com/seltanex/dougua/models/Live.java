/*
 * Wraps one live post in an activity, carrying text, voice or a picture with a description, along
 * with its like fields and comment preview fields read from JSON. Static methods create and list
 * posts through Model. The response for each activity is cached as a JSON object under the key
 * from Keys.getEntityNameForLive, and listFromCache reads it back. setLike and setLikeCount change
 * like state only locally, while like and dislike send requests to the likes resource.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.db.Keys;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Live extends MessageBase {
	private static final String RESOURCE_PATH = "lives";
	private static final String LIKES_RESOURCE_PATH = "likes";
	
	public static final int MAX_DESCRIPTION_LENGTH = 255;
	
	public Live() {}
	
	public Live(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		return json.optString("description");
	}
	
	public String getOriginalPath() {
		return json.optString("original");
	}
	
	public int getPictureFilesize() {
		return json.optInt("filesize");
	}
	
	public int getCommentCount() {
		return json.optInt("comment_count", 0);
	}
	
	public int getLikeCount() {
		return json.optInt("like_count", 0);
	}
	
	/**
	 * Updates the local JSON only; nothing is sent to the server.
	 */
	public void setLikeCount(int likeCount) {
		jsonPut("like_count", likeCount);
	}
	
	public boolean isLike() {
		return json.optBoolean("like", false);
	}
	
	public void setLike(boolean like) {
		jsonPut("like", like);
	}
	
	public String getCommentUsername() {
		return json.optString("cusername");
	}
	
	public String getCommentAvatar() {
		return json.optString("cavatar");
	}
	
	public String getCommentContent() {
		return json.optString("ccontent");
	}
	
	public void like(Handler h) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("lid", Integer.toString(id)));
    	Model.create(LIKES_RESOURCE_PATH, params, h);
	}
	
	/**
	 * Passes 0 as the id to Model.destroy, so the post is identified only through the lid param.
	 */
	public void dislike(Handler h) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("lid", Integer.toString(id)));
    	Model.destroy(LIKES_RESOURCE_PATH, 0, params, h);
	}
	
	/**
	 * The three create overloads differ in payload: text only, an audio file with its duration, or
	 * a picture file. Each also sends aid and share, and the media forms add a description.
	 */
	public static void create(int aid, String text, String share, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("share", share));
		Model.create(RESOURCE_PATH, params, h);
	}
	
	/**
	 * The audio value is a local file path; httpRequest sends fields named audio as file parts
	 * when they reach it as POST form data.
	 */
	public static void create(int aid, String audiopath, long duration, String description, String share, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		params.add(new BasicNameValuePair("audio", audiopath));
		params.add(new BasicNameValuePair("audio_duration", String.valueOf(duration)));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("share", share));
		Model.create(RESOURCE_PATH, params, h);
	}

	public static void create(int aid, String picturePath, String description, String share, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		params.add(new BasicNameValuePair("picture", picturePath));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("share", share));
		Model.create(RESOURCE_PATH, params, h);
	}

	public static void list(int aid, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		Model.list(RESOURCE_PATH, params, h);
	}
	
	/**
	 * Returns the cached response for one activity as a JSON object, or null when nothing is
	 * cached or the text does not parse.
	 */
	public static JSONObject listFromCache(Context context, int aid) {
		DataAccess da = new DataAccess(context);
		String json = da.getEntity(Keys.getEntityNameForLive(aid));
		if (!Util.isNullOrEmpty(json)) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) { }
		}
		
		return null;
	}
	
	/**
	 * Only JSONObject data is stored, unlike Conversation.cacheList, which takes an array; any
	 * other data is ignored.
	 */
	public static void cacheList(Context context, int aid, Object data) {
		if (data != null && data instanceof JSONObject) {
			JSONObject json = (JSONObject)data;
			DataAccess da = new DataAccess(context);
			da.addOrUpdateEntity(Keys.getEntityNameForLive(aid), json.toString());
		}
	}

	@Override
	public void create(int aid, Handler h) {
		// intentionally does nothing for lives
	}
	
	/**
	 * Non-object entries are skipped; non-array input gives an empty list.
	 */
	public static List<Live> safelyGetListFromObj(Object data) {
		List<Live> lives = new ArrayList<Live>();
		if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			int len = array.length();
			JSONObject json;
			for(int i=0;i<len;i++) {
				json = array.optJSONObject(i);
				if (json != null) {
					lives.add(new Live(json));
				}
			}
		}
		
		return lives;
	}
}
