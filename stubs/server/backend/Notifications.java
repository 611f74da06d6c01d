package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: the notifications that the
 * other areas raise for a user.
 */
class Notifications {

	static void register(Backend b) {
		State s = b.state;

		// The caller's notifications newer than ts, newest first; the envelope's ts is the newest
		// one's, or the asked ts when none is newer.
		b.api("GET", "notifications", c -> {
			JSONArray list = new JSONArray();
			int since = c.intParam("ts");
			c.ts = since;
			for (int i = s.notifications.size() - 1; i >= 0; i--) {
				State.Notification n = s.notifications.get(i);
				if (n.user == c.user && n.ts > since) {
					list.put(s.notificationJson(n));
					c.ts = Math.max(c.ts, n.ts);
				}
			}
			return list;
		});

		b.api("PUT", "notifications/{id}", c -> {
			own(s, c).read = true;
			return null;
		});

		b.api("GET", "notifications/clear", c -> {
			s.notifications.removeIf(n -> n.user == c.user);
			return null;
		});

		// notif counts the caller's unread notifications; msg the unread messages sent to the caller.
		b.api("GET", "notifications/unread_count", c -> {
			int unread = 0;
			for (State.Notification n : s.notifications)
				if (n.user == c.user && !n.read)
					unread++;
			return new JSONObject().put("notif", unread).put("msg", Conversations.unread(s, c.user));
		});
	}

	/** The caller's notification of path segment 1. */
	private static State.Notification own(State s, Backend.Call c) throws Backend.Fail {
		for (State.Notification n : s.notifications)
			if (n.id == c.id(1) && n.user == c.user)
				return n;
		throw new Backend.Fail("notification not found");
	}
}
