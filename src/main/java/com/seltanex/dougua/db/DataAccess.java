/*
 * Caches activities, timelines, notifications, key/value entities, conversations and messages in
 * the local SQLite database that DataBaseHelper creates, storing most objects as their JSON text
 * next to a few indexed columns. Each public method opens the database, works on it, and closes it
 * again before returning. Methods with a dbOpened flag skip that open and close when the flag is
 * true, so a caller that has already opened the database can chain several steps inside one open,
 * as replaceActivities, addTimelines, addMessages and clearAllDbs do. Times are stored as whole
 * seconds since the epoch, cast to int.
 */
package com.seltanex.dougua.db;

import static com.seltanex.dougua.db.Keys.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Message;
import com.seltanex.dougua.models.Notification;
import com.seltanex.dougua.models.SimpleConversation;
import com.seltanex.dougua.models.Timeline;
import com.seltanex.dougua.models.TimelineCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccess {
	/**
	 * Set by open(); only valid between open() and close(), so any query outside that window needs
	 * open() first.
	 */
	private SQLiteDatabase mDb;
    private DataBaseHelper mDbHelper;
    private final Context mCtx;

    public DataAccess(Context ctx) {
        mCtx = ctx;
    }

    public void open() {
    	// Builds a new helper on every call, so each open/close pair owns its own helper instance.
    	mDbHelper = new DataBaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }
    
    /**
     * Returns cached activities newest id first, choosing them by type and end time.
     */
    public List<Activity> getActivities() {
    	List<Activity> result = new ArrayList<Activity>();
    	
    	open();
    	// The selection keeps "mine" and "joined" rows whose end time is after now minus 86400
    	// seconds, and "invited" and "public" rows whose end time is after now; with now =
    	// 1,000,000 s, a joined activity ending at 950,000 is kept but an invited one is dropped.
    	Cursor c = mDb.query(
    			TABLE_ACTIVITIES, 
    			new String[] { KEY_JSON }, 
    			String.format("((%1$s=? or %1$s=?) and %2$s>?) or ((%1$s=? or %1$s=?) and %3$s>?)",
    					KEY_TYPE, KEY_END_TIME, KEY_END_TIME), 
    				new String[] { 
    					"mine", 
    					"joined",
    					// 自己的和已参加的活动在结束后24小时内仍显示
    					(int) (new Date().getTime() / 1000 - 86400) + "",
    					"invited",
    					"public",
    					(int) (new Date().getTime() / 1000) + ""
    	    		}, 
    	    		null, null, "_id desc");
    	
    	if (c.moveToFirst()) {
    		do {
    			String json = c.getString(0);
	            try {
	            	JSONObject jo = new JSONObject(json);
	            	Activity a = new Activity(jo);
	                result.add(a);
	            } catch (JSONException e) {
	            	// A row whose JSON does not parse is skipped, so the list can be shorter than
	            	// the row count.
	            	continue;
	            }
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	close();
    	
    	return result;
    }
    
    /**
     * Returns null when no row has this id or its JSON fails to parse.
     */
    public Activity getActivity(int aid) {
    	Activity result = null;
    	
    	open();
    	Cursor c = mDb.query(
    			TABLE_ACTIVITIES, 
    			new String[] { KEY_JSON }, 
    			KEY_ID + "=?", 
    				new String[] { Integer.toString(aid) }, 
    	    		null, null, null);
    	
    	if (c.moveToFirst()) {
    		String json = c.getString(0);
            try {
            	JSONObject jo = new JSONObject(json);
            	result = new Activity(jo);
            } catch (JSONException e) {
            }
    	}
    	
    	c.close();
    	close();
    	
    	return result;
    }
    
    /**
     * Rewrites the type, times and JSON of the row with this id; a null activity does nothing, and
     * an id with no row changes nothing because update adds no rows.
     */
    public void updateActivity(Activity a) {
    	if (a != null) {
    		open();
    		
	        ContentValues cv = new ContentValues();
	        cv.put(KEY_TYPE, a.getType());
	        cv.put(KEY_START_TIME, (int) (a.getStartTime().getTime() / 1000));
	        cv.put(KEY_END_TIME, (int) (a.getEndTime().getTime() / 1000));
	        cv.put(KEY_JSON, a.toString());
	        
	        mDb.update(TABLE_ACTIVITIES, cv, KEY_ID + "=?", 
	        		new String[] { Integer.toString(a.getId()) });
	        
	        close();
    	}
    }
    
    /**
     * Everything runs inside one open, with the inner calls passing true so they neither reopen
     * nor close early.
     */
    public void replaceActivities(List<Activity> activities) {
    	open();
    	// 先删除全部旧数据
    	clearActivities(true);
    	// 添加新数据
    	addActivities(activities, true);
    	close();
    }
    
    public void addActivities(List<Activity> activities) {
    	addActivities(activities, false);
    }
    
    /**
     * Uses insert rather than replace, so an activity whose id already has a row fails on the
     * primary key and that row keeps its old data; a null or empty list writes nothing.
     */
    private void addActivities(List<Activity> activities, boolean dbOpened) {
    	openOrDoNothing(dbOpened);
    	
        if (activities != null && activities.size() > 0) {
            for (Activity a : activities) {
                ContentValues cv = new ContentValues();
                cv.put(KEY_ID, a.getId());
                cv.put(KEY_TYPE, a.getType());
                cv.put(KEY_START_TIME, (int) (a.getStartTime().getTime() / 1000));
                cv.put(KEY_END_TIME, (int) (a.getEndTime().getTime() / 1000));
                cv.put(KEY_JSON, a.toString());
                mDb.insert(TABLE_ACTIVITIES, "", cv);
            }
        }

        closeOrDoNothing(dbOpened);
    }
    
    /**
     * Removes every activity row; pass true only when the database is already open.
     */
    public void clearActivities(boolean dbOpened) {
    	openOrDoNothing(dbOpened);
    	
    	mDb.delete(TABLE_ACTIVITIES, null, null);

    	closeOrDoNothing(dbOpened);
    }
    
    // return: TimelineCollection.timelines 不会为null
    public TimelineCollection getTimelines(int aid, boolean dbOpened) {
    	// Stays null when the activity has no stored timeline row, so callers must check for null
    	// before reading timelines.
    	TimelineCollection result = null;
    	
    	openOrDoNothing(dbOpened);
    	
    	Cursor c = mDb.query(TABLE_TIMELINES, 
    			new String[] { KEY_TS, KEY_JSON }, 
    			KEY_ID + "=?", new String[] { Integer.toString(aid) }, 
    			null, null, null);
    	
    	if (c.moveToFirst()) {
    		result = new TimelineCollection();
    		result.ts = c.getInt(0);
    		
    		String json = c.getString(1);
            try {
            	JSONArray ja = new JSONArray(json);
                // A JSON parse failure falls back to an empty list.
                result.timelines = Timeline.safelyGetListFromObj(ja);
            } catch (JSONException e) {
            	result.timelines = new ArrayList<Timeline>();
            }
    	}
    	
    	c.close();
    	
    	closeOrDoNothing(dbOpened);
    	
    	return result;
    }
    
    /**
     * Appends timelines to the stored list for an activity and saves the whole list again with the
     * new ts; a zero aid or ts writes nothing.
     */
    public void addTimelines(int aid, int ts, List<Timeline> timelines) {
    	if (aid == 0 || ts == 0) {
    		return;
    	}
    	
    	open();
    	
    	List<Timeline> result;
    	
    	// Passes true so the read reuses the open from above and does not close the database
    	// before the write below.
    	TimelineCollection tc = getTimelines(aid, true);
    	if (tc != null) {
    		result = tc.timelines;
    	} else {
    		result = new ArrayList<Timeline>();
    	}
    	
    	if (timelines != null && timelines.size() > 0) {
    		// 新的放在后面
    		result.addAll(timelines);
    	}
    	
    	// Rebuilds the full array, so with 3 stored and 2 new timelines the saved row holds all 5,
    	// the old ones first.
    	JSONArray ja = new JSONArray();
    	
    	for (Timeline t : result) {
    		ja.put(t.getJson());
    	}
    	
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID, aid);
        cv.put(KEY_TS, ts);
        cv.put(KEY_JSON, ja.toString());
        // Replace overwrites the one row keyed by the activity id, or creates it on first use.
        mDb.replace(TABLE_TIMELINES, "", cv);
    	
    	close();
    }
    
    /**
     * Returns notifications newest id first, limited to those created in the last 172800 seconds
     * (48 hours); with now = 1,000,000 s only rows with created_at above 827,200 come back.
     */
    public List<Notification> getNotifications() {
    	List<Notification> result = new ArrayList<Notification>();
    	
    	open();
    	
    	Cursor c = mDb.query(TABLE_NOTIFICATIONS,
    			new String[] {
    				KEY_ID,
    				KEY_CONTENT,
    				KEY_URI,
    				KEY_TYPE,
    				KEY_CREATED_AT
    			},
    			KEY_CREATED_AT + " > ?", 
    			new String[] { new Date().getTime() / 1000 - 172800 + "" }, 
    			null, null, "_id desc");
    	
    	if (c.moveToFirst()) {
    		do {
    			Notification n = new Notification(c.getInt(0));
    			n.setContent(c.getString(1));
    			n.setUri(c.getString(2));
    			n.setType(c.getString(3));
    			n.setCreatedAt(c.getInt(4));
    			result.add(n);
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	
    	close();
    	
    	return result;
    }

    /**
     * Inserts each notification; an id already stored fails on the primary key and the old row
     * stays; a null or empty list does not open the database.
     */
    public void addNotifications(List<Notification> notifications) {
        if (notifications != null && notifications.size() > 0) {
        	open();
        	
            for (Notification n : notifications) {
                ContentValues cv = new ContentValues();
                cv.put(KEY_ID, n.getId());
                cv.put(KEY_CONTENT, n.getContent());
                cv.put(KEY_URI, n.getUri());
                cv.put(KEY_TYPE, n.getType());
                cv.put(KEY_CREATED_AT, (int) (n.getCreatedAt().getTime() / 1000));
                mDb.insert(TABLE_NOTIFICATIONS, "", cv);
            }
            
            close();
        }
    }

    public void clearNotifications(boolean dbOpened) {
    	openOrDoNothing(dbOpened);
    	
    	mDb.delete(TABLE_NOTIFICATIONS, null, null);

    	closeOrDoNothing(dbOpened);
    }
    
    /**
     * @return 不存在则返回null
     */
    public String getEntity(String key) {
    	String result = null;
    	
    	if (!Util.isNullOrEmpty(key)) {
    		open();
    		
        	Cursor c = mDb.query(TABLE_ENTITIES,
        			new String[] { KEY_CONTENT },
        			KEY_KEY + " = ?",
        				new String[] { key },
        				null, null, null);
        	
        	if (c.moveToFirst()) {
        		result = c.getString(0);
        	}
        	
        	c.close();
        	close();
    	}
    	
    	return result;
    }

    /**
     * Stores content under key; the unique index on the key column makes replace remove any row
     * with the same key before adding the new one, so each key holds one value. A null or empty
     * key does nothing.
     */
    public void addOrUpdateEntity(String key, String content) {
    	if (!Util.isNullOrEmpty(key)) {
        	open();
        	
            ContentValues cv = new ContentValues();
            cv.put(KEY_KEY, key);
            cv.put(KEY_CONTENT, content);
            mDb.replace(TABLE_ENTITIES, "", cv);
            
            close();
    	}
    }
    
    /**
     * @param cid 会话id
     * @param uid 用户id
     * @return null 为DB中无该记录
     */
    public SimpleConversation getConversation(int cid, int uid) {
    	// Looks up by conversation id when cid is positive, otherwise by user id; for example cid
    	// 0 and uid 7 finds the row whose user_id is 7, and only the first matching row is used.
    	// Returns null when both ids are 0 or no row matches.
    	SimpleConversation result = null;
    	
    	if (cid + uid != 0) {
    		open();
        	
        	Cursor c;
        	if (cid > 0) {
        		c = mDb.query(TABLE_CONVERSATIONS, 
        				new String[] { KEY_ID, KEY_USER_ID, KEY_TS }, 
        				KEY_ID + "=?", 
        				new String[] { Integer.toString(cid) }, 
        				null, null, null);
        	} else {
        		c = mDb.query(TABLE_CONVERSATIONS, 
        				new String[] { KEY_ID, KEY_USER_ID, KEY_TS }, 
        				KEY_USER_ID + "=?", 
        				new String[] { Integer.toString(uid) }, 
        				null, null, null);
        	}
        	
        	if (c.moveToFirst()) {
        		result = new SimpleConversation();
        		result.id = c.getInt(0);
        		result.userId = c.getInt(1);
        		result.ts = c.getInt(2);
        	}
        	c.close();
        	
        	if (result != null) {
            	// Messages are read in ascending id order; rows with empty or unparsable JSON are
            	// skipped.
            	c = mDb.query(TABLE_MESSAGES,
            			new String[] { KEY_JSON },
            			KEY_CID + "=?",
            			new String[] { Integer.toString(result.id) }, 
            			null, null, "_id");
            	
            	if (c.moveToFirst()) {
            		do {
            			String json = c.getString(0);
            			
            			if (!Util.isNullOrEmpty(json)) {
            				try {
                				JSONObject jo = new JSONObject(json);
                				result.messages.add(new Message(jo));
                			} catch (JSONException e) {
                			}
            			}
            		} while (c.moveToNext());
            	}
            	
            	c.close();
        	}

        	close();
    	}
    	
    	return result;
    }

    /**
     * Deletes the conversation row and all its messages together, within one open.
     */
    public void deleteConversation(int cid) {
    	open();
    	mDb.delete(TABLE_CONVERSATIONS, KEY_ID + "=?", new String[] { String.valueOf(cid) });
    	mDb.delete(TABLE_MESSAGES, KEY_CID + "=?", new String[] { String.valueOf(cid) });
    	close();
    }
    
    /**
     * Creates or replaces the conversation row, then stores each message inside the same open;
     * messages must not be null, and a ts beyond int range is truncated by the cast.
     */
    public void addMessages(int cid, int uid, long ts, List<Message> messages) {
    	open();

    	ContentValues cv = new ContentValues();
        cv.put(KEY_ID, cid);
        cv.put(KEY_USER_ID, uid);
        cv.put(KEY_TS, (int)ts);
        mDb.replace(TABLE_CONVERSATIONS, "", cv);
        
		for (Message msg : messages) {
			addMessage(msg.getId(), cid, msg.toString(), true);
		}

    	close();
    }
    
    public void addMessage(int id, int cid, String json, boolean dbOpened) {
    	// Messages or conversations with a non-positive id are ignored, and so are never written.
    	if (id <= 0 || cid <= 0) {
    		return;
    	}
    	
    	openOrDoNothing(dbOpened);
    	
    	ContentValues cv = new ContentValues();
        cv.put(KEY_ID, id);
        cv.put(KEY_CID, cid);
        cv.put(KEY_JSON, json);
        // Replace keys on the message id, so storing the same message again overwrites it rather
        // than duplicating it.
        mDb.replace(TABLE_MESSAGES, "", cv);
    	
    	closeOrDoNothing(dbOpened);
    }
    
    public void deleteMessage(int mid) {
    	open();
    	mDb.delete(TABLE_MESSAGES, KEY_ID + "=?", new String[] { String.valueOf(mid) });
    	close();
    }
    
    /**
     * Empties all six tables in one open; the tables themselves stay in place.
     */
    public void clearAllDbs() {
    	open();
    	clearActivities(true);
    	clearNotifications(true);
    	mDb.delete(TABLE_ENTITIES, null, null);
    	mDb.delete(TABLE_TIMELINES, null, null);
    	mDb.delete(TABLE_CONVERSATIONS, null, null);
    	mDb.delete(TABLE_MESSAGES, null, null);
    	close();
    }
    
    /**
     * True means the caller already opened the database and will close it; false makes this method
     * open it itself.
     */
    private void openOrDoNothing(boolean dbOpened) {
    	if (!dbOpened) {
    		open();
    	}    	
    }

    private void closeOrDoNothing(boolean dbOpened) {
    	if (!dbOpened) {
    		close();
    	}    	
    }
}
