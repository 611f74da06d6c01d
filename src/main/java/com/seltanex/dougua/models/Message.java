/*
 * Chat message model backed by its JSON object, with requests against the messages resource and
 * local caching. The static create methods build an unsent message from the signed-in user's
 * Global fields, post it through the instance create, and return it at once; the server's reply
 * arrives later on the handler. List replies come back as a JSONArray that safelyGetListFromObj
 * turns into messages, and cacheMyself and deleteOneInCache write through DataAccess.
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

public class Message extends MessageBase {
	
	private static final String RESOURCE_PATH = "messages";
	
	public Message() {
		super();
	}
	
	public Message(JSONObject json) {
		super(json);
	}
	
	public boolean isRead() {
		// A message whose JSON lacks read counts as unread.
		return json.optBoolean("read", false);
	}
	
	public void markDeleted(Handler apiResonseHandler) {
		String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(getId()), "mark_deleted");
		invokeApi("POST", path, null, null, apiResonseHandler);
	}
	
	public void destroy(Handler apiResponseHandler) {
		String path = Util.joinUrl(RESOURCE_PATH, Integer.toString(getId()));
		// invokeApi sends this DELETE as a POST carrying _method=DELETE.
		invokeApi("DELETE", path, null, null, apiResponseHandler);
	}
	
	public void create(int cid, Handler apiResponseHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid", Integer.toString(cid)));
		// Only the text type sends a text field; every other type, not just voice, sends content
		// as audio and extra as audio_duration.
		if(isText())
			params.add(new BasicNameValuePair("text", getContent()));
		else {
			params.add(new BasicNameValuePair("audio", getContent()));
			params.add(new BasicNameValuePair("audio_duration", String.valueOf(getExtra())));
		}
		// sno is the value set when the message was built locally.
		params.add(new BasicNameValuePair("sno", Integer.toString(sno)));
		create(RESOURCE_PATH, params, apiResponseHandler);
	}
	
	public void cacheMyself(Context context, int cid, int uid, long ts) {
		List<Message> messages = new ArrayList<Message>(1);
		// Wrapped in a one-element list because caching goes through the conversation's list
		// method.
		messages.add(this);
		SimpleConversation.cacheList(context, cid, uid, ts, messages);
	}
	
	public static void deleteOneInCache(Context context, int id) {
		DataAccess dataAccess = new DataAccess(context);
		dataAccess.deleteMessage(id);
	}
	
	public static Message create(int cid, String text, int sno, Handler apiResponseHandler) {
		Message message = create(TYPE_TEXT, text, 0, sno);
		// The request runs on its own thread, so the message comes back with sent still false
		// before any reply.
		message.create(cid, apiResponseHandler);
		
		return message;
	}
	
	public static Message create(int cid, String audioUri, long duration, int sno, Handler apiResponseHandler) {
		// duration is narrowed to int to fit the extra field.
		Message message = create(TYPE_VOICE, audioUri, (int)duration, sno);
		message.create(cid, apiResponseHandler);
		
		return message;
	}
	
	public static void list(int cid, int uid, Handler apiResponseHandler) {
		// Defaults to ts 0 and mine true.
		list(cid, uid, 0, true, apiResponseHandler);
	}
	
	public static void list(int cid, int uid, long ts, boolean mine, Handler apiResponseHandler) {
		// A positive cid selects by conversation, otherwise by user, e.g. cid 0 and uid 7 sends
		// uid=7 with ts and m.
		if(cid > 0)
			list(RESOURCE_PATH, "cid", cid, ts, mine, apiResponseHandler);
		else
			list(RESOURCE_PATH, "uid", uid, ts, mine, apiResponseHandler);
	}
	
	public static List<Message> safelyGetListFromObj(Object data) {
		List<Message> messages = new ArrayList<Message>();
		// Anything that is not a JSONArray gives an empty list, and array entries that are not
		// objects are skipped.
		if(data instanceof JSONArray) {
			JSONArray dataArray = (JSONArray) data;
			int size = dataArray.length();
			JSONObject obj;
			for(int i = 0; i < size; i++) {
				obj = dataArray.optJSONObject(i);
				if(obj != null)
					messages.add(new Message(obj));
			}
		}
		return messages;
	}
	
	private static Message create(String type, String content, int extra, int sno) {
		Message message = new Message();
		message.setAvatar(Global.avatar);
		message.setUsername(Global.username);
		message.setType(type);
		message.setUserId(Global.userId);
		message.setContent(content);
		message.setExtra(extra);
		message.setSendTime(new Date());
		// sent defaults to true in MessageBase, so a locally built message has to clear it.
		message.sent = false;
		
		message.sno = sno;
		
		return message;
	}
	
}
