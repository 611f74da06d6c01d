package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: activities, joinings (keyed by
 * the activity id, except joinings/{id}/position) and the places a user has used.
 */
class Activities {
	/** Activities per page of the home list. */
	static final int PAGE = 20;
	/** The client's activity fields that the server keeps. */
	static final String[] FIELDS = {"name", "category", "start_time", "last_time", "max_joinings", "fee",
			"destination_address", "destination_lat", "destination_lng", "zoom_level", "description",
			"audio_duration", "invite_only", "visible_opts", "publish_to_renren"};

	static void register(Backend b) {
		State s = b.state;

		// Newest first: mine, joined and invited ones, and the open public ones of others. ts is the
		// cursor for the next page: the smallest id on this page, or 1 when no page follows.
		b.api("GET", "activities", c -> {
			int cursor = c.intParam("c");
			List<State.Activity> list = new ArrayList<>();
			for (int i = s.activities.size() - 1; i >= 0; i--) {
				State.Activity a = s.activities.get(i);
				if ((cursor <= 0 || a.id < cursor)
						&& (!s.type(a, c.user).equals("public") || open(a)))
					list.add(a);
			}
			JSONArray page = new JSONArray();
			for (State.Activity a : list.subList(0, Math.min(PAGE, list.size())))
				page.put(s.activityJson(a, c.user));
			c.ts = list.size() > PAGE ? list.get(PAGE - 1).id : 1;
			return page;
		});

		b.open("GET", "activities/latest", c -> {
			JSONArray list = new JSONArray();
			for (int i = s.activities.size() - 1; i >= 0 && list.length() < PAGE; i--)
				if (open(s.activities.get(i)))
					list.put(s.activityJson(s.activities.get(i), null));
			return list;
		});

		b.api("POST", "activities", c -> {
			JSONObject in = new JSONObject(c.param("json"));
			JSONObject fields = State.pick(in, FIELDS);
			String name = fields.optString("name").trim();
			if (name.isEmpty() || name.length() > 32)
				throw new Backend.Fail("the name must have 1 to 32 characters");
			if (fields.optLong("start_time") <= 0 || fields.optInt("last_time") <= 0)
				throw new Backend.Fail("start_time and last_time are required");
			if (fields.optBoolean("invite_only") || fields.optInt("max_joinings") <= 0)
				fields.put("max_joinings", 1000);
			fields.put("name", name).put("fee", Math.max(0, fields.optInt("fee")))
					.put("destination_lat", coordinate(fields.optDouble("destination_lat", -255), 90))
					.put("destination_lng", coordinate(fields.optDouble("destination_lng", -255), 180));
			if (c.files.containsKey("audio"))
				fields.put("audio", b.keep(c.files.get("audio")));
			else
				fields.remove("audio_duration");
			State.Activity a = new State.Activity();
			a.id = s.nextId();
			a.owner = c.user;
			a.fields = fields;
			a.createdAt = State.now();
			s.activities.add(a);
			s.addJoining(a, c.user, "accepted");
			return new JSONObject().put("id", a.id);
		});

		b.api("GET", "activities/{id}", c -> {
			State.Activity a = s.activity(c.id(1));
			if (a.inviteOnly() && a.owner != c.user && s.joining(a, c.user) == null)
				throw new Backend.Fail("this activity is private");
			return s.activityJson(a, c.user);
		});

		b.api("PUT", "activities/{id}", c -> {
			State.Activity a = editable(s, c);
			if (c.param("description").length() > 0x10000)
				throw new Backend.Fail("the description is too long");
			a.fields.put("description", c.param("description"));
			if (c.files.containsKey("audio"))
				a.fields.put("audio", b.keep(c.files.get("audio"))).put("audio_duration", c.intParam("audio_duration"));
			s.notifyParticipants(a, false, "edit", c.user.username + " changed the description of " + a.name());
			return null;
		});

		b.api("PUT", "activities/{id}/update_location", c -> {
			State.Activity a = editable(s, c);
			a.fields.put("destination_address", c.param("destination_address"))
					.put("destination_lat", coordinate(number(c.param("destination_lat")), 90))
					.put("destination_lng", coordinate(number(c.param("destination_lng")), 180));
			s.notifyParticipants(a, false, "edit", c.user.username + " moved " + a.name() + " to " + c.param("destination_address"));
			return null;
		});

		b.api("PUT", "activities/{id}/update_time", c -> {
			State.Activity a = editable(s, c);
			if (c.intParam("start_time") > 0)
				a.fields.put("start_time", c.intParam("start_time"));
			if (c.intParam("last_time") > 0)
				a.fields.put("last_time", c.intParam("last_time"));
			s.notifyParticipants(a, false, "edit", c.user.username + " changed the time of " + a.name());
			return null;
		});

		b.api("PUT", "activities/{id}/update_fee", c -> {
			State.Activity a = editable(s, c);
			a.fields.put("fee", Math.max(0, c.intParam("fee")));
			s.notifyParticipants(a, false, "edit", c.user.username + " changed the fee of " + a.name());
			return null;
		});

		b.api("GET", "activities/{id}/share", c -> {
			State.Activity a = s.activity(c.id(1));
			if (a.inviteOnly())
				throw new Backend.Fail("a private activity cannot be shared");
			if (!s.accounts.containsValue(c.user))
				throw new Backend.Fail("no account to share to");
			a.sharedBy.add(c.user);
			return "shared";
		});

		b.api("DELETE", "activities/{id}", c -> {
			State.Activity a = editable(s, c);
			a.status = "canceled";
			a.reason = c.param("reason");
			s.notifyParticipants(a, true, "alert", c.user.username + " canceled " + a.name()
					+ (a.reason.isEmpty() ? "" : ": " + a.reason));
			return "The activity is canceled";
		});

		b.api("GET", "joinings", c -> {
			JSONArray list = new JSONArray();
			for (State.Joining j : s.joinings(s.activity(c.intParam("aid")), "accepted"))
				list.put(s.joiningJson(j));
			return list;
		});

		for (String status : new String[] {"accepted", "waiting", "refused"})
			b.api("GET", "joinings/{aid}/" + status, c -> {
				JSONArray list = new JSONArray();
				for (State.Joining j : s.joinings(s.activity(c.id(1)), status))
					list.put(s.joiningJson(j));
				return list;
			});

		b.api("POST", "joinings", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			State.Joining j = s.joining(a, c.user);
			if (a.closed())
				throw new Backend.Fail("this activity is closed");
			if (j != null && j.status.equals("accepted"))
				throw new Backend.Fail("you have joined already");
			if (a.inviteOnly() && (j == null || !j.status.equals("waiting")))
				throw new Backend.Fail("this activity is by invitation only");
			if (s.joinings(a, "accepted").size() >= a.fields.optInt("max_joinings", 1000))
				throw new Backend.Fail("this activity is full");
			if (j == null)
				j = s.addJoining(a, c.user, "accepted");
			j.status = "accepted";
			j.reason = "";
			j.exitAt = 0;
			s.notify(a.owner, "alert", c.user.username + " joined " + a.name(), a.uri());
			return "joined";
		});

