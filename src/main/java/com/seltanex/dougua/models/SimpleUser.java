/*
 * Read-only user summary copied from JSON at construction.
 */
package com.seltanex.dougua.models;

import org.json.JSONObject;

public class SimpleUser {

	private String avatar;
	private String username;
	private int userId;
	
	private boolean isCommon;
	
	public SimpleUser(JSONObject json) {
		if(json != null) {
			avatar = json.optString("avatar");
			username = json.optString("username");
			// The id comes from the id key, not MessageBase's user_id; a null json leaves the
			// strings null, the id 0 and isCommon false.
			userId = json.optInt("id");
			isCommon = json.optBoolean("is_common", false);
		}
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public String getUsername() {
		return username;
	}
	
	public boolean isCommon() {
		return isCommon;
	}
	
	public int getUserId() {
		return userId;
	}
	
}
