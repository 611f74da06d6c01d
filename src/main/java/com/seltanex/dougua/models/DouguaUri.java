package com.seltanex.dougua.models;

import android.net.Uri;

import com.seltanex.dougua.helper.Converter;

import java.util.List;

public class DouguaUri {
	private Uri uri;
	private String resource;
	private List<String> paths;
	
	private int id = 0;
	private String action = null;
	
	private DouguaUri(Uri u) {
		uri = u;
		resource = uri.getAuthority();
		paths = uri.getPathSegments();
		if (paths != null && paths.size() > 0) {
			id = Converter.parseInt(paths.get(0), 0);
			if (id == 0) {
				action = paths.get(0);
			} else if (paths.size() == 2) {
				action = paths.get(1);
			}
		}
	}
	
	/**
	 * The prefix check is case-sensitive. Any other scheme returns null.
	 */
	public static DouguaUri parse(String uriString) {
		if (uriString != null && uriString.startsWith("dougua://")) {
			return new DouguaUri(Uri.parse(uriString));
		} else {
			return null;
		}
	}
	
	public String getResource() {
		return resource;
	}
	
	public int getId() {
		return id;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getQueryParameter(String key) {
		return uri.getQueryParameter(key);
	}
	
	public boolean isActivity() {
		return "activities".equalsIgnoreCase(resource);
	}
	
	public boolean isUser() {
		return "users".equalsIgnoreCase(resource);
	}
	
	public boolean isConversation() {
		return "conversations".equalsIgnoreCase(resource);
	}
	
	public boolean isCircles() {
		return "circles".equalsIgnoreCase(resource);
	}
	
	public boolean isSetting() {
		return "setting".equalsIgnoreCase(resource);
	}
}
