// Stand-in for the androidpn push client, written from the app's calls; not the real client.
package org.androidpn.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the push login and the notification switch in the shared preferences PREFERENCES_NAME,
 * and starts and stops NotificationService. No push server is contacted.
 */
public class ServiceManager {
	public static final String PREFERENCES_NAME = "client_preferences";
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

	private final Context context;
	private final SharedPreferences preferences;

	public ServiceManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setCredentials(String username, String password) {
		preferences.edit().putString(XMPP_USERNAME, username).putString(XMPP_PASSWORD, password).commit();
	}

	public void updateNotificationSetting(boolean enabled) {
		preferences.edit().putBoolean(SETTINGS_NOTIFICATION_ENABLED, enabled).commit();
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}
}
