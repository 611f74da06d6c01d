/*
 * Runs a provider sign-in inside a WebView and turns the page it ends on into a callback. A
 * finished page counts as a callback when its URL contains "xhr" after the first character and its
 * host matches the host of getUrl. Its query parameters are then parsed, and the "action" value
 * chooses login, registration or an error toast. Subclasses supply the start URL and the login and
 * registration handling. provider is read in onCreate before getUrl is first called, and
 * Global.authToken is filled before onLoginCallback runs.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class AuthorizeBaseActivity extends Activity {
	private static final String LOGTAG = LogHelper.makeLogTag(AuthorizeActivity.class);

	protected Button btnBack;
	protected ProgressBar pgb;
	protected WebView webView;
	protected com.seltanex.dougua.controls.ProgressBar pgbLarge;
	protected String provider;
	
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogHelper.i(LOGTAG, "load page: " + withoutQuery(url));
			pgb.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Both bars are hidden on every finished page; the large one is hidden only here, so
			// it covers the screen until the first page finishes.
			LogHelper.e(LOGTAG, "finished: " + withoutQuery(url));
			pgb.setVisibility(View.INVISIBLE);
			pgbLarge.setVisibility(View.GONE);
			
			if (url.indexOf("xhr") > 0 && isFromAppHost(url)) {
				dealWithCallback(url);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// On error only the small bar is hidden; the large one waits for a finished page.
			pgb.setVisibility(View.INVISIBLE);
			
			Toast.makeText(
					AuthorizeBaseActivity.this, 
					getString(R.string.format_load_page_failed, description), 
					Toast.LENGTH_SHORT).show();
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorize);
		
		Global.initialize(this);
		
		provider = getIntent().getStringExtra("provider"); 
		btnBack = (Button) findViewById(R.id.btnBack);
		
		ViewHelper.setBackButton(btnBack, this);
		
		pgbLarge = (com.seltanex.dougua.controls.ProgressBar) findViewById(R.id.pgbLarge);
		pgb = (ProgressBar) findViewById(R.id.pgb);
		
		webView = (WebView) findViewById(R.id.webView);
		// Cache and history are cleared before the first load so each flow starts from a fresh
		// page.
		webView.clearCache(true);
		webView.clearHistory();
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(getUrl(provider));
	}
	
	protected abstract String getUrl(String provider);
	
	protected abstract void onLoginCallback();
	
	protected abstract void onRegCallback(String authId);
	
	// callbacks are only accepted from the host that the flow was started on
	private boolean isFromAppHost(String url) {
		String expected = Uri.parse(getUrl(provider)).getHost();
		String host = Uri.parse(url).getHost();
		// A start URL without a host gives null here, and then no page counts as a callback.
		return expected != null && expected.equalsIgnoreCase(host);
	}
	
	// the query string may carry the auth token, so it is kept out of the log
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int pos = url.indexOf('?');
		return pos < 0 ? url : url.substring(0, pos);
	}
	
	private void dealWithCallback(String url) {
		
		Map<String, String> params = getParams(url);
		String action = params.get("action");
		String error = null;
		
		// Login needs a non-empty "i" parameter, which becomes the shared auth token; registration
		// needs a non-empty auth_id. If either is missing, an error is set instead of calling the
		// subclass.
		if ("login".equalsIgnoreCase(action)) {
			
			Global.authToken = params.get("i");
			
			if (Util.isNullOrEmpty(Global.authToken)) {
				error = getString(R.string.prompt_invalid_authorize_code);
			} else {
				onLoginCallback();
			}
		} else if ("reg".equalsIgnoreCase(action)) {
			
			String authId = params.get("auth_id");

			if (Util.isNullOrEmpty(authId)) {
				error = getString(R.string.prompt_invalid_authorize_id);
			}
			else {
				onRegCallback(authId);
			}
		} else {
			 error = params.get("error");
			 
			 if (Util.isNullOrEmpty(error)) {
				 error = getString(R.string.prompt_unkown_error);
			 } else if (error.indexOf("denied") > 0) { // user denied
				 error = getString(R.string.prompt_user_denied);
				 finish();
			 }
		}

		if (!Util.isNullOrEmpty(error)) {
			Toast.makeText(
					this, 
					getString(R.string.format_authorize_failed, error), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private Map<String, String> getParams(String url) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		// pos is 0 when there is no "?" and equals the length when "?" is last; both cases give an
		// empty map.
		int pos = url.indexOf("?") + 1;
				
		if (pos > 0 && pos < url.length()) {
			String[] pairs = url.substring(pos).split("&");
			String[] pair;
			
			for (int i = 0; i < pairs.length; i++) {
				pair = pairs[i].split("=");
				
				// Pairs with an empty side or more than one "=" are skipped. For "?a=1&b=&c=x%20y"
				// the map holds a="1" and c="x y", while "b=" splits into a single part and is
				// dropped. If UTF-8 is reported unsupported, the raw value is kept.
				if (pair.length == 2 && !Util.isNullOrEmpty(pair[0]) 
						&& !Util.isNullOrEmpty(pair[1])) {

					String value = pair[1];
	
					try {
						value = URLDecoder.decode(pair[1], "UTF-8");
					} catch (UnsupportedEncodingException ue) {}
					
					params.put(pair[0], value);
				}
			}
		}
		
		return params;
	}
	
}
