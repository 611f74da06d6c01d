/*
 * Builds an android.location.Address from one geocoding result in JSON; the constructor starts
 * from the default locale and then calls parse once. parse takes the formatted address and the
 * location coordinates, then walks the address components and maps each one into an Address field
 * by the first entry of its types array. The formatted address and point of interest are kept in
 * this class's own fields, not in Address.
 */
package com.seltanex.dougua.models;

import android.location.Address;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressEx extends Address {
	/**
	 * Component type names, compared case-insensitively against the first type of each address
	 * component.
	 */
	public static String STREET_ADDRESS = "street_address";
	public static String ROUTE = "route";
	public static String INTERSECTION = "intersection";
	public static String POLITICAL = "political";
	public static String COUNTRY = "country";
	public static String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
	public static String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
	public static String ADMINISTRATIVE_AREA_LEVEL_3 = "administrative_area_level_3";
	public static String COLLOQUIAL_AREA = "colloquial_area";
	public static String LOCALITY = "locality";
	public static String SUBLOCALITY = "sublocality";
	public static String NEIGHBORHOOD = "neighborhood";
	public static String PREMISE = "premise";
	public static String SUBPREMISE = "subpremise";
	public static String POSTAL_CODE = "postal_code";
	public static String NATURAL_FEATURE = "natural_feature";
	public static String AIRPORT = "airport";
	public static String PARK = "park";
	public static String POINT_OF_INTEREST = "point_of_interest";

	private String formattedAddress;
	private String pointOfInterest;

	public AddressEx(JSONObject json) {
        super(Locale.getDefault());
		parse(json);
	}

    private void parse(JSONObject json) {
        // A missing formatted_address is stored as an empty string, since optString never gives
        // null here.
        setFormattedAddress(json.optString("formatted_address"));
        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry != null) {
            JSONObject location = geometry.optJSONObject("location");
            if (location != null) {
                // Coordinates are set only when both geometry and location exist; a missing lat or
                // lng key inside location gives NaN.
                setLatitude(location.optDouble("lat"));
                setLongitude(location.optDouble("lng"));
            }
        }

        JSONArray components = json.optJSONArray("address_components");
        if (components != null && components.length() > 0) {
            int length = components.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = components.optJSONObject(i);
                try {
                    if (item != null) {
                        // Only the first type counts: a component typed [locality, political] is
                        // treated as locality. A component without a types array throws here and
                        // is skipped by the catch below, leaving the others unaffected.
                        String rootType = item.optJSONArray("types").optString(0);
                        String longname = item.optString("long_name");
                        if (COUNTRY.equalsIgnoreCase(rootType)) {
                            setCountryName(longname);
                            // The country gets both its long name and its short name as the code.
                            setCountryCode(item.optString("short_name"));
                        } else if (ADMINISTRATIVE_AREA_LEVEL_1.equalsIgnoreCase(rootType)) {
                            setAdminArea(longname);
                        } else if (LOCALITY.equalsIgnoreCase(rootType)) {
                            setLocality(longname);
                        } else if (SUBLOCALITY.equalsIgnoreCase(rootType) || 
                            ADMINISTRATIVE_AREA_LEVEL_2.equalsIgnoreCase(rootType)) {
                            // Sublocality and second-level areas share one slot; when both appear,
                            // whichever comes later in the array wins.
                            setSubLocality(longname);
                        } else if (ROUTE.equalsIgnoreCase(rootType)) {
                            // The route name is stored as the feature name.
                            setFeatureName(longname);
                        } else if (POINT_OF_INTEREST.equalsIgnoreCase(rootType)) {
                            setPointOfInterest(longname);
                        } else if (POSTAL_CODE.equalsIgnoreCase(rootType)) {
                            setPostalCode(longname);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}
	
	public String getFormattedAddress() {
		return this.formattedAddress;
	}

    public void setPointOfInterest(String pointOfInterest) {
		this.pointOfInterest = pointOfInterest;
	}

	public String getPointOfInterest() {
		return this.pointOfInterest;
	}
}
