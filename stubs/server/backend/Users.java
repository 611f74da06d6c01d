package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: profiles as a viewer sees them
 * (what the two have in common, the user's photos), recommendations, search, profile photos,
 * settings, email and telephone, and unbinding a sign-in account.
 */
class Users {
	/** Each user's photos, oldest first, as {l: large URL, t: thumbnail URL}. */
	final Map<State.User, JSONArray> photos = new HashMap<>();

	static void register(Backend b) {
		State s = b.state;
		Users area = new Users();

		b.api("GET", "users/{id}", c -> area.profile(s, s.user(c.id(1)), c.user));

		// This server has no sign-in service to pull the profile from: it answers the one it holds.
		b.api("GET", "users/sync", c -> area.profile(s, c.user, c.user));

		// key matches a part of a username, whatever the case, or a whole telephone or email.
		b.api("GET", "users/search", c -> {
			String key = c.param("key").trim().toLowerCase();
			JSONArray list = new JSONArray();
			for (State.User u : s.users)
				if (u != c.user && !key.isEmpty() && (u.username.toLowerCase().contains(key) || key.equals(u.telephone) || key.equals(u.email)))
					list.put(s.userJson(u).put("f_circle", c.user.circle.contains(u)));
			return list;
		});

		// People not yet in the caller's circle who took part in an activity with the caller, or
		// who are among the caller's phone contacts.
		b.api("GET", "recommends", c -> {
			JSONArray list = new JSONArray();
			for (State.User u : s.users) {
				List<State.Activity> common = common(s, c.user, u);
				boolean contact = c.user.contacts.contains(u);
				if (u == c.user || c.user.circle.contains(u) || common.isEmpty() && !contact)
					continue;
				JSONObject o = s.userJson(u).put("f_circle", false).put("contact", contact).put("activity", !common.isEmpty())
						.put("renren", false).put("weibo", false);
				if (!common.isEmpty())
					o.put("last_common_act", common.get(0).name());
				list.put(o);
			}
			return list;
		});

		b.api("POST", "user_photos", c -> {
			Backend.Upload photo = c.files.get("photo");
			if (photo == null || photo.data().length == 0)
				throw new Backend.Fail("no photo was sent");
			JSONObject o = new JSONObject().put("l", b.keep(photo))
					.put("t", b.keep(new Backend.Upload("t_" + photo.filename(), Lives.thumbnail(photo.data()))));
			area.photos.computeIfAbsent(c.user, u -> new JSONArray()).put(o);
			return o;
		});

		b.api("POST", "users/setting", c -> {
			c.user.notify = Boolean.parseBoolean(c.param("notify"));
			c.user.autoInCircle = Boolean.parseBoolean(c.param("auto_in_circle"));
			c.user.enterToSend = Boolean.parseBoolean(c.param("enter_to_send"));
			return null;
		});

		b.api("POST", "users/set_email", c -> {
			String email = c.param("email").trim();
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Backend.Fail("invalid email address");
			c.user.email = email;
			return null;
		});

		// An empty telephone clears it.
		b.api("POST", "users/set_telephone", c -> {
			String telephone = c.param("telephone").trim();
			if (!telephone.isEmpty() && !telephone.matches("1\\d{10}"))
				throw new Backend.Fail("invalid telephone number");
			c.user.telephone = telephone;
			return null;
		});

		// The path id is always 0: provider names the sign-in account to drop. The last one stays.
		b.api("DELETE", "authentications/{id}", c -> {
			String provider = c.param("provider");
			String bound = null;
			int count = 0;
			for (Map.Entry<String, State.User> e : s.accounts.entrySet())
				if (e.getValue() == c.user) {
					count++;
					if (e.getKey().startsWith(provider + "|"))
						bound = e.getKey();
				}
			if (bound == null)
				throw new Backend.Fail("no " + provider + " account is bound");
			if (count == 1)
				throw new Backend.Fail("this is your only account");
			s.accounts.remove(bound);
			return new JSONObject().put("provider", provider);
		});
	}

	/**
	 * u as viewer sees them: the viewer's relation to them, their photos, the activities both took
	 * part in (latest start first), and u's circle with who of it is in the viewer's circle too.
	 */
	JSONObject profile(State s, State.User u, State.User viewer) throws Exception {
		JSONArray activities = new JSONArray();
		List<State.Activity> common = u == viewer ? List.of() : common(s, viewer, u);
		for (State.Activity a : common)
			activities.put(new JSONObject().put("id", a.id).put("name", a.name())
					.put("destination_address", a.fields.optString("destination_address")).put("start_time", a.start()));
		JSONArray friends = new JSONArray();
		int known = 0;
		for (State.User f : u.circle) {
			boolean both = viewer.circle.contains(f);
			known += both ? 1 : 0;
			friends.put(new JSONObject().put("id", f.id).put("username", f.username).put("avatar", f.avatar).put("is_common", both));
		}
		return s.userJson(u).put("f_circle", viewer.circle.contains(u)).put("contact", viewer.contacts.contains(u))
				.put("f_activity", !common.isEmpty()).put("activities_count", common.size())
				.put("activities", activities).put("friends_count", u.circle.size())
				.put("friends", friends).put("common_friends_count", known)
				.put("user_photos", photos.getOrDefault(u, new JSONArray()));
	}

	/** The activities that both a and b took part in (organized or joined), latest start first. */
	static List<State.Activity> common(State s, State.User a, State.User b) {
		List<State.Activity> list = new ArrayList<>();
		for (State.Activity act : s.activities)
			if (in(s, act, a) && in(s, act, b))
				list.add(act);
		list.sort((x, y) -> Long.compare(y.start(), x.start()));
		return list;
	}

	private static boolean in(State s, State.Activity a, State.User u) {
		return a.owner == u || s.joined(a, u);
	}
}
