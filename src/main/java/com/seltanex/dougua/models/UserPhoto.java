/*
 * Reads a photo's large and thumbnail values from the JSON keys "l" and "t"; a null object leaves
 * both fields null.
 */
package com.seltanex.dougua.models;

import org.json.JSONObject;

public class UserPhoto {

    private String large;
    private String thumbnail;

    public UserPhoto(JSONObject json) {
        if (json != null) {
            large = json.optString("l");
            thumbnail = json.optString("t");
        }
    }

    public String getLarge() {
        return large;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
