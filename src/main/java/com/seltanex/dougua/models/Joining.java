/*
 * Wraps one user's joining of an activity as JSON, exposing profile, location and exit data, and
 * sends each server action for joinings. Instance actions use the model's own id. Static ones take
 * an activity id (aid) or a joining id (jid) and hand the reply to the Handler. Exit time and
 * username are copied out of the JSON at construction, while the other getters read the JSON on
 * every call.
 */
package com.seltanex.dougua.models;

import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Joining extends Model {
	private static final String RESOURCE_PATH = "joinings";
	
	private Date exitAt;
	private String username;
	
	public Joining() {}
	
	/**
	 * A null json leaves exitAt and username null.
	 */
	public Joining(JSONObject json) {
		super(json);
		if (json != null) {
			exitAt = DateHelper.parse(json.optString("exit_at"));
			username = json.optString("username");
		}
	}
	
	/**
	 * Gender 1 maps to male and 2 to female; any other value, including a missing field read as 0,
	 * gives an empty string.
	 */
	public String getPrettyGender() {
		String str = "";
		switch(json.optInt("gender")) {
		case 1:
			str = Global.getString(R.string.male);
			break;
		case 2:
			str = Global.getString(R.string.female);
			break;
		}
		
		return str;
	}
	
	public Date getExitAt() {
		return exitAt;
	}
	
	public String getReason() {
		return json.optString("reason");
	}
	
	public int getUserId() {
		return json.optInt("user_id");
	}
	
	public void setUserId(int uid) {
		jsonPut("user_id", uid);
	}
	
	public String getUsername() {
		return username;
	}
	
	public School getSchool() {
		return new School(json.optJSONObject("school"));
	}
	
	/**
	 * Changes only the cached field and not the JSON, whereas setUserId and setAvatar write into
	 * the JSON.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getAvatar() {
		return json.optString("avatar");
	}
	
	public void setAvatar(String avatar) {
		jsonPut("avatar", avatar);
	}
	
	public String getTelephone() {
		return json.optString("telephone");
	}
	
	/**
	 * optDouble returns NaN when the coordinate is absent or not numeric.
	 */
	public double getLastActiveLng() {
		return json.optDouble("last_active_lng");
	}
	
	public double getLastActiveLat() {
		return json.optDouble("last_active_lat");
	}
	
	public Date getLocationTakenAt() {
		return DateHelper.parse(json.optString("location_taken_at"));
	}
	
	public boolean isReported() {
		return json.optBoolean("reported");
	}	
	
	public void pro(Handler h) {
    	Model.ruling(RESOURCE_PATH, id, "pro", h);
	}

	public void con(Handler h) {
    	Model.ruling(RESOURCE_PATH, id, "con", h);
	}
	
	public void report(Handler h) {
		Model.report(RESOURCE_PATH, id, h);
	}
	
	/**
	 * admit, wait and reject each send a GET to joinings/<jid>/ followed by accepted, waiting or
	 * refused.
	 */
	public static void admit(int jid, Handler h) {
		String url = Util.joinUrl(RESOURCE_PATH, Integer.toString(jid), "accepted");
		Model.invokeApi(HttpUtility.GET, url, null, null, h);
	}
	
	public static void wait(int jid, Handler h) {
		String url = Util.joinUrl(RESOURCE_PATH, Integer.toString(jid), "waiting");
		Model.invokeApi(HttpUtility.GET, url, null, null, h);
	}
	
	public static void reject(int jid, Handler h) {
		String url = Util.joinUrl(RESOURCE_PATH, Integer.toString(jid), "refused");
		Model.invokeApi(HttpUtility.GET, url, null, null, h);
	}
	
	public void position(Handler h) {
    	Model.position(RESOURCE_PATH, id, h);
	}
	
	public static void list(int aid, Handler h) {		
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		Model.list(RESOURCE_PATH, params, h);
	}
	
	public static void create(int aid, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		Model.create(RESOURCE_PATH, params, h);
	}
	
	/**
	 * Sends aid and reason as form data in a POST to joinings/refuse.
	 */
	public static void refuse(int aid, String reason, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
		params.add(new BasicNameValuePair("reason", reason));
		String url = Util.joinUrl(RESOURCE_PATH, "refuse");
		Model.invokeApi(HttpUtility.POST, url, null, params, h);
	}
	
	/**
	 * Sends the current Global.locationLat and Global.locationLng as checkin_lat and checkin_lng
	 * to joinings/<aid>, as form data with the PUT method name.
	 */
	public static void checkin(int aid, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("checkin_lat", Double.toString(Global.locationLat)));
		params.add(new BasicNameValuePair("checkin_lng", Double.toString(Global.locationLng)));
		String url = Util.joinUrl(RESOURCE_PATH, Integer.toString(aid));
		Model.invokeApi(HttpUtility.PUT, url, null, params, h);
	}
	
	/**
	 * The reason is added only when it is non-empty; otherwise an empty param list is sent.
	 */
	public static void destroy(int jid, String reason, Handler h) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!Util.isNullOrEmpty(reason)) {
			params.add(new BasicNameValuePair("reason", reason));
		}
		Model.destroy(RESOURCE_PATH, jid, params, h);
	}
	
	/**
	 * Non-object entries are skipped; non-array input gives an empty list.
	 */
	public static List<Joining> safelyGetListFromObj(Object data) {
		List<Joining> objs = new ArrayList<Joining>();
		if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			int len = array.length();
			JSONObject json;
			for(int i=0;i<len;i++) {
				json = array.optJSONObject(i);
				if (json != null) {
					objs.add(new Joining(json));
				}
			}
		}
		
		return objs;
	}
}
