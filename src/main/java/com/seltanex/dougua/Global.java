/*
 * Keeps process-wide state in static fields that initialize fills from the default preferences and
 * the display metrics; it must run before getString, setCurrentUser or anything that reads the
 * labels in Arrays. setCurrentUser and logout change the in-memory user fields and the stored
 * preference keys together, so the next initialize in a new process sees the same user. server
 * rewrites request URLs so the whole app can be pointed at another host by one system property.
 */
package com.seltanex.dougua;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.seltanex.dougua.db.DataAccess;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Setting;
import com.seltanex.dougua.models.User;

import org.androidpn.client.ServiceManager;

/**
 * Process-wide state: preferences, screen metrics, the signed-in user, the last location and the
 * activity being created.
 */
public class Global {
	/**
	 * The application context stored by initialize; comparing against it is how later calls tell
	 * that setup already ran for this application.
	 */
	private static Context context;

	public static SharedPreferences sharedPreferences;
	public static String packageName;
	public static int widthPixels;
	public static int heightPixels;
	public static float density;
	public static float scaledDensity;

	/** The signed-in user: no token and id 0 when nobody is signed in. */
	public static String authToken;
	public static int userId;
	public static String username;
	public static String avatar;
	public static boolean prefEnterToSend = true;

	/** Last known place, -255 while unknown; written by the location thread. */
	public static volatile double locationLat = -255;
	public static volatile double locationLng = -255;
	public static volatile String city;

	/** The draft shared by the steps of the create-an-activity wizard. */
	public static com.seltanex.dougua.models.Activity activity;

	/**
	 * Sets up the state once per application: later calls only refresh the screen metrics and
	 * keep what was set in memory.
	 */
	public static synchronized void initialize(Context ctx) {
		// Metrics are read on every call, before the early return, so they always reflect the
		// display of the context that called last.
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		density = dm.density;
		scaledDensity = dm.scaledDensity;

		Context app = ctx.getApplicationContext();
		// Same application as before: the stored user fields are not read again, so preferences
		// written elsewhere after the first call are not seen until a new application context
		// arrives.
		if (app == context)
			return;
		context = app;
		packageName = app.getPackageName();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Missing keys give the signed-out defaults, a null token and id 0.
		authToken = sharedPreferences.getString("auth_token", null);
		userId = sharedPreferences.getInt("user_id", 0);
		username = sharedPreferences.getString("username", null);
		avatar = sharedPreferences.getString("avatar", null);
		prefEnterToSend = sharedPreferences.getBoolean("enter_to_send", true);
		// Arrays.transLastTime depends on these labels being loaded here.
		Arrays.LAST_TIMES = app.getResources().getStringArray(R.array.last_times);
		Arrays.WEEK = app.getResources().getStringArray(R.array.weeks);
	}

	public static String getString(int resId) {
		// context stays null until initialize has run, so calling this before then throws.
		return context.getString(resId);
	}

	public static String getString(int resId, Object... args) {
		return context.getString(resId, args);
	}

	/**
	 * Serves the code's URLs from the server named by the system property dougua.server (such as
	 * http://127.0.0.1:8080) when it is set: the scheme, host and port are replaced, the path kept.
	 */
	public static String server(String url) {
		String server = System.getProperty("dougua.server");
		if (Util.isNullOrEmpty(server))
			return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return path < 0 ? server : server + url.substring(path);
	}

	/**
	 * Makes user the signed-in user and stores it with its settings. The token is kept unless the
	 * user JSON brings one.
	 */
	public static void setCurrentUser(User user) {
		userId = user.getId();
		username = user.getUsername();
		avatar = user.getAvatar();
		// getI carries the token; when it is empty the current authToken is kept, so a profile
		// reply without one leaves the session token in place.
		if (!Util.isNullOrEmpty(user.getI()))
			authToken = user.getI();

		SharedPreferences.Editor editor = sharedPreferences.edit()
				.putString("auth_token", authToken)
				.putInt("user_id", userId)
				.putString("username", username)
				.putString("avatar", avatar)
				.putString("providers", user.getProviders())
				.putString("email", user.getEmail())
				.putString("telephone", user.getTelephone());
		Setting setting = user.getSetting();
		if (setting != null) {
			setSettings(editor, setting);
			prefEnterToSend = setting.enterToSend;
		}
		// commit writes synchronously, so the stored user matches memory once this returns.
		editor.commit();
	}

	/**
	 * Writes the settings into editor; the caller commits.
	 */
	public static void setSettings(SharedPreferences.Editor editor, Setting setting) {
		editor.putBoolean("notify", setting.notify)
				.putBoolean("auto_in_circle", setting.autoInCircle)
				.putBoolean("enter_to_send", setting.enterToSend);
	}

	/**
	 * Starts the push client for the signed-in user with the push password pnPwd, when the notify
	 * setting is on. The meaning of the third argument cannot be read from the callers; it is
	 * unused.
	 */
	public static void startNotificationService(Context ctx, String pnPwd, boolean flag) {
		// The notify preference counts as on when it was never stored.
		boolean notify = sharedPreferences.getBoolean("notify", true);
		ServiceManager sm = new ServiceManager(ctx);
		// The push login is the user id as text, such as "42".
		sm.setCredentials(String.valueOf(userId), pnPwd);
		// The setting is handed to the client first; with notify off startService is skipped and
		// no stop call is made here.
		sm.updateNotificationSetting(notify);
		if (notify)
			sm.startService();
	}

	public static void updateLocation(Location location) {
		locationLat = location.getLatitude();
		locationLng = location.getLongitude();
	}

	/**
	 * A null city keeps the last one.
	 */
	public static void updateLocation(Location location, String city) {
		updateLocation(location);
		if (city != null)
			Global.city = city;
	}

	/**
	 * Forgets the signed-in user, clears the caches and stops the push client.
	 */
	public static void logout(Context ctx) {
		// Makes sure sharedPreferences is set even when logout is the first call to touch Global.
		initialize(ctx);
		authToken = null;
		userId = 0;
		username = null;
		avatar = null;
		// Only account keys and the sync markers are removed; notify, auto_in_circle and
		// enter_to_send stay, as does prefEnterToSend in memory.
		sharedPreferences.edit()
				.remove("auth_token")
				.remove("user_id")
				.remove("username")
				.remove("avatar")
				.remove("providers")
				.remove("email")
				.remove("telephone")
				.remove("ts_notification")
				.remove("last_sync")
				.commit();
		new DataAccess(ctx).clearAllDbs();
		new ServiceManager(ctx).stopService();
	}
}
