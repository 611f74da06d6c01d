/*
 * Location helpers for coordinates in decimal degrees: they check ranges, convert to microdegree
 * GeoPoints, measure great-circle distance and format distance labels against the current position
 * held in Global. They also build static map image URLs and a Baidu map zoom level for a bounding
 * box. getFromName runs an asynchronous Baidu POI search whose outcome reaches the caller only as
 * a Handler message. getFromLocation sends a reverse-geocode JSON request and turns the results
 * into Address objects. Global.locationLat, Global.locationLng, Global.city and the screen metrics
 * are read as shared state.
 */
package com.seltanex.dougua.helper;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.AddressEx;
import com.seltanex.dougua.models.HttpUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoLocationHelper {
	private static final String LOGTAG = LogHelper.makeLogTag(GeoLocationHelper.class);
	
	/**
	 * The placeholders take, in order, the zoom level, width, height and markers, with markers as
	 * "longitude,latitude".
	 */
	private static final String STATIC_MAP_URL = "http://api.map.baidu.com/staticimage?zoom=%d&width=%d&height=%d&markers=%s&markerStyles=s,,0x00dd00";
	private static final String GEO_SERVICE_URL = "http://maps.google.com/maps/api/geocode/json";
	private static final String STATUS_OK = "OK";
	private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    private static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
	
	/**
	 * 根据西南与东北的地理坐标计算到百度地图的zoomlevel
	 * @param south_west_x
	 * @param north_east_x
	 * @param south_west_y
	 * @param north_east_y
	 * @return int
	 */
	public static int calculateZoomLevel(int south_west_x, int north_east_x, int south_west_y, int north_east_y){
		// Inputs are microdegrees, so dividing by 1E6 gives degrees; both spans are measured along
		// the equator, and the vertical span is scaled by the screen's width-to-height ratio
		// before the larger is taken and doubled.
		int d1 = distanceBetween(0.0, south_west_x / 1E6f, 0.0, north_east_x / 1E6f);
		int d2 = distanceBetween(0.0, south_west_y / 1E6f, 0.0, north_east_y / 1E6f);
		int d = Math.max(d1, (int)(d2 * (1.0f * Global.widthPixels / Global.heightPixels)));
		d *= 2;
		
		// 赤道长度（米）/ 256像素
		double dz = 40075004.0 / 256;
		// Each loop step halves the meters per pixel, starting from zoom 1. With a width of 480
		// pixels and d of 1,000,000 m, 75,140,640 m of map width needs 7 halvings to reach
		// 587,036, so i ends at 8 and the level returned is 7.
		int i = 1;
		while( (dz * Global.widthPixels) > d ){
			dz /= 2;
			i++;
		}
		
		return i-1;
	}
	
	/**
	 * 获取距离与时间描述（用"/"分隔），距离无效时返回空字符串
	 * @param loc_lat
	 * @param loc_lng
	 * @param takenAt
	 * @return String
	 */
	public static String getLocationDesc(double loc_lat, double loc_lng, Date takenAt){
		String time = DateHelper.timeFromNow(takenAt);
		String distance = distanceFromMe(loc_lat, loc_lng);
		
		// An empty distance label empties the whole result, even though the time label exists.
		if( !Util.isNullOrEmpty(distance) )
			return String.format("%s/%s", distance, time);
		else
			return "";
	}
	
	public static boolean isValid(double latitude, double longitude){
		if( latitude < -90.0 || latitude > 90.0 
			|| longitude < -180.0 || longitude > 180.0 )
			return false;
		
		return true;
	}
	
	public static boolean isGeoValid(double l){
		// Only the magnitude is checked against 180, so the same test serves latitude and
		// longitude.
		if( Math.abs(l) > 180.0f )
			return false;
		
		return true;
	}
	
	public static GeoPoint getGeoPoint(double la, double lo){
		if( !GeoLocationHelper.isGeoValid(la) || !GeoLocationHelper.isGeoValid(lo) )
			return null;
		
		// Degrees scale to truncated microdegrees, so 39.9 becomes 39900000.
		return new GeoPoint((int)(la * 1E6), (int)(lo * 1E6));
	}

	/**
	 * 从内容为“纬度，经度”的字符串获取GeoPoint对象并返回
	 * 若内容格式不对则返回null
	 * @param latLngString
	 * @return GeoPoint
	 */
	public static GeoPoint getGeoPoint(String latLngString){
		if( Util.isNullOrEmpty(latLngString) )
			return null;
		
		String[] array = latLngString.split(",");
		if( array.length != 2 )
			return null;
		
		try{
			// The default of -255.0 lies outside isGeoValid's range, so an unparsable part makes
			// getGeoPoint return null.
			double lat = Converter.parseDouble(array[0], -255.0);
			double lng = Converter.parseDouble(array[1], -255.0);
			return getGeoPoint(lat, lng);
		}catch(Exception ex){
			return null;
		}
	}
	
	public static String getGeoString(double la, double lo){
		if( !GeoLocationHelper.isGeoValid(la) || !GeoLocationHelper.isGeoValid(lo) )
			return null;
		
		return String.format("%f,%f", la, lo);
	}
	
	/**
	 * 根据经纬度（Baidu）生成地图静态图并返回http链接，若经纬度无效则返回null
	 * @param lat
	 * @param lon
	 * @return  String
	 */
	public static String getStaticMapUrl(double lat, double lon){
		String geo = null;
		if(GeoLocationHelper.isGeoValid(lat) && GeoLocationHelper.isGeoValid(lon)){
			// Longitude comes first here, unlike getGeoString.
			geo = String.format("%f,%f", lon, lat);
		}
		
		if( geo != null )
			return String.format(Global.server(STATIC_MAP_URL),
					14, 
					Global.widthPixels, 
					(int)(Global.density * 120),
					geo);
		else
			return null;
	}
	
	/**
	 * 返回相对于自己当前位置的距离
	 * @param lat
	 * @param lon
	 */
	public static String distanceFromMe(double lat, double lon){
		if( !GeoLocationHelper.isGeoValid(lat) || !GeoLocationHelper.isGeoValid(lon) ||
				!GeoLocationHelper.isGeoValid(Global.locationLat) || !GeoLocationHelper.isGeoValid(Global.locationLng))
			return "";
		
		int meters = GeoLocationHelper.distanceBetween(Global.locationLat, Global.locationLng, lat, lon);
		// Distances below 100 m are raised to 100, and both units truncate, so 450 m shows as
		// "400m" and 2,500 m as "2km".
		meters = meters < 100 ? 100 : meters;
		if( meters < 1000 )
			return String.format("%d00m", meters / 100);
		else
			return String.format("%dkm", meters / 1000);
	}
	
	/** 
	 * Calculate distance between two points in latitude and longitude
	 * 
	 * @param lat1
	 *            Latitude of point 1 (in decimal degrees)
	 * @param lon1
	 *            Longitude of point 1 (in decimal degrees)
	 * @param lat2
	 *            Latitude of point 2 (in decimal degrees)
	 * @param lon2
	 *            Longitude of point 2 (in decimal degrees)
	 * @return Distance in Meters
	 */

	public static int distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		lat1 = Math.PI * lat1 / 180;
		lat2 = Math.PI * lat2 / 180;
		lon1 = Math.PI * lon1 / 180;
		lon2 = Math.PI * lon2 / 180;
		
		double R = 6378137.0;
		double t = Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2) / 2), 2);
		// The haversine formula uses the equatorial radius and truncates to whole meters. One
		// degree of longitude along the equator gives 0.0174533 × 6378137 ≈ 111319.
		double dist = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2) + t)) * R;

		return (int)dist;
	}
	
	public static void getFromName(String name, Context context, final Handler handler){
		MKSearch ms = new MKSearch();
		ms.init(LocationService.getMapManager(context), new MKSearchListener() {
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
				
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
				
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {
				// The message's what field carries the outcome: 0 sends the POI list, and 1 sends
				// a prompt string for no results (error 100 or an empty page) or for any other
				// error code.
				Message msg = null;
				switch(error){
				case 0:
					if( result != null && result.getCurrentNumPois() > 0 ){
						msg = handler.obtainMessage(0, result.getAllPoi());
					}else{
						msg = handler.obtainMessage(1, Global.getString(R.string.prompt_no_result));
					}
					break;
				case 100:
					msg = handler.obtainMessage(1, Global.getString(R.string.prompt_no_result));
					break;
				default:
					LogHelper.e(LOGTAG, "error=%d", error);
					msg = handler.obtainMessage(1, Global.getString(R.string.prompt_error_occurred));
					break;
				}
				handler.sendMessage(msg);
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
				
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo result, int error) {
				
			}
		});
		// With a known city the search runs by city name; otherwise it searches around the current
		// location with a radius of 800 * 1000.
		if( !Util.isNullOrEmpty(Global.city) )
			ms.poiSearchInCity(Global.city, name);
		else
			ms.poiSearchNearBy(name, 
					getGeoPoint(Global.locationLat, Global.locationLng), 
					800 * 1000);
	}
	
	public static List<Address> getFromLocation(double la, double lo) throws IOException{
		List<NameValuePair> requestParams = new ArrayList<>();
        // The value is "lat,lng" with six decimals, or null when a coordinate is out of range.
        requestParams.add(new BasicNameValuePair("latlng", GeoLocationHelper.getGeoString(la, lo)));
        
        return doGeoRequest(requestParams);
	}
	
	private static List<Address> doGeoRequest(List<NameValuePair> requestParams) throws IOException
	{
        // The fixed parameters are appended to the caller's list, so the list passed in grows.
        requestParams.add(new BasicNameValuePair("language", "zh-CN"));
    	requestParams.add(new BasicNameValuePair("region", "cn"));
    	requestParams.add(new BasicNameValuePair("sensor", "true"));
    	
    	JSONObject response = HttpUtility.doJsonRequest("GET", 
                Global.server(GeoLocationHelper.GEO_SERVICE_URL), requestParams, null);
        
        if (response != null) {
        	List<Address> addresses = new ArrayList<>();
            // A missing status counts as ZERO_RESULTS. An empty list means nothing was found or
            // the query limit was hit, while null means the response was absent or had another
            // status.
            String status = response.optString("status", STATUS_ZERO_RESULTS);
            if (STATUS_OK.equalsIgnoreCase(status)) {
                JSONArray results = response.optJSONArray("results");
                if (results != null && results.length() > 0) {
                	int size = results.length();
                    for (int index = 0; index < size; ++index) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the results array.
                        JSONObject a = results.optJSONObject(index);
                        if (a != null) {
                            addresses.add(new AddressEx(a));
                        }
                    }
                }
                return addresses;
            } else if (STATUS_ZERO_RESULTS.equalsIgnoreCase(status) || STATUS_OVER_QUERY_LIMIT.equalsIgnoreCase(status)) {
                return new ArrayList<Address>();
            }else {
            	return null;
            }
        }
        return null;
	}
}
