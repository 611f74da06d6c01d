/*
 * Point-of-interest model that reads name, address, lat and lng from JSON. The whole list is
 * fetched from the pois resource and cached in DataAccess as a single JSON array string under that
 * same key.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poi extends Model {
	
	private static final String RESOURCE_PATH = "pois";
	
	public Poi(JSONObject json) {
		super(json);
	}
	
	public String getName() {
		return json.optString("name");
	}
	
	public String getAddress() {
		return json.optString("address");
	}
	
	public double getLat() {
		// optDouble returns NaN when lat is missing or not numeric, and getLng behaves the same
		// way.
		return json.optDouble("lat");
	}
	
	public double getLng() {
		return json.optDouble("lng");
	}
	
	public static void list(Handler apiResponseHandler) {
		// No query parameters beyond the auth and version pairs that invokeApi adds.
		list(RESOURCE_PATH, null, apiResponseHandler);
	}
	
	public static List<Poi> listFromCache(Context context) {
		DataAccess dataAccess = new DataAccess(context);
		String data = dataAccess.getEntity(RESOURCE_PATH);
		JSONArray dataArray;
		// An empty cache and text that fails to parse as a JSONArray both give an empty list.
		if(!Util.isNullOrEmpty(data)) {
			try {
				dataArray = new JSONArray(data);
				return safelyGetListFromObj(dataArray);
			} catch (JSONException e) {
				
			}
		}
		
		return new ArrayList<Poi>();
	}
	
	public static void cacheList(Context context, Object data) {
		// Non-array data is ignored, so the previous cache stays.
		if(data != null && data instanceof JSONArray) {
			JSONArray dataArray = (JSONArray) data;
			DataAccess dataAccess = new DataAccess(context);
			dataAccess.addOrUpdateEntity(RESOURCE_PATH, dataArray.toString());
		}
	}
	
	public static List<Poi> safelyGetListFromObj(Object data) {
		List<Poi> Pois = new ArrayList<Poi>();
		if(data instanceof JSONArray) {
			JSONArray dataArray = (JSONArray) data;
			int size = dataArray.length();
			JSONObject obj;
			for(int i = 0; i < size; i++) {
				obj = dataArray.optJSONObject(i);
				if(obj != null)
					Pois.add(new Poi(obj));
			}
		}
		return Pois;
	}
	
}
