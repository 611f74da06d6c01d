/*
 * Conversation holder with its messages. The static methods read a conversation from DataAccess
 * and write messages into it by conversation and user id.
 */
package com.seltanex.dougua.models;

import android.content.Context;

import com.seltanex.dougua.db.DataAccess;

import java.util.ArrayList;
import java.util.List;

public class SimpleConversation {
	
	public int id;
	public int userId;
	public long ts;
	
	public List<Message> messages = new ArrayList<Message>();
	
	public static SimpleConversation getConversation(Context context, int cid, int uid) {
		DataAccess dataAccess = new DataAccess(context);
		return dataAccess.getConversation(cid, uid);
	}
	
	public static void cacheList(Context context, int cid, int userId, long ts, List<Message> messages) {
		DataAccess dataAccess = new DataAccess(context);
		// Message.cacheMyself also routes through here with a one-element list.
		dataAccess.addMessages(cid, userId, ts, messages);
	}
	
}
