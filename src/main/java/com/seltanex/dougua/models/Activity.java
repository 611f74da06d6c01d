/*
 * Wraps one activity record held as a JSON object in the inherited json field: getters read keys
 * with defaults, setters write through jsonPut, and type, status and check-in status are also
 * cached in fields. Time-window checks combine the stored start and end seconds with the device
 * clock to decide whether check-in, requesting, inviting and reporting are open. Static and
 * instance API methods build name-value parameter lists and hand them, with the "activities" path,
 * to the inherited request helpers, passing the caller's Handler along. safelyGetListFromObj turns
 * server lists into Activity objects, and DataAccess stores them in and reads them from the local
 * cache.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends Model {
    private static final String RESOURCE_PATH = "activities";
    /**
     * 0x10000 is 65536.
     */
    public static final int MAX_DESC_LENGTH = 0x10000;

    //TYPE lists
    public static final String TYPE_JOINED = "joined";
    public static final String TYPE_INVITED = "invited";
    public static final String TYPE_MINE = "mine";
    public static final String TYPE_PUBLIC = "public";
    
    //STATUS lists
    public static final String STATUS_NORMAL = "normal";
    public static final String STATUS_RULING = "ruling";
    public static final String STATUS_CANCELED = "canceled";

    //CHECKIN_STATUS lists
    public static final String CHECKIN_CHECKINED = "checkined";
    public static final String CHECKIN_ALLOW = "allow";
    public static final String CHECKIN_DISALLOW = "disallow";
    
    /**
     * Cached copies of the type, status and checkin_status keys; the getters fill them from json
     * only while they are null or empty, and the setters keep field and json in step.
     */
    private String type;
    private String status;
    private String checkinStatus;
    
    public Activity() {
    	super();
    }
    
    public Activity(JSONObject json) {
    	super(json);
    }

    //{{ getters-setters region
    public int getUserId() {
        return json.optInt("user_id");
    }

    public String getName() {
        return json.optString("name");
    }
    
    public void setName(String name) {
    	jsonPut("name", name);
    }

    public int getCategory() {
        return json.optInt("category");
    }

    public Date getStartTime() {
        // Times are kept as whole seconds since the epoch, so the value is multiplied by 1000 for
        // Date; the long literal makes the product a long so it can't overflow int. A missing key
        // reads as 0, the epoch itself.
        return new Date(json.optInt("start_time") * 1000L);
    }
    
    public void setStartTime(Date startTime) {
    	// Integer division turns milliseconds into seconds, dropping any sub-second part.
    	jsonPut("start_time", startTime.getTime() / 1000L);
    }
    
    public int getLastTime() {
    	return json.optInt("last_time", 0);
    }
    
    public void setLastTime(int lastTime) {
    	jsonPut("last_time", lastTime);
    }
    
    public Date getEndTime() {
        return new Date(json.optInt("end_time") * 1000L);
    }
    
    public void setEndTime(Date endTime) {
    	jsonPut("end_time", (int) (endTime.getTime() / 1000L));
    }

    public String getDestinationAddress() {
        return json.optString("destination_address");
    }
    
    public void setDestinationAddress(String address) {
    	jsonPut("destination_address", address);
    }

    public double getDestinationLat() {
        // -255 is returned when no latitude is stored; it lies outside every real latitude, so
        // callers can tell it apart from a position.
        return json.optDouble("destination_lat", -255);
    }
    
    public void setDestinationLat(int latE6) {
    	// Takes microdegrees: 39904200 / 1e6 gives 39.9042, which then goes through the same check
    	// as a double.
    	setDestinationLat(latE6 / 1e6);
    }
    
    public void setDestinationLat(double lat) {
    	// A value that GeoLocationHelper.isGeoValid rejects removes the key instead of storing it,
    	// so the getter falls back to -255.
    	if (GeoLocationHelper.isGeoValid(lat)) {
    		jsonPut("destination_lat", lat);
    	} else {
    		json.remove("destination_lat");
    	}
    }

    public double getDestinationLng() {
        return json.optDouble("destination_lng", -255);
    }
    
    public void setDestinationLng(int lngE6) {
    	// Microdegrees are scaled the same way as for latitude.
    	setDestinationLng(lngE6 / 1e6);
    }
    
    public void setDestinationLng(double lng) {
    	if (GeoLocationHelper.isGeoValid(lng)) {
    		jsonPut("destination_lng", lng);
    	} else {
    		json.remove("destination_lng");
    	}
    }
    
    public int getZoomLevel() {
        // Defaults to zoom 14 when the record has none.
        return json.optInt("zoom_level", 14);
    }
    
    public void setZoomLevel(int zoomLevel) {
    	jsonPut("zoom_level", zoomLevel);
    }

    public int getMinJoinings() {
        return json.optInt("min_joinings");
    }

    public int getMaxJoinings() {
        return json.optInt("max_joinings");
    }
    
    public void setMaxJoinings(int maxJoinings) {
    	jsonPut("max_joinings", maxJoinings);
    }
    
    public int getJoiningCount() {
        return json.optInt("joining_count");
    }

    public void setJoiningCount(int count) {
    	jsonPut("joining_count", count);
    }
    
    public int getFee() {
        return json.optInt("fee");
    }

    public void setFee(int fee) {
    	jsonPut("fee", fee);
    }

    public void setFee(double fee) {
    	// Converts an amount to hundredths, the unit getFeeString divides back out: 12.5 becomes
    	// 1250.
    	setFee((int) Math.round(fee * 100));
    }

    public String getFeeString() {
    	int fee = getFee();
    	// Zero shows the free text; otherwise the hundredths become one decimal place, so 1250
    	// reads as 12.5 and 1234 as 12.3, followed by the per-person unit string. String.format
    	// uses the default locale, so the decimal separator follows the device.
    	return fee == 0 ? Global.getString(R.string.free) : 
    		String.format("%.1f %s", (double)fee / 100, Global.getString(R.string.yuan_per_person));
    }
    
    public String getDescription() {
        return json.optString("description");
    }

    public void setDescription(String description) {
    	jsonPut("description", description);
    }
    
    public String getAudio() {
    	return json.optString("audio");
    }
    
    public void setAudio(String filename) {
    	jsonPut("audio", filename);
    }
    
    public int getAudioDuration() {
    	// Falls back to 5000 when no duration is stored.
    	return json.optInt("audio_duration", 5000);
    }
    
    public void setAudioDuration(long duration) {
    	jsonPut("audio_duration", duration);
    }

    public void setVisibleOpts(boolean outside, boolean contact) {
    	// Both flags go into one nested object that replaces any earlier visible_opts value as a
    	// whole.
    	JSONObject obj = new JSONObject();
    	try {
			obj.putOpt("outside", outside);
			obj.putOpt("contact", contact);
		} catch (JSONException e) {
		}
    	jsonPut("visible_opts", obj);
    }

    public boolean isInviteOnly() {
    	return json.optBoolean("invite_only", false);
    }
    
    public void setInviteOnly(boolean inviteOnly) {
    	jsonPut("invite_only", inviteOnly);
    }
    
    public boolean getPublishToRR() {
        // Unlike the other flags this one defaults to true when absent.
        return json.optBoolean("publish_to_renren", true);
    }

    public void setPublishToRR(boolean enable) {
    	jsonPut("publish_to_renren", enable);
    }

    public User getUser() {
        JSONObject user = json.optJSONObject("user");
        // Null when the record carries no nested user object.
        return user != null ? new User(user) : null;
    }
    
    public List<Joining> getRulings() {
    	// A new list is built on every call, so changes to it don't reach json; entries that
    	// aren't objects are skipped and a missing array gives an empty list.
    	List<Joining> rulings = new ArrayList<Joining>();
    	JSONArray array = json.optJSONArray("rulings");
    	if (array != null && array.length() > 0) {
    		int length = array.length();
    		for (int i = 0; i < length; ++i) {
    			JSONObject item = array.optJSONObject(i);
    			if (item != null) {
    				rulings.add(new Joining(item));
    			}
    		}
    	}
    	
    	return rulings;
    }

    public List<Joining> getJoinings() {
    	// Same parsing as getRulings, over the joinings array.
    	List<Joining> joinings = new ArrayList<Joining>();
    	JSONArray array = json.optJSONArray("joinings");
    	if (array != null && array.length() > 0) {
    		int length = array.length();
    		for (int i = 0; i < length; ++i) {
    			JSONObject item = array.optJSONObject(i);
    			if (item != null) {
    				joinings.add(new Joining(item));
    			}
    		}
    	}
    	
    	return joinings;
    }

    public String getAvatar() {
    	return json.optString("avatar");
    }
    
    public String getUsername() {
    	return json.optString("username");
    }
    
    public double getLastActiveLng() {
    	// optDouble without a fallback gives NaN when the key is missing.
    	return json.optDouble("last_active_lng");
    }
    
    public double getLastActiveLat() {
    	return json.optDouble("last_active_lat");
    }
    
    public Date getLocationTakenAt() {
    	return DateHelper.parse(json.optString("location_taken_at"));
    }
    
    public String getType() {
    	// An empty cache is re-read from json on each call; optString yields an empty string
    	// rather than null for a missing key, so the is-type checks below compare against "" and
    	// return false instead of failing.
    	if (Util.isNullOrEmpty(type)) {
    		type = json.optString("type");
    	}
    	return type;
    }
    
    public void setType(String type) {
    	// Writing json and the field together matters: a type changed only in json would stay
    	// hidden behind a non-empty cached value.
    	jsonPut("type", type);
    	this.type = type;
    }

    public String getStatus() {
    	if (Util.isNullOrEmpty(status)) {
    		// A record without status counts as normal, so isNormal is true by default.
    		status = json.optString("status", STATUS_NORMAL);
    	}
    	return status;
    }

    public void setStatus(String status) {
    	jsonPut("status", status);
    	this.status = status;
    }
    
    public String getCheckinStatus() {
    	if (Util.isNullOrEmpty(checkinStatus)) {
    		// Missing check-in status defaults to allow, so isCheckined stays false.
    		checkinStatus = json.optString("checkin_status", CHECKIN_ALLOW);
    	}
    	
    	return checkinStatus;
    }
    
    public void setCheckinStatus(String status) {
    	jsonPut("checkin_status", status);
    	this.checkinStatus = status;
    }
    
    public int getMsgCount() {
    	return json.optInt("msg", 0);
    }
    
    public boolean isJoined() {
    	return getType().equalsIgnoreCase(TYPE_JOINED);
    }

    public boolean isInvited() {
    	return getType().equalsIgnoreCase(TYPE_INVITED);
    }

    public boolean isMine() {
    	return getType().equalsIgnoreCase(TYPE_MINE);
    }

    public boolean isPublic() {
    	return getType().equalsIgnoreCase(TYPE_PUBLIC);
    }
    
    public boolean isNormal() {
    	return STATUS_NORMAL.equalsIgnoreCase(getStatus());
    }

    public boolean isRuling() {
    	return STATUS_RULING.equalsIgnoreCase(getStatus());
    }
    
    public boolean isCanceled() {
    	return STATUS_CANCELED.equalsIgnoreCase(getStatus());
    }
    
    public boolean isBeforeRequestPeriod() {
    	// Requests open six hours before the start: for a 10:00 start the threshold is 04:00, and
    	// this returns true while the clock is earlier.
    	Calendar c = Calendar.getInstance();
    	c.setTime(getStartTime());
    	c.add(Calendar.HOUR_OF_DAY, -6);
    	Date current = new Date();
    	
    	return current.before(c.getTime());
    }

    public boolean isBeforeCheckinPeriod() {
    	// The check-in window runs from 30 minutes before to 30 minutes after the start; with
    	// isAfterCheckinPeriod, a 10:00 start allows check-in from 9:30 through 10:30, both ends
    	// included.
    	Calendar c = Calendar.getInstance();
    	c.setTime(getStartTime());
    	c.add(Calendar.MINUTE, -30);
    	Date current = new Date();
    	
    	return current.before(c.getTime());
    }

    public boolean isAfterCheckinPeriod() {
    	Calendar c = Calendar.getInstance();
    	c.setTime(getStartTime());
    	c.add(Calendar.MINUTE, 30);
    	Date current = new Date();
    	
    	return current.after(c.getTime());
    }
    
    public boolean isBeforeStart() {
    	// Compared against the device clock on each call, so results change over time without the
    	// record changing.
    	return getStartTime().after(new Date());
    }
    
    public boolean isBeforeEnd() {
    	return getEndTime().after(new Date());
    }
    
    public boolean isAfterEnd() {
    	// At the exact end instant both isBeforeEnd and isAfterEnd are false.
    	return getEndTime().before(new Date());
    }
    
    public boolean isBeforeReportEnd() {
    	// Reports stay open until 24 hours after the end.
    	Calendar c = Calendar.getInstance();
    	c.setTime(getEndTime());
    	c.add(Calendar.HOUR_OF_DAY, 24);
    	Date current = new Date();
    	
    	return current.before(c.getTime());
    }
    
    public boolean isCheckined() {
    	return getCheckinStatus().equalsIgnoreCase(CHECKIN_CHECKINED);
    }
    
    public boolean canCheckin() {
    	// True only inside the window described at isBeforeCheckinPeriod.
    	return !(isBeforeCheckinPeriod() || isAfterCheckinPeriod());
    }
    
    public boolean canReport() {
    	// Reporting needs a normal activity, a completed check-in, the check-in window closed, and
    	// less than 24 hours since the end.
    	return isNormal() && isCheckined() && isAfterCheckinPeriod() && isBeforeReportEnd();
    }
    
    public boolean canInvite() {
    	// The owner qualifies, and a joined user only when the activity isn't invite-only; both
    	// also need a normal activity that hasn't ended. Public and invited types never qualify.
    	return (isMine() || (isJoined() && !isInviteOnly())) && isNormal() && isBeforeEnd();
    }
    
    public boolean canRequest() {
    	// Open from six hours before the start until the end, and only for normal activities.
    	return isNormal() && !isBeforeRequestPeriod() && isBeforeEnd();
    }
    
    public boolean isVoted() {
    	return json.optBoolean("voted", false);
    }
    
    public boolean isWarn() {
    	return json.optBoolean("warn", false);
    }
    
    public void clearWarnStatus() {
    	// Changes only the local json; nothing is sent to the server here.
    	setWarn(false);
    }
    
    public void setWarn(boolean warn) {
    	jsonPut("warn", warn);
    }
    //}} region end
    
    //{{ API methods region
    
    public void create(Handler handler) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
    	// When an audio filename is set it is sent as its own parameter as well as inside the json
    	// string; the initial capacity of 1 is only a starting size.
    	if (json.has("audio")) {
    		params.add(new BasicNameValuePair("audio", json.optString("audio")));
    	}
    	// The full record travels as one string from this model's toString.
    	params.add(new BasicNameValuePair("json", toString()));
    	create(RESOURCE_PATH, params, handler);
    }

    public void destroy(String reason, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A null or empty reason is left out rather than sent blank.
        if (!Util.isNullOrEmpty(reason)) {
        	params.add(new BasicNameValuePair("reason", reason));
        }
    	destroy(RESOURCE_PATH, params, handler);
    }
    
    public void pro(Handler handler) {
    	// pro and con differ only in the action name passed with this activity's id to the
    	// inherited ruling call.
    	ruling(RESOURCE_PATH, id, "pro", handler);
    }

    public void con(Handler handler) {
    	ruling(RESOURCE_PATH, id, "con", handler);
    }

    public void report(Handler handler) {
    	report(RESOURCE_PATH, id, handler);
    }
    
    public static void position(int id, Handler handler) {
        position(RESOURCE_PATH, id, handler);
    }

    public void updateCache(Context context) {
    	DataAccess da = new DataAccess(context);
    	Activity oldActivity = da.getActivity(id);
    	// Only activities already in the cache are touched; a missing one is not inserted.
    	// Selected fields are copied onto the cached copy, and everything else keeps its cached
    	// value.
    	if (oldActivity != null) {
    		oldActivity.setStartTime(getStartTime());
    		oldActivity.setEndTime(getEndTime());
    		oldActivity.setLastTime(getLastTime());
    		
    		oldActivity.setDestinationAddress(getDestinationAddress());
    		// A missing coordinate arrives as -255 and passes through the setter's isGeoValid
    		// check like any other value.
    		oldActivity.setDestinationLat(getDestinationLat());
    		oldActivity.setDestinationLng(getDestinationLng());
    		
    		oldActivity.setJoiningCount(getJoiningCount());
    		// Setters are used rather than raw puts so the cached type and status fields of
    		// oldActivity match its json.
    		oldActivity.setType(getType());
    		oldActivity.setStatus(getStatus());
    		oldActivity.setCheckinStatus(getCheckinStatus());
    		oldActivity.setWarn(isWarn());
    		
    		da.updateActivity(oldActivity);
    	}
    }
    
    public static void list(int cursor, Handler handler) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// The paging cursor is sent under the key c.
    	params.add(new BasicNameValuePair("c", Integer.toString(cursor)));
        list(RESOURCE_PATH, params, handler);
    }
    
    public static List<Activity> listFromCache(Context context) {
    	DataAccess da = new DataAccess(context);
    	return da.getActivities();
    }

    public static void cacheList(Context context, List<Activity> list) {
    	DataAccess da = new DataAccess(context);
    	// replaceActivities receives the whole list here, while cacheListAppend passes its list to
    	// addActivities.
    	da.replaceActivities(list);
    }

    public static void cacheListAppend(Context context, List<Activity> list) {
    	DataAccess da = new DataAccess(context);
    	da.addActivities(list);
    }
    
    public static void latest(Handler handler) {
        // Joins latest onto the resource path and passes no parameters.
        list(Util.joinUrl(RESOURCE_PATH, "latest"), null, handler);
    }

    public static void load(int id, Handler handler) {
        load(Integer.toString(id), handler);
    }
    
    public static void load(String id, Handler handler) {
        load(RESOURCE_PATH, id, null, handler);
    }

    public static void share(int id, Handler handler) {
    	// Fetched with GET on the activity's share sub-path, with no parameters.
    	String path = Util.joinUrl(RESOURCE_PATH, String.valueOf(id), "share");
    	invokeApi("GET", path, null, null, handler);
    }
    
    public static void updateDestination(int id, String destination, double lat, double lng, Handler handler) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("destination_address", destination));
    	// Coordinates are sent as given in decimal text; they don't pass through the isGeoValid
    	// check the setters use.
    	params.add(new BasicNameValuePair("destination_lat", Double.toString(lat)));
    	params.add(new BasicNameValuePair("destination_lng", Double.toString(lng)));

    	String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(id), "update_location");
        invokeApi("PUT", path, null, params, handler);
    }
    
    public static void updateTime(int id, Date startTime, int lastTime, Handler handler) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// Either part can be left out: a null start time or a negative lastTime omits that
    	// parameter. The start time goes in seconds, matching the stored form.
    	if (startTime != null) {
    		params.add(new BasicNameValuePair("start_time", String.valueOf(startTime.getTime() / 1000)));
    	}
    	if (lastTime >= 0) {
    		params.add(new BasicNameValuePair("last_time", String.valueOf(lastTime)));
    	}

    	String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(id), "update_time");
        invokeApi("PUT", path, null, params, handler);
    }
    
    public static void updateFee(int id, int fee, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("fee", String.valueOf(fee)));

    	String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(id), "update_fee");
        invokeApi("PUT", path, null, params, handler);
    }

    public static void update(int id, String description, String audio, long duration, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Description is always sent; audio and its duration go only together, when a filename is
        // given.
        params.add(new BasicNameValuePair("description", description));
        if (!Util.isNullOrEmpty(audio)) {
        	params.add(new BasicNameValuePair("audio", audio));
        	params.add(new BasicNameValuePair("audio_duration", Long.toString(duration)));
        }
        
        String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(id));
        invokeApi("PUT", path, null, params, handler);
    }

    public static void invite(int id, List<User> users, Handler handler) {
        JSONArray ids = new JSONArray();
        JSONArray contacts = new JSONArray();
        
        for (User user : users) {
        	// Users with a positive id go into ids; the rest become contact entries with p for
        	// telephone and n for name. Both arrays are always sent, as [] when empty.
        	if (user.getId() > 0) {
        		ids.put(user.getId());
        	} else {
        		JSONObject temp = new JSONObject();
        		try {
					temp.put("p", user.getTelephone());
	        		temp.put("n", user.getUsername());
					contacts.put(temp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ids", ids.toString()));
        params.add(new BasicNameValuePair("contacts", contacts.toString()));
        
        String path = Util.joinUrl(RESOURCE_PATH, String.valueOf(id), "invite");
        invokeApi("POST", path, null, params, handler);
    }

    public static void invite(int id, Joining joining, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Unlike the list version, only one of ids or contacts is sent, chosen by whether the
        // joining has a positive user id.
        if (joining.getUserId() > 0) {
            JSONArray ids = new JSONArray();
        	ids.put(joining.getUserId());
            params.add(new BasicNameValuePair("ids", ids.toString()));
        } else {
            JSONArray contacts = new JSONArray();
    		JSONObject temp = new JSONObject();
    		try {
				temp.put("p", joining.getTelephone());
        		temp.put("n", joining.getUsername());
				contacts.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            params.add(new BasicNameValuePair("contacts", contacts.toString()));
        }
        
        String path = Util.joinUrl(RESOURCE_PATH, String.valueOf(id), "invite");
        invokeApi("POST", path, null, params, handler);
    }
    
    public static List<Activity> safelyGetListFromObj(Object obj) {
        List<Activity> list = new ArrayList<Activity>();
        // Anything other than a JSONArray, null included, gives an empty list; entries that aren't
        // objects are skipped.
        if (obj instanceof JSONArray) {
            JSONArray rawList = (JSONArray) obj;
            int length = rawList.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = rawList.optJSONObject(i);
                if (item != null) {
                    list.add(new Activity(item));
                }
            }

            return list;
        } else {
        	return list;
        }
    }
    
    //}} region end
}
