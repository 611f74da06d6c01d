package com.seltanex.dougua.models;

import java.util.Date;

import org.json.JSONObject;

public class SimpleActivity {
	
	private String name;
	private String destination;
	private Date startTime;
	
	/**
	 * startTime comes from start_time, in Unix seconds. Null JSON leaves every field null.
	 */
	public SimpleActivity(JSONObject json) {
		if(json != null) {
			name = json.optString("name");
			destination = json.optString("destination_address");
			startTime = new Date(json.optLong("start_time") * 1000);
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
