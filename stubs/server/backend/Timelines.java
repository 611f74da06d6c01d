package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: the discussion (timeline) of an
 * activity, text and voice, with @ mentions that notify the people named.
 */
class Timelines {

	static class Item {
		int id;
		State.Activity activity;
		State.User user;
		String type;
		/** The text, or the voice's URL. */
		String content;
		int extra;
		/** The names mentioned, as the HTML the client shows before the text. */
		String at = "";
		/** Strictly increasing across items: the cursor of the list. */
		int ts;
		long createdAt;
	}

	final List<Item> items = new ArrayList<>();

	static void register(Backend b) {
		State s = b.state;
		Timelines area = new Timelines();

		// Oldest first, the items after the cursor ts, without the caller's own unless m is true;
		// the envelope's ts is the newest item's ts, or the cursor when none is newer.
		b.api("GET", "timelines", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			int since = c.intParam("ts");
			boolean mine = c.param("m").equals("true");
			JSONArray list = new JSONArray();
			c.ts = since;
			for (Item t : area.items)
				if (t.activity == a && t.ts > since) {
					c.ts = t.ts;
					if (mine || t.user != c.user)
						list.put(json(t));
				}
			return list;
		});

		b.api("POST", "timelines", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			if (!s.joined(a, c.user))
				throw new Backend.Fail("only participants can talk here");
			Item t = new Item();
			if (c.files.containsKey("audio")) {
				t.type = "voice";
				t.content = b.keep(c.files.get("audio"));
				t.extra = c.intParam("audio_duration");
			} else {
				t.type = "text";
				t.content = c.param("text");
				if (t.content.trim().isEmpty() || t.content.length() > 255)
					throw new Backend.Fail("the text must have 1 to 255 characters");
			}
			List<State.User> mentioned = new ArrayList<>();
			for (State.Joining j : s.joinings(a, "accepted"))
				if (j.user != c.user && !mentioned.contains(j.user)
						&& ("," + c.param("at").replace(" ", "") + ",").contains("," + j.user.id + ","))
					mentioned.add(j.user);
			StringBuilder at = new StringBuilder();
			for (State.User u : mentioned)
				at.append(at.length() > 0 ? " " : "").append("<font color='#22ad3a'>@").append(Backend.escape(u.username)).append("</font>");
			t.at = at.toString();
			t.id = s.nextId();
			t.activity = a;
			t.user = c.user;
			t.ts = s.tick();
			t.createdAt = State.now();
			area.items.add(t);
			for (State.User u : mentioned)
				s.notify(u, "timeline", c.user.username + " mentioned you in " + a.name()
						+ (t.type.equals("text") ? ": " + t.content : ""), a.uri() + "/timeline");
			return new JSONObject().put("sno", c.intParam("sno")).put("id", t.id).put("ts", t.ts);
		});

		// The people who can be mentioned: the activity's participants but the caller.
		b.api("GET", "timelines/at_list", c -> {
			JSONArray list = new JSONArray();
			for (State.Joining j : s.joinings(s.activity(c.intParam("id")), "accepted"))
				if (j.user != c.user)
					list.put(s.userJson(j.user));
			return list;
		});
	}

	static JSONObject json(Item t) throws org.json.JSONException {
		return new JSONObject().put("id", t.id).put("user_id", t.user.id).put("username", t.user.username)
				.put("avatar", t.user.avatar).put("type", t.type).put("content", t.content).put("extra", t.extra)
				.put("at", t.at).put("system", false).put("created_at", State.date(t.createdAt));
	}
}
