/*
 * Education entry parsed from JSON, shown either by name alone or as name, department and year.
 */
package com.seltanex.dougua.models;

import org.json.JSONObject;

public class School {
	
	public String department = "";
	public String name = "";
	public String year = "";
	
	public School() {
	}
	
	public School(JSONObject json) {
		if(json != null) {
			name = json.optString("name", "");
			department = json.optString("department", "");
			int iYear = json.optInt("year");
			// A missing or 0 year leaves year empty.
			if(iYear != 0)
				year = Integer.toString(iYear);
		}
	}
	
	public String toString() {
		return name;
	}
	
	public String toFullString() {
		// Empty parts keep their spaces, e.g. name A, no department, year 2010 gives "A  2010".
		return String.format("%s %s %s", name, department, year);
	}
	
}
