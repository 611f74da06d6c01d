/*
 * Models a user on top of a JSON object, with getters that read keys with defaults and setters
 * that write back through jsonPut. Some state lives outside the JSON: the contact and photo ids
 * from the device address book, the selection and enabled flags, the pinyin and the cached
 * location time. Static methods build parameter lists and send them to the users resource and its
 * sub-paths, such as auth, sync, search, setting, set_email and set_telephone, and to the
 * recommends, user_photos and authentications resources, each passing the caller's Handler.
 * safelyGetListFromObj turns a JSON array reply into User objects, and equals matches users by id,
 * or by telephone when neither has an id.
 */
package com.seltanex.dougua.models;

import android.location.Address;
import android.net.Uri;
import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.ChinesePinYinMap;
import com.seltanex.dougua.helper.Converter;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {

    private static final String RESOURCE_PATH = "users";

    private static final String RECOMMENDS_RESOURCE_PATH = "recommends";

    /**
     * Address-book fields; a positive contactId alone makes isContact true.
     */
    public long contactId = 0;
    public long photoId = 0;
    public boolean selected = false;
    public boolean enabled = true;
    public String pinyin;

    private Date locationTakeAt;

    public User() {
        super();
    }

    /**
     * Builds a user from an address-book entry; a user without a phone number is marked disabled.
     */
    public User(long contactId, String username, String phone, long photoId) {
        super();

        this.contactId = contactId;
        this.photoId = photoId;
        enabled = (phone == null) ? false : true;
        jsonPut("username", username);
        jsonPut("telephone", phone);
    }

    public User(JSONObject json) {
        super(json);
    }

    /**
     * Sets "letter" for index grouping: the first character of the pinyin if it is an ASCII
     * letter, otherwise '#'. For example, a pinyin starting with 'z' stores 'z', which getLetter
     * reads back as 'Z'. A null or empty pinyin also gives '#'.
     */
    public void initPinyin() {
        pinyin = ChinesePinYinMap.getFullPinyin(getUsername());

        if (Util.isNullOrEmpty(pinyin)) {
            jsonPut("letter", '#');
        } else {
            char c = pinyin.charAt(0);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                jsonPut("letter", pinyin.charAt(0));
            } else {
                jsonPut("letter", '#');
            }
        }
    }

    public int getUserId() {
        return json.optInt("user_id");
    }

    @Override
    public void setId(int uid) {
        id = uid;
    }

    public String getUsername() {
        return json.optString("username");
    }

    public void setUsername(String value) {
        jsonPut("username", value);
    }

    /**
     * A missing "letter" key yields a space; the value is upper-cased before its first character
     * is taken.
     */
    public char getLetter() {
        return json.optString("letter", " ").toUpperCase().charAt(0);
    }

    public void setLetter(char letter) {
        jsonPut("letter", letter);
    }

    public String getAvatar() {
        return json.optString("avatar");
    }

    public void setAvatar(String value) {
        jsonPut("avatar", value);
    }

    public String getTelephone() {
        return json.optString("telephone");
    }

    /**
     * Parses "birthday" in yyyy-MM-dd form and passes null as the last argument to
     * Converter.parseDate.
     */
    public Date getBirthday() {
        return Converter.parseDate(json.optString("birthday"), "yyyy-MM-dd", null);
    }

    public String getEmail() {
        return json.optString("email");
    }

    /**
     * -1 means the gender is unknown; 0 and 1 are mapped to text by getPrettyGender and hisOrHer.
     */
    public int getGender() {
        return json.optInt("gender", -1);
    }

    public void setGender(int value) {
        jsonPut("gender", value);
    }

    /**
     * Returns an empty string for any gender other than 0 or 1, including the missing-key value
     * -1.
     */
    public String getPrettyGender() {
        String ret = "";

        switch (getGender()) {
        case 0:
            ret = Global.getString(R.string.female);
            break;
        case 1:
            ret = Global.getString(R.string.male);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Any gender outside 0 and 1 falls back to the R.string.sbs text.
     */
    public String hisOrHer() {
        switch (getGender()) {
        case 0:
            return Global.getString(R.string.her);
        case 1:
            return Global.getString(R.string.his);
        default:
            return Global.getString(R.string.sbs);
        }
    }

    public Location getHometown() {
        return new Location(json.optJSONObject("hometown"));
    }

    public Location getLocation() {
        return new Location(json.optJSONObject("location"));
    }

    public School getSchool() {
        return new School(json.optJSONObject("school"));
    }

    /**
     * A JSONException while filling the school object is ignored, and whatever was put so far is
     * still stored under "school".
     */
    public void setSchool(String department, String name, int year) {
        JSONObject o = new JSONObject();
        try {
            o.put("department", department);
            o.put("name", name);
            o.put("year", year);
        } catch (JSONException e) {
        }
        jsonPut("school", o);
    }

    public String getToken() {
        return json.optString("token");
    }

    public String getRenrenUid() {
        return json.optString("renren_uid");
    }

    public double getLastActiveLng() {
        return json.optDouble("last_active_lng");
    }

    public void setLastActiveLng(double value) {
        jsonPut("last_active_lng", value);
    }

    public double getLastActiveLat() {
        return json.optDouble("last_active_lat");
    }

    public void setLastActiveLat(double value) {
        jsonPut("last_active_lat", value);
    }

    /**
     * Parses "location_taken_at" on first call and keeps the result; later calls return the kept
     * Date even if the JSON changes.
     */
    public Date getLocationTakenAt() {
        if (locationTakeAt == null) {
            locationTakeAt = DateHelper.parse(json.optString("location_taken_at"));
        }
        return locationTakeAt;
    }

    /**
     * Changes only the kept Date, not the "location_taken_at" key in the JSON.
     */
    public void setLoationTakenAt(Date value) {
        locationTakeAt = value;
    }

    public void setFContact(boolean isFContact) {
        jsonPut("f_contact", isFContact);
    }

    public void setFActivity(boolean isFActivity) {
        jsonPut("f_activity", isFActivity);
    }

    public String getI() {
        return json.optString("i");
    }

    public String getPnPwd() {
        return json.optString("pn_pwd");
    }

    public Setting getSetting() {
        JSONObject jobj = json.optJSONObject("setting");

        // Returns null rather than an empty Setting when the reply has no "setting" object.
        return jobj != null ? new Setting(jobj) : null;
    }

    public String getProviders() {
        return json.optString("providers");
    }

    public int getCommonActivitiesCount() {
        return json.optInt("activities_count");
    }

    /**
     * Reads "activities" into SimpleActivity objects, skipping entries that are not objects; a
     * missing or empty array gives an empty list.
     */
    public List<SimpleActivity> getCommonActivities() {
        List<SimpleActivity> list = new ArrayList<SimpleActivity>();
        JSONArray array = json.optJSONArray("activities");

        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                list.add(new SimpleActivity(json));
            }
        }
        return list;
    }

    public int getFriendsCount() {
        return json.optInt("friends_count", 0);
    }

    public int getCommonFriendsCount() {
        return json.optInt("common_friends_count");
    }

    public List<SimpleUser> getFriends() {
        List<SimpleUser> list = new ArrayList<SimpleUser>();
        JSONArray array = json.optJSONArray("friends");

        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                list.add(new SimpleUser(json));
            }
        }

        return list;
    }

    /**
     * Returns an empty string when "common_friends_count" is 0 or missing, otherwise the formatted
     * text with that count.
     */
    public String getCommonFriendsString(int limit) {
        int count = json.optInt("common_friends_count");

        if (count == 0) {
            return "";
        }

        return Global.getString(R.string.format_common_friends_activity, count);
    }

    public List<UserPhoto> getUserPhotos() {
        List<UserPhoto> list = new ArrayList<UserPhoto>();

        JSONArray array = json.optJSONArray("user_photos");

        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                list.add(new UserPhoto(json));
            }
        }

        return list;
    }

    public boolean inCircle() {
        return json.optBoolean("f_circle");
    }

    public void setInCircle(boolean value) {
        jsonPut("f_circle", value);
    }

    /**
     * True if any one of three sources marks the user as a contact: the address-book id, the
     * "contact" flag or the "f_contact" flag.
     */
    public boolean isContact() {
        return (contactId > 0 || json.optBoolean("contact") || json.optBoolean("f_contact")) ? true
                : false;
    }

    public boolean isActivityFriend() {
        return json.optBoolean("f_activity");
    }

    /**
     * Builds an HTML fragment from three reply flags. Each of the two provider flags adds a green
     * font tag followed by two spaces, and the activity flag adds the format_both_joined text with
     * "last_common_act". With all three set, the result is both tags and then the joined text;
     * with none set, it is an empty string.
     */
    public String getRecommendReason() {
        boolean hasActivities = json.optBoolean("activity");
        boolean isRenren = json.optBoolean("renren");
        boolean isWeibo = json.optBoolean("weibo");

        StringBuilder builder = new StringBuilder();

        if (isRenren) {
            builder.append(String.format(
                    "<font color='#22ad3a'>%s</font>  ",
                    Global.getString(R.string.renren_friend)));
        }

        if (isWeibo) {
            builder.append(String.format(
                    "<font color='#22ad3a'>%s</font>  ",
                    Global.getString(R.string.weibo_friend)));
        }

        if (hasActivities) {
            builder.append(Global.getString(R.string.format_both_joined,
                    json.optString("last_common_act")));
        }

        return builder.toString();
    }

    public void position(final Handler handler) {
        position(RESOURCE_PATH, id, handler);
    }

    public static void load(int uid, Handler handler) {
        load(Integer.toString(uid), handler);
    }

    /**
     * Asks the users/sync path to sync with type "renren" by GET.
     */
    public static void refresh(Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "renren"));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "sync");

        invokeApi("GET", resourcePath, params, null, handler);
    }

    public static void load(String userId, Handler handler) {
        load(RESOURCE_PATH, userId, null, handler);
    }

    /**
     * Reports the client as android together with the app's version code by GET to users/auth.
     */
    public static void auth(int versionCode, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client", "android"));
        params.add(new BasicNameValuePair("version", Integer.toString(versionCode)));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "auth");

        invokeApi("GET", resourcePath, params, null, handler);
    }

    public static void create(String authId, String telephone, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(4);
        params.add(new BasicNameValuePair("auth_id", authId));
        params.add(new BasicNameValuePair("telephone", telephone));

        create(RESOURCE_PATH, params, handler);
    }

    /**
     * Lists the recommends resource and passes no parameters.
     */
    public static void recommends(Handler handler) {
        list(RECOMMENDS_RESOURCE_PATH, null, handler);
    }

    /**
     * Sends the local path of the photo Uri as the "photo" parameter to user_photos.
     */
    public static void uploadPhoto(Uri photoUri, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("photo", photoUri.getPath()));

        create("user_photos", params, handler);
    }

    /**
     * Location update that carries an activity and user id and no address.
     */
    public static void updateLocation(android.location.Location location, int aid, int uid,
            Handler handler) {
        updateLocation(location, null, aid, uid, handler);
    }

    /**
     * Location update with an address; it passes aid and uid as 0, so the "aid" and "uid"
     * parameters are never added.
     */
    public static void updateLocation(android.location.Location location, Address address,
            Handler handler) {
        updateLocation(location, address, 0, 0, handler);
    }

    private static void updateLocation(android.location.Location location, Address address,
            int aid, int uid, Handler handler) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
        params.add(new BasicNameValuePair("lng", Double.toString(location.getLongitude())));

        // Country, province, city and county are added only when an address is given, read through
        // the model Location built from it.
        if (address != null) {
            com.seltanex.dougua.models.Location loc = new com.seltanex.dougua.models.Location(
                    address);
            params.add(new BasicNameValuePair("country", loc.country));
            params.add(new BasicNameValuePair("province", loc.province));
            params.add(new BasicNameValuePair("city", loc.city));
            params.add(new BasicNameValuePair("county", loc.county));
        }

        // The uid alone decides whether both ids are sent; an aid is dropped when the uid is 0.
        if (uid != 0) {
            params.add(new BasicNameValuePair("aid", Integer.toString(aid)));
            params.add(new BasicNameValuePair("uid", Integer.toString(uid)));
        }

        invokeApi("PUT", RESOURCE_PATH, null, params, handler);
    }

    /**
     * Sends the three setting flags as "true" or "false" strings by POST to users/setting.
     */
    public static void updateSetting(Setting setting, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("notify", Boolean.toString(setting.notify)));
        params.add(new BasicNameValuePair("auto_in_circle", Boolean.toString(setting.autoInCircle)));
        params.add(new BasicNameValuePair("enter_to_send", Boolean.toString(setting.enterToSend)));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "setting");
        invokeApi("POST", resourcePath, null, params, handler);
    }

    public static void setEmail(String email, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "set_email");
        invokeApi("POST", resourcePath, null, params, handler);
    }

    public static void setTelephone(String telephone, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("telephone", telephone));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "set_telephone");
        invokeApi("POST", resourcePath, null, params, handler);
    }

    public static void search(String q, Handler handler) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("key", q));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "search");

        invokeApi("GET", resourcePath, params, null, handler);
    }

    public static void unbind(String provider, Handler handler) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("provider", provider));

        // Removes the binding for the given provider through the authentications resource, with id
        // 0 and the provider as a parameter.
        destroy("authentications", 0, nameValuePairs, handler);
    }

    /**
     * Non-array input, including null, gives an empty list, and array entries that are not objects
     * are skipped.
     */
    public static List<User> safelyGetListFromObj(Object obj) {
        List<User> list = new ArrayList<User>();
        
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json != null) {
                    list.add(new User(json));
                }
            }
        }
        
        return list;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof User)) {
            return false;
        }
        
        User another = (User) o;
        if (this.getId() > 0) {
            return this.getId() == another.getId();
        }
        
        String telephone = this.getTelephone();
        if (another.getId() == 0 && !Util.isNullOrEmpty(telephone)
                && telephone.equalsIgnoreCase(another.getTelephone())) {
            return true;
        }
        
        return false;
    }
}
