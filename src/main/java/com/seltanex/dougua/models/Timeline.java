/*
 * Models a timeline message and moves it between the server, a local cache and the UI. The private
 * factory fills a new timeline from the signed-in user in Global, and the public create methods
 * then post it to the "timelines" resource. Separately, list and atList fetch timelines,
 * safelyGetListFromObj turns a JSON reply into Timeline objects, and cacheList or cacheMyself
 * store them through DataAccess. listFromCache reads them back as a TimelineCollection.
 */
package com.seltanex.dougua.models;

import android.content.Context;
import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Timeline extends MessageBase {

    private static final String RESOURCE_PATH = "timelines";

    /**
     * User ids sent as the "at" parameter; only the private factory sets it, so timelines built
     * from JSON or the no-argument constructor never send "at".
     */
    private String atUserIds;

    public Timeline() {
        super();
    }

    public Timeline(JSONObject json) {
        super(json);
    }

    public void setSystem(boolean value) {
        jsonPut("system", value);
    }

    /**
     * A timeline whose JSON lacks "system" reads as a system one; locally built timelines clear
     * the flag in the factory.
     */
    public boolean isSystem() {
        return json.optBoolean("system", true);
    }

    public String getAtUsernames() {
        return json.optString("at", "");
    }

    public void setAtUsernames(String value) {
        jsonPut("at", value);
    }

    /**
     * Wraps this timeline in a one-element list so it goes through the same cacheList path as a
     * batch.
     */
    public void cacheMyself(Context context, int aid, long max_ts) {
        List<Timeline> list = new ArrayList<Timeline>(1);
        list.add(this);
        Timeline.cacheList(context, aid, max_ts, list);
    }
    
    @Override
    public void create(int aid, Handler handler) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("aid", Integer.toString(aid)));

        if (isText()) {
            nameValuePairs.add(new BasicNameValuePair("text", getContent()));
        } else {
            // For a non-text timeline the content is sent as "audio" and the extra value as
            // "audio_duration", so extra must hold the duration when the type is not text.
            nameValuePairs.add(new BasicNameValuePair("audio", getContent()));
            nameValuePairs
                    .add(new BasicNameValuePair("audio_duration", String.valueOf(getExtra())));
        }
        nameValuePairs.add(new BasicNameValuePair("sno", Integer.toString(sno)));

        // "at" is added only when ids are present, so an empty or null mention string sends no
        // "at" key at all.
        if (!Util.isNullOrEmpty(atUserIds)) {
            nameValuePairs.add(new BasicNameValuePair("at", atUserIds));
        }
        create(RESOURCE_PATH, nameValuePairs, handler);
    }

    /**
     * Builds a local text timeline with extra 0, starts the create request and returns the local
     * object at once; the handler is passed on to the request.
     */
    public static Timeline create(int aid, String text, int sno, String users, String usernames,
            Handler handler) {
        Timeline timeline = create("text", text, 0, sno, users, usernames);
        timeline.create(aid, handler);

        return timeline;
    }

    public static Timeline create(int aid, String filePath, long audioDuration, int sno,
            String users, String usernames, Handler handler) {
        // The audio duration is narrowed to int and kept as the extra value, which create(aid,
        // handler) later sends as "audio_duration".
        Timeline timeline = create("voice", filePath, (int) audioDuration, sno, users, usernames);
        timeline.create(aid, handler);

        return timeline;
    }

    public static void list(int aid, Handler handler) {
        // Starts a listing with max timestamp 0 in the downward direction.
        list(aid, 0, true, handler);
    }

    public static void list(int aid, long maxTimestamp, boolean isDownwards, Handler handler) {
        list(RESOURCE_PATH, "aid", aid, maxTimestamp, isDownwards, handler);
    }

    public static TimelineCollection listFromCache(Context context, int aid) {
        DataAccess da = new DataAccess(context);
        
        // The false argument is passed unchanged to DataAccess.getTimelines, which returns the
        // timelines together with their max timestamp.
        return da.getTimelines(aid, false);
    }

    /**
     * Stores the list for the aid together with the timestamp ts in the local database.
     */
    public static void cacheList(Context context, int aid, long ts, List<Timeline> timelineList) {
        DataAccess dataAccess = new DataAccess(context);
        dataAccess.addTimelines(aid, (int) ts, timelineList);
    }
    
    public static void atList(int aid, Handler handler) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // This request keys the aid as "id", not "aid", and sends it to the at_list path under the
        // timelines resource.
        nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(aid)));

        String resourcePath = Util.joinUrl(RESOURCE_PATH, "at_list");
        list(resourcePath, nameValuePairs, handler);
    }

    /**
     * Anything that is not a JSONArray, including null, gives an empty list; array entries that
     * are not JSON objects are skipped, so [{...}, 5, {...}] gives two timelines.
     */
    public static List<Timeline> safelyGetListFromObj(Object obj) {
        List<Timeline> list = new ArrayList<Timeline>();
        
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json != null) {
                    list.add(new Timeline(json));
                }
            }
        }
        
        return list;
    }
    
    /**
     * The author fields come from the current user held in Global, the send time is now, and sent
     * starts false until the server confirms.
     */
    private static Timeline create(String type, String content, int extra, int sno, String users,
            String usernames) {
        Timeline timeline = new Timeline();
        timeline.setAvatar(Global.avatar);
        timeline.setUsername(Global.username);
        timeline.setType(type);
        timeline.setUserId(Global.userId);
        timeline.setContent(content);
        timeline.setExtra(extra);
        timeline.setSendTime(new Date());
        timeline.setSystem(false);
        timeline.setAtUsernames(usernames);
        timeline.atUserIds = users;
        timeline.sent = false;
        timeline.sno = sno;

        return timeline;
    }
}
