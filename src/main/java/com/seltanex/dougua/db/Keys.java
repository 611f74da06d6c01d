/*
 * Holds the table names, column names and entity keys that DataAccess and DataBaseHelper share, so
 * queries and the schema agree on every name. Entity keys go into the entities table's key column,
 * and live entries use one key per activity.
 */
package com.seltanex.dougua.db;

public class Keys {
    public final static String TABLE_ACTIVITIES = "activities";
    public final static String TABLE_TIMELINES = "timelines";
    public final static String TABLE_ENTITIES = "entities";
    public final static String TABLE_NOTIFICATIONS = "notifications";
    public final static String TABLE_CONVERSATIONS = "conversations";
    public final static String TABLE_MESSAGES = "messages";

    public final static String KEY_ID = "_id";
    public final static String KEY_TYPE = "type";
    public final static String KEY_UPDATED_AT = "updated_at";
    public final static String KEY_CREATED_AT = "created_at";
    public final static String KEY_CONTENT = "content";
    public final static String KEY_URI = "uri";
    public final static String KEY_KEY = "key";
    public final static String KEY_START_TIME = "start_time";
    public final static String KEY_END_TIME = "end_time";
    public final static String KEY_TS = "ts";
    public final static String KEY_JSON = "json";
    public final static String KEY_CID = "cid";
    public final static String KEY_USER_ID = "user_id";

    public final static String ENTITY_LIVE_PREFIX = "live_";
    public final static String ENTITY_POIS = "pois";
    public final static String ENTITY_CIRCLES = "circles";
	/**
	 * Used as an entity key, separate from the conversations table even though the strings match.
	 */
	public final static String ENTITY_CONVERSATIONS = "conversations";
	
	/**
	 * Builds the per-activity entity key; for example activity 42 gives "live_42".
	 */
	public static String getEntityNameForLive(int activityId) {
		return ENTITY_LIVE_PREFIX + activityId;
	}
}
