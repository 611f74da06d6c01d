/*
 * User preferences parsed from JSON, each true when its key is missing.
 */
package com.seltanex.dougua.models;

import org.json.JSONObject;

public class Setting {
	
	public boolean notify;
	public boolean autoInCircle;
	public boolean enterToSend;
	
	public Setting() {
		
	}
	
	public Setting(JSONObject json) {
		// A null json, like the no-arg constructor, leaves all three false.
		if(json != null) {
			notify = json.optBoolean("notify", true);
			autoInCircle = json.optBoolean("auto_in_circle", true);
			enterToSend = json.optBoolean("enter_to_send", true);
		}
	}
	
}
