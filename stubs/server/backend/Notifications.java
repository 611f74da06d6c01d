package backend;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: the notifications that the
 * other areas raise for a user.
 */
class Notifications {

	static void register(Backend b) {
		State s = b.state;

		// notif counts the caller's unread notifications; msg the unread messages, of which this
		// server keeps none yet.
		b.api("GET", "notifications/unread_count", c -> {
			int unread = 0;
			for (State.Notification n : s.notifications)
				if (n.user == c.user && !n.read)
					unread++;
			return new JSONObject().put("notif", unread).put("msg", 0);
		});
	}
}
