/*
 * Holds a place as country, province, city and county strings, filled from an Android Address or a
 * JSON object, and formats province and city for display.
 */
package com.seltanex.dougua.models;

import android.location.Address;

import org.json.JSONObject;

public class Location {
	public String country = "";
	public String province = "";
	public String city = "";
	public String county = "";
	
	public Location() {}
	
	public Location(Address addr) {
		country = addr.getCountryName();
		province = addr.getAdminArea();
		city = addr.getLocality();
		county = addr.getSubLocality();
	}
	
	public Location(JSONObject json) {
		if (json != null) {
			country = json.optString("country", "");
			province = json.optString("province", "").replace("省", "").replace("市", "");
			city = json.optString("city", "").replace("市", "");
			county = json.optString("county", "");
		}
	}
	
	@Override
	public String toString() {
		// Shows only the province when city is null or equals it ignoring case, and "province
		// city" otherwise.
		if (city == null || city.equalsIgnoreCase(province)) {
			return String.format("%s", province);
		} else {
			return String.format("%s %s", province, city);
		}
	}
}
