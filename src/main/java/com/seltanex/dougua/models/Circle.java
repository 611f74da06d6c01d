/*
 * Calls the circles endpoints through the inherited request helpers and keeps the last fetched
 * list in the local entity store as raw JSON text. cacheList stores a JSONArray under the resource
 * path key, and listFromCache reads that text back and turns it into User objects.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Circle extends Model {
    private static final String RESOURCE_PATH = "circles";
    
    public static void destroy(int userId, Handler handler) {
    	// Removes the circle entry for the given user id, with no extra parameters.
    	destroy(RESOURCE_PATH, userId, null, handler);
    }
    
    public static void list(int id, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("id", Integer.toString(id)));
    	list(RESOURCE_PATH, params, handler);
    }

    public static void list(Handler handler) {
    	list(RESOURCE_PATH, null, handler);
    }

    public static List<User> listFromCache(Context context) {
    	DataAccess da = new DataAccess(context);
    	String jsonString = da.getEntity(RESOURCE_PATH);
    	// A missing entry or text that isn't a JSON array yields an empty list rather than an
    	// exception.
    	if (!Util.isNullOrEmpty(jsonString)) {
    		try {
    			JSONArray array = new JSONArray(jsonString);
    			return User.safelyGetListFromObj(array);
    		} catch (JSONException e) {
    		}
    	}
    	
    	return new ArrayList<User>();
    }

    public static void cacheList(Context context, Object list) {
    	// Anything that isn't a JSONArray is ignored, leaving the cached text as it was.
    	if (list != null && list instanceof JSONArray) {
    		JSONArray array = (JSONArray) list;
        	DataAccess da = new DataAccess(context);
        	da.addOrUpdateEntity(RESOURCE_PATH, array.toString());
    	}
    }
    
    public static void create(int userId, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        // The user to add is sent under the key uid.
        params.add(new BasicNameValuePair("uid", Integer.toString(userId)));
    	create(RESOURCE_PATH, params, handler);
    }
    
    public static void sync(String numbers, Handler handler) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	// numbers is sent as one string to the sync sub-path by POST.
    	params.add(new BasicNameValuePair("numbers", numbers));
    	String path = Util.joinUrl(RESOURCE_PATH, "sync");
    	invokeApi("POST", path, null, params, handler);
    }
}
