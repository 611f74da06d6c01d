// Stand-in for the androidpn push client, written from the app's calls; not the real client.
package org.androidpn.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background push service; it stays running once started but receives nothing. The filter
 * names the URI of the screen in front, whose pushes would not be shown.
 */
public class NotificationService extends Service {
	private static String notificationFilter;

	public static void setNotificationFilter(String uri) {
		notificationFilter = uri;
	}

	public static String getNotificationFilter() {
		return notificationFilter;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