		b.api("POST", "joinings/refuse", c -> {
			State.Activity a = s.activity(c.intParam("aid"));
			State.Joining j = s.joining(a, c.user);
			if (j == null || !j.status.equals("waiting"))
				throw new Backend.Fail("no invitation to decline");
			j.status = "refused";
			j.reason = c.param("reason");
			s.notify(a.owner, "alert", c.user.username + " declined " + a.name()
					+ (j.reason.isEmpty() ? "" : ": " + j.reason), a.uri());
			return "declined";
		});

		b.api("PUT", "joinings/{aid}", c -> {
			State.Activity a = s.activity(c.id(1));
			State.Joining j = participant(s, a, c.user);
			if (j.checkinAt > 0)
				throw new Backend.Fail("you have checked in already");
			if (Math.abs(State.now() - a.start()) > 30 * 60)
				throw new Backend.Fail("check-in is open from 30 minutes before the start to 30 minutes after it");
			j.checkinAt = State.now();
			return "Checked in";
		});

		b.api("DELETE", "joinings/{aid}", c -> {
			State.Activity a = s.activity(c.id(1));
			State.Joining j = participant(s, a, c.user);
			if (a.owner == c.user)
				throw new Backend.Fail("the organizer cannot leave: cancel the activity instead");
			if (j.checkinAt > 0)
				throw new Backend.Fail("you have checked in");
			j.status = "exited";
			j.exitAt = State.now();
			j.reason = c.param("reason");
			s.notify(a.owner, "alert", c.user.username + " left " + a.name()
					+ (j.reason.isEmpty() ? "" : ": " + j.reason), a.uri());
			return "left";
		});

		b.api("GET", "joinings/{id}/position", c -> {
			State.Joining target = null;
			for (State.Joining j : s.joinings)
				if (j.id == c.id(1))
					target = j;
			if (target == null || target.user == null || !target.status.equals("accepted"))
				throw new Backend.Fail("no such participant");
			participant(s, target.activity, c.user);
			if (target.user == c.user)
				throw new Backend.Fail("that is you");
			s.notify(target.user, "position", c.user.username + " asks where you are (" + target.activity.name() + ")",
					target.activity.uri() + "/position?uid=" + c.user.id);
			return "Request sent";
		});

		// The destinations of the user's own activities, newest first, each address once.
		b.api("GET", "pois", c -> {
			JSONArray list = new JSONArray();
			List<String> seen = new ArrayList<>();
			for (int i = s.activities.size() - 1; i >= 0; i--) {
				State.Activity a = s.activities.get(i);
				String address = a.fields.optString("destination_address");
				if (a.owner == c.user && !address.isEmpty() && !seen.contains(address)) {
					seen.add(address);
					list.put(new JSONObject().put("id", a.id).put("name", address).put("address", address)
							.put("lat", a.fields.optDouble("destination_lat")).put("lng", a.fields.optDouble("destination_lng")));
				}
			}
			return list;
		});
	}

	/** Open to anyone: not invitation-only, normal and not ended. */
	static boolean open(State.Activity a) {
		return !a.inviteOnly() && !a.closed();
	}

	/** The activity of path segment 1, when the caller organizes it and it is normal and not ended. */
	static State.Activity editable(State s, Backend.Call c) throws Backend.Fail {
		State.Activity a = s.activity(c.id(1));
		if (a.owner != c.user)
			throw new Backend.Fail("only the organizer can change this activity");
		if (a.closed())
			throw new Backend.Fail("this activity is closed");
		return a;
	}

	/** The caller's accepted joining of a. */
	static State.Joining participant(State s, State.Activity a, State.User u) throws Backend.Fail {
		State.Joining j = s.joining(a, u);
		if (j == null || !j.status.equals("accepted"))
			throw new Backend.Fail("you are not in this activity");
		return j;
	}

	static double number(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return -255;
		}
	}

	/** The value when it is a valid coordinate up to limit, else -255. */
	static double coordinate(double value, double limit) {
		return Math.abs(value) <= limit ? value : -255;
	}
}
