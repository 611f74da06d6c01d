package com.seltanex.dougua.models;

import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtility {
	private static final String USER_AGENT = "dougua apps";
	
	public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";
    public static final String PUT = "PUT";
    
    private static final String LOGTAG = LogHelper.makeLogTag(HttpUtility.class);
    
    static Pattern unicodePattern =Pattern.compile("\\\\u([a-f0-9]{4})");

	/**
	 * Every ":null value in the body becomes an empty string before parsing. A top-level array
	 * yields only its first element; an empty array, an unparseable body or any other shape yields
	 * null. An IOException from the request passes to the caller.
	 */
	public static JSONObject doJsonRequest(String method, String url,
			List<NameValuePair> params, List<NameValuePair> formData)
			throws IOException {
		String json = httpRequest(method, url, params, formData,
				"application/json");
		
		JSONObject jsonObject = null;

		if (!Util.isNullOrEmpty(json)) {
			json = json.replaceAll("\":null", "\":\"\"");
			try {
				if (json.startsWith("[") && json.endsWith("]")) {
					JSONArray array = new JSONArray(json);
					if (array.length() > 0) {
						jsonObject = array.optJSONObject(0);
					}
				} else if (json.startsWith("{") && json.endsWith("}")) {
					jsonObject = new JSONObject(json);
				}
			} catch (JSONException e) {
				LogHelper.e(LOGTAG,"JSONException:error=%s\ncontent=%s", e.getMessage(), json);
			}
		}

		return jsonObject;
	}

	public static String httpRequest(String method, String url,
			List<NameValuePair> params, List<NameValuePair> formData,
			String accept) throws IOException {

		String strUrl = buildUrl(url, params);
		String strResult = null;
		
		LogHelper.i(LOGTAG, "sending request to " + strUrl);

		HttpRequestBase httpRequest;
		if (method.equalsIgnoreCase(GET)) {
			httpRequest = new HttpGet(strUrl);
		} else if (method.equalsIgnoreCase(POST)) {
			httpRequest = new HttpPost(strUrl);
			// Form data is attached only to POST requests with a non-empty list, and the values of
			// the file fields are used as local file paths.
			if (null != formData && formData.size() > 0) {
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				for (int i = 0; i < formData.size(); i++) {
					String key = formData.get(i).getName();
					// file fields are sent as file parts, everything else as text
					if (key.equalsIgnoreCase("photo") || key.equalsIgnoreCase("picture") || key.equalsIgnoreCase("audio")) {
						reqEntity.addPart(key,
								new FileBody(new File(formData.get(i)
										.getValue())));
					} else {
						String value = formData.get(i).getValue();
						if (value == null) {
							value = "";
						}
						reqEntity.addPart(key, new StringBody(value, Charset
								.defaultCharset()));
					}
				}
				((HttpPost) httpRequest).setEntity(reqEntity);
			}
		} else if (method.equalsIgnoreCase(DELETE)) {
			httpRequest = new HttpDelete(strUrl);
		} else {
			httpRequest = new HttpGet(strUrl);
		}

		httpRequest.setHeader("User-Agent", USER_AGENT);
		
		if (!Util.isNullOrEmpty(accept))
			httpRequest.setHeader("Accept", accept);
		else
			httpRequest.setHeader("Accept", "application/json; text/html; */*");

		// Each call makes a new client and shuts its connection manager down in finally, so no
		// connection is reused between requests.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// The body is read and returned whatever the status code; only ClientProtocolException
			// is caught, which leaves the result null, while other IOExceptions propagate.
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				strResult = Util.inputStreamToString(instream);
			}
			
			StatusLine statusLine = response.getStatusLine();
			if(statusLine != null){
				LogHelper.e(LOGTAG, Integer.toString(statusLine.getStatusCode()));
			}
		} catch (ClientProtocolException e) {
			LogHelper.e(LOGTAG, "ClientProtocolException:" + e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		LogHelper.i(LOGTAG, "response as " + strResult);
		
		return strResult;
	}
	
	public static byte[] hexSringToBytes(String hexString){
		return hexSringToBytes(hexString, true);
	}
	
	/**
	 * Converts each pair of hex digits to one byte; leftIsLow true keeps the order and false
	 * reverses it, so "0a1b" gives {0x0a, 0x1b} or {0x1b, 0x0a}. Null, empty or odd-length input
	 * gives null.
	 */
	public static byte[] hexSringToBytes(String hexString, boolean leftIsLow){
	   if (hexString == null || hexString.length() == 0 || hexString.length()%2 != 0) {
	         return null;
       }
	   
       byte[] bytes = new byte[hexString.length()/2];
       for (int i = 0; i < bytes.length; i++){
      	 String sub=hexString.substring(i*2,i*2+2);
      	 
      	 if(leftIsLow) {
      		 bytes[i] = (byte)Short.parseShort(sub, 16);
      	 } else {
      		bytes[bytes.length - 1 - i] = (byte)Short.parseShort(sub, 16);
          }
       }   
	   return bytes; 
	}
	
	/**
	 * The four hex digits of each escape become two bytes decoded with the "Unicode" charset, and
	 * every occurrence of that exact escape text is replaced.
	 */
	public static String unicodeRegexDecode(String orginString){
        String decodeString=orginString;
        Matcher matcher=unicodePattern.matcher(orginString);
        while(matcher.find()){
          String textString=EncodingUtils.getString(hexSringToBytes(matcher.group(1), true), "Unicode");
          decodeString=decodeString.replace(matcher.group(0), textString);
        }
        
        return decodeString;
	}
	
	/**
	 * Walks the buffer one escape at a time and resumes the search where each replacement starts;
	 * unlike unicodeRegexDecode it accepts hex digits in either case.
	 */
	public static String unicodeDecode(String orginString){
		StringBuffer out=new StringBuffer(orginString);  
		int i=0;  
		int start;  
		for(i=0;i<out.length();){     
		   start= out.indexOf("\\u",i);  
		   if(start!=-1){  
		       String sub = out.substring(start+2,start+6);  
		       String textString=EncodingUtils.getString(hexSringToBytes(sub, true), "Unicode");
		       out.replace(start, start+6, textString);  
		       i=start;  
		   }else{  
		       break;  
		   }  
		}  
		
		return out.toString();  
	}
	
	/**
	 * Appends the params URL-encoded as UTF-8, with & when the url already has a query: "lives"
	 * with aid=5 gives "lives?aid=5", and "x?a=1" gives "x?a=1&aid=5".
	 */
	private static String buildUrl(String url, List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder(url);

		if (params != null && params.size() > 0) {
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			if (sb.indexOf("?") < 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(paramString);
		}
		
		return sb.toString();
	}
}
