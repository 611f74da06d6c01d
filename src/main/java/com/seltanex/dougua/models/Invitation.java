/*
 * Requests recent invitations with a GET to invitations/recent and passes the reply to the given
 * handler.
 */
package com.seltanex.dougua.models;

import android.os.Handler;

import com.seltanex.dougua.helper.Util;

public class Invitation extends Model {
	private static final String RESOURCE_PATH = "invitations";
	
	public static void recent(Handler h) {
		String url = Util.joinUrl(RESOURCE_PATH, "recent");
		Model.invokeApi(HttpUtility.GET, url, null, null, h);
	}
}
