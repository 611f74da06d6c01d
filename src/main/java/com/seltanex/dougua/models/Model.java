/*
 * Base for JSON-backed models and the one place that talks to the server. Each model wraps a
 * JSONObject and an id, and subclasses call the protected static helpers, which map list, load,
 * create, destroy and action paths onto invokeApi with an HTTP method. invokeApi performs the
 * request on a new thread and reports back by sending an android.os.Message to the caller's
 * Handler, so results arrive on whatever thread that Handler's looper runs. The auth token comes
 * from Global and the API version is fixed inside invokeApi.
 */
package com.seltanex.dougua.models;

import android.os.Handler;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// do not deal with data (e.g. DataAccess)
public abstract class Model {
	
	private static final String LOGTAG = LogHelper.makeLogTag(Model.class);
	
	protected JSONObject json;
	/**
	 * Kept apart from json: the JSON constructor reads it once and setId updates both, but a
	 * direct change to json does not reach it.
	 */
	protected int id;
	
	public Model() {
		json = new JSONObject();
	}
	
	public Model(JSONObject json) {
		// A null json gives an empty object and id 0.
		if(json != null) {
			this.json = json;
			id = json.optInt("id");
		} else {
			this.json = new JSONObject();
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		jsonPut("id", id);
		this.id = id;
	}
	
	protected void jsonPut(String key, Object value) {
		// Keys that Util.isNullOrEmpty rejects are skipped, and a JSONException from put is
		// swallowed, leaving json as it was.
		if(!Util.isNullOrEmpty(key)) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				
			}
		}
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	public String toString() {
		return json.toString();
	}
	
	protected static void list(String resourcePath, List<NameValuePair> params, Handler apiResponseHandler) {
		invokeApi("GET", resourcePath, params, null, apiResponseHandler);
	}
	
	protected static void load(String resourcePath, String id, List<NameValuePair> params, Handler apiResponseHandler) {
		invokeApi("GET", Util.joinUrl(resourcePath, id), params, null, apiResponseHandler);
	}
	
	protected static void create(String resourcePath, List<NameValuePair> params, Handler apiResponseHandler) {
		// Create parameters go in the form body, not the query string.
		invokeApi("POST", resourcePath, null, params, apiResponseHandler);
	}
	
	protected void destroy(String resourcePath, List<NameValuePair> params, Handler apiResponseHandler) {
		destroy(resourcePath, getId(), params, apiResponseHandler);
	}
	
	protected static void destroy(String resourcePath, int id, List<NameValuePair> params, Handler apiResponseHandler) {
		String path = Util.joinUrl(resourcePath, Integer.toString(id));
		invokeApi("DELETE", path, params, null, apiResponseHandler);
	}
	
	protected static void ruling(String resourcePath, int id, String result, Handler apiResponseHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("result", result));
		String path = Util.joinUrl(resourcePath, Integer.toString(id), "ruling");
		// ruling, position and report are plain GETs on resourcePath/id/action.
		invokeApi("GET", path, params, null, apiResponseHandler);
	}
	
	protected static void position(String resourcePath, int id, Handler apiResponseHandler) {
		String path = Util.joinUrl(resourcePath, Integer.toString(id), "position");
		invokeApi("GET", path, null, null, apiResponseHandler);
	}
	
	protected static void report(String resourcePath, int id, Handler apiResponseHandler) {
		String path = Util.joinUrl(resourcePath, Integer.toString(id), "report");
		invokeApi("GET", path, null, null, apiResponseHandler);
	}
	
	/**
	 * apiResponseHandler must be non-null, because every path ends in obtainMessage and
	 * sendMessage on it from the worker thread.
	 */
	protected static void invokeApi(final String method, final String path, final List<NameValuePair> params, final List<NameValuePair> postParams, final Handler apiResponseHandler) {
		Runnable networkProcRunnable = new Runnable() {
			@Override
			public void run() {
				 // The .json suffix is appended after joining, e.g. path messages/5 ends in
				 // messages/5.json.
				 String url = new StringBuilder(Util.joinUrl(Global.server("https://server.example"), path)).append(".json").toString();
				 
				 // When params is supplied, the auth and version pairs are added to that same
				 // list.
				 List<NameValuePair> urlParams = params;
				 if(urlParams == null)
					 urlParams = new ArrayList<NameValuePair>();
				 // The i token is sent only when Global.authToken is non-empty; v=2 is always
				 // sent.
				 if(!Util.isNullOrEmpty(Global.authToken))
					 urlParams.add(new BasicNameValuePair("i", Global.authToken));
				 urlParams.add(new BasicNameValuePair("v", "2"));
				 
				 String cmd = method;
				 List<NameValuePair> formDatas = postParams;
				 
				 // PUT and DELETE are sent as POST with a method override field
				 if("PUT".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
					 if(formDatas == null)
						 formDatas = new ArrayList<NameValuePair>();
					 // The original verb travels as _method in the form body, so a DELETE with no
					 // post params still gets a body.
					 formDatas.add(new BasicNameValuePair("_method", method));
					 cmd = "POST";
				 }
				 
				 // what: 0 success, 1 failure, 2 file read error, 3 session expired, 4 network error
				 android.os.Message msg;

				 try {
					 JSONObject responseJson = HttpUtility.doJsonRequest(cmd, url, urlParams, formDatas);
					 
					 if(responseJson == null) {
						 msg = apiResponseHandler.obtainMessage(1, Global.getString(R.string.prompt_server_error));
					 } else if(responseJson.optBoolean("success", false)) {
						 int ts = responseJson.optInt("ts", 0);
						 // On success arg1 carries the response's ts (0 if absent) and obj the raw
						 // data value, which may be an array, an object or null.
						 msg = apiResponseHandler.obtainMessage(0, ts, 0, responseJson.opt("data"));
					 } else {
						 String error = responseJson.optString("error");
						 // Errors mentioning sign or authentication map to what 3 with a sign-in
						 // prompt; any other error text is passed through under what 1.
						 if(error.indexOf("sign") < 0 && error.indexOf("authentication") < 0)
							 msg = apiResponseHandler.obtainMessage(1, error);
						 else
							 msg = apiResponseHandler.obtainMessage(3, Global.getString(R.string.prompt_signin_expired));
					 }
				 } catch(IOException e) {
					 LogHelper.e(LOGTAG, e.getMessage());
					 // String.valueOf guards a null exception message; a lowercased message with
					 // such file after its first character becomes a file read error, and anything
					 // else a network error.
					 if(String.valueOf(e.getMessage()).toLowerCase().indexOf("such file") > 0)
						 msg = apiResponseHandler.obtainMessage(2, Global.getString(R.string.prompt_read_file_error));
					 else
						 msg = apiResponseHandler.obtainMessage(4, Global.getString(R.string.prompt_network_error));
				 }
				 
				 apiResponseHandler.sendMessage(msg);
			}
		};
		
		// Each call gets a fresh thread with no queue, so replies to several calls may arrive in
		// any order.
		new Thread(networkProcRunnable).start();
	}
	
}
