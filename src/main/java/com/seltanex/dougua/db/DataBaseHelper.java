/*
 * Creates and upgrades the local SQLite database named by DB_NAME through the platform's
 * SQLiteOpenHelper, which calls onCreate the first time the file is opened and onUpgrade when
 * DB_VERSION is higher than the stored version. Both paths drop all six cache tables and build
 * them again empty, so any schema change wipes the cached data rather than migrating it.
 */
package com.seltanex.dougua.db;

import static com.seltanex.dougua.db.Keys.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "db.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which rebuilds every table and
	 * discards its rows.
	 */
	private static final int DB_VERSION = 2;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The drops let onUpgrade reuse this method on a database that already holds the tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITIES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		
        // An INTEGER PRIMARY KEY column is SQLite's rowid, so activity ids from the model become
        // the row ids.
        db.execSQL("CREATE TABLE [" + TABLE_ACTIVITIES + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY," + 
        		"[" + KEY_TYPE + "] VARCHAR(255) NOT NULL," + 
        		"[" + KEY_START_TIME + "] INTEGER NOT NULL," + 
        		"[" + KEY_END_TIME + "] INTEGER NOT NULL," + 
        		"[" + KEY_JSON + "] NTEXT NOT NULL" +
        		");");

        db.execSQL("CREATE TABLE [" + TABLE_TIMELINES + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY," + 
        		"[" + KEY_TS + "] INTEGER," + 
        		"[" + KEY_JSON + "] NTEXT" + 
        		");");
        
        // Entities get generated ids; lookups go through the key column instead.
        db.execSQL("CREATE TABLE [" + TABLE_ENTITIES + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY AUTOINCREMENT," + 
        		"[" + KEY_KEY + "] VARCHAR(255) NOT NULL," + 
        		"[" + KEY_CONTENT + "] NTEXT" + 
        		");");
        // This unique index is what lets replace in DataAccess overwrite an entity by its key.
        db.execSQL("CREATE UNIQUE INDEX [index_entities_key] ON [" + TABLE_ENTITIES + 
        		"] ([" + KEY_KEY + "]);");
        
        db.execSQL("CREATE TABLE [" + TABLE_NOTIFICATIONS + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY," + 
        		"[" + KEY_CONTENT + "] VARCHAR(255) NOT NULL," + 
        		"[" + KEY_URI + "] VARCHAR(255)," +
        		"[" + KEY_TYPE + "] VARCHAR(255) NOT NULL," +
        		"[" + KEY_CREATED_AT + "] INTEGER" +
        		");");
        
        db.execSQL("CREATE TABLE [" + TABLE_CONVERSATIONS + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY," + 
        		"[" + KEY_USER_ID + "] INTEGER," +
        		"[" + KEY_TS + "] INTEGER" +
        		");");
        
        // Each message row points to its conversation through cid, which must be set.
        db.execSQL("CREATE TABLE [" + TABLE_MESSAGES + "] (" + 
        		"[" + KEY_ID + "] INTEGER PRIMARY KEY," + 
        		"[" + KEY_CID + "] INTEGER NOT NULL," + 
        		"[" + KEY_JSON + "] NTEXT" +
        		");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds the schema from scratch for any old version, with no data carried over.
		onCreate(db);
	}
}
