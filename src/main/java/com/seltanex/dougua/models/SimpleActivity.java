package com.seltanex.dougua.models;

import java.util.Date;

import org.json.JSONObject;

public class SimpleActivity {
	
	private String name;
	private String destination;
	private Date startTime;
	
	/**
	 * startTime is the time this object was built, not a value from the JSON. Null JSON leaves
	 * every field null.
	 */
	public SimpleActivity(JSONObject json) {
		if(json != null) {
			name = json.optString("name");
			destination = json.optString("destination_address");
			startTime = new Date();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getDestination() {
		return destination;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
}
