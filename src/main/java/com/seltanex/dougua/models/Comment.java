/*
 * Represents one comment held as JSON with read-only getters, and posts or lists comments for the
 * item identified by lid through the inherited request helpers. safelyGetListFromObj turns a list
 * response into Comment objects.
 */
package com.seltanex.dougua.models;

import android.os.Handler;

import com.seltanex.dougua.helper.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends Model {
    private static final String RESOURCE_PATH = "comments";
    
    /**
     * Parsed creation time, filled on the first call to getCreatedAt and reused after.
     */
    private Date createdAt;
    
    public Comment() {
    	super();
    }
    
    public Comment(JSONObject json) {
    	super(json);
    }
    
    //{{ getters-setters region
    public String getAvatar() {
    	return json.optString("avatar");
    }

    public String getUsername() {
    	return json.optString("username");
    }

    public int getUserId() {
    	// Gives 0 when no user id is present.
    	return json.optInt("user_id", 0);
    }

    public String getContent() {
        return json.optString("content");
    }
    
    public Date getCreatedAt() {
    	// Parsing is done once; while the result is null it is retried on each call.
    	if (createdAt == null) {
    		createdAt = DateHelper.parse(json.optString("created_at"));
    	}
    	return createdAt;
    }
    //}} region end

    //{{ API methods region
    public static void create(int lid, String content, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lid", String.valueOf(lid)));
        params.add(new BasicNameValuePair("content", content));
    	create(RESOURCE_PATH, params, handler);
    }

    public static void list(int lid, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // lid selects which item's comments are listed, as it does for create.
        params.add(new BasicNameValuePair("lid", String.valueOf(lid)));
        list(RESOURCE_PATH, params, handler);
    }

    public static List<Comment> safelyGetListFromObj(Object obj) {
        List<Comment> list = new ArrayList<Comment>();
        // Non-array input, null included, gives an empty list; entries that aren't objects are
        // skipped.
        if (obj instanceof JSONArray) {
            JSONArray rawList = (JSONArray) obj;
            int length = rawList.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = rawList.optJSONObject(i);
                if (item != null) {
                    list.add(new Comment(item));
                }
            }

            return list;
        } else {
        	return list;
        }
    }
    //}} region end
}
