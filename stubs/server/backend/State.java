package backend;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: its in-memory state (users,
 * sign-in accounts, activities, joinings, notifications) and how each is shown to a viewer. Lists
 * are kept oldest first; the Backend serves one request at a time while holding this object.
 */
public class State {

	public static class User {
		public int id;
		public String username;
		public String token;
		public String pnPwd;
		public String avatar = "";
		public String telephone = "";
		public String email = "";
		/** 0 female, 1 male, -1 unknown, as the client's User reads it. */
		public int gender = -1;
		/** Last known position, -255 while unknown; locatedAt in Unix seconds, 0 for never. */
		public double lat = -255;
		public double lng = -255;
		public long locatedAt;
		/** The place sent with the last position that came with an address: country, province, city, county. */
		public JSONObject location = new JSONObject();
		/** What the sign-in service tells of the user: school {name, department, year}, hometown (as location), birthday yyyy-MM-dd. */
		public JSONObject school = new JSONObject();
		public JSONObject hometown = new JSONObject();
		public String birthday = "";
		/** The users this one put in their circle; the registered users among their phone contacts. */
		public final List<User> circle = new ArrayList<>();
		public final List<User> contacts = new ArrayList<>();
		public boolean notify = true;
		public boolean autoInCircle = true;
		public boolean enterToSend = true;
	}

	public static class Activity {
		public int id;
		public User owner;
		/** The client's fields (name, start_time, last_time, fee, destination_*, ...). */
		public JSONObject fields;
		public String status = "normal";
		/** The cancel reason. */
		public String reason = "";
		public long createdAt;
		public final List<User> sharedBy = new ArrayList<>();

		public String name() {
			return fields.optString("name");
		}

		public long start() {
			return fields.optLong("start_time");
		}

		/** start_time plus last_time, which is in minutes. */
		public long end() {
			return start() + fields.optInt("last_time") * 60L;
		}

		public boolean inviteOnly() {
			return fields.optBoolean("invite_only");
		}

		/** Canceled, or ended. */
		public boolean closed() {
			return !status.equals("normal") || end() <= now();
		}

		public String uri() {
			return "dougua://activities/" + id;
		}
	}

	/** One (activity, person): accepted, waiting (invited), refused or exited. */
	public static class Joining {
		public int id;
		public Activity activity;
		/** Null for a phone-only invitee. */
		public User user;
		public String username = "";
		public String telephone = "";
		public String status;
		public String reason = "";
		public long createdAt;
		public long exitAt;
		public long checkinAt;
	}

	public static class Notification {
		public int id;
		/** Strictly increasing across notifications, in Unix seconds or just past them. */
		public int ts;
		public User user;
		public String type;
		public String content;
		public String uri;
		public boolean read;
		public long createdAt;
	}

	public final List<User> users = new ArrayList<>();
	/** Sign-in service accounts, "provider|account name" to its user. */
	public final Map<String, User> accounts = new HashMap<>();
	/** Sign-ins of new account names waiting for registration, auth_id to "provider|account name". */
	public final Map<String, String> pendingAuths = new HashMap<>();
	public final List<Activity> activities = new ArrayList<>();
	public final List<Joining> joinings = new ArrayList<>();
	public final List<Notification> notifications = new ArrayList<>();
	/** Conversations and their messages, kept by Conversations; unread_count counts the messages. */
	final List<Conversations.Chat> conversations = new ArrayList<>();

	private static final SecureRandom random = new SecureRandom();
	private int lastId;
	private int lastTs;

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String date(long seconds) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
				.format(Instant.ofEpochSecond(seconds));
	}

	public static String randomKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/** Ids are shared by all kinds of record and grow. */
	public int nextId() {
		return ++lastId;
	}

	/** Now in seconds, or one past the last value when that is not later. */
	public int tick() {
		lastTs = Math.max(lastTs + 1, (int) now());
		return lastTs;
	}

	/** A new user signing in with that account name at provider. */
	public User addUser(String provider, String name) {
		User u = new User();
		u.id = nextId();
		u.username = name;
		u.token = randomKey();
		u.pnPwd = randomKey();
		users.add(u);
		accounts.put(provider + "|" + name, u);
		return u;
	}

	public User userByToken(String token) {
		for (User u : users)
			if (u.token.equals(token))
				return u;
		return null;
	}

	public User user(int id) throws Backend.Fail {
		for (User u : users)
			if (u.id == id)
				return u;
		throw new Backend.Fail("user not found");
	}

	public Activity activity(int id) throws Backend.Fail {
		for (Activity a : activities)
			if (a.id == id)
				return a;
		throw new Backend.Fail("activity not found");
	}

	/** u's joining of a, or null. */
	public Joining joining(Activity a, User u) {
		for (Joining j : joinings)
			if (j.activity == a && u != null && j.user == u)
				return j;
		return null;
	}

	/** Whether u has an accepted joining of a. */
	public boolean joined(Activity a, User u) {
		Joining j = joining(a, u);
		return j != null && j.status.equals("accepted");
	}

	public List<Joining> joinings(Activity a, String status) {
		List<Joining> list = new ArrayList<>();
		for (Joining j : joinings)
			if (j.activity == a && j.status.equals(status))
				list.add(j);
		return list;
	}

	public Joining addJoining(Activity a, User u, String status) {
		return addJoining(a, u, u.username, "", status);
	}

	/** u is null for a phone-only invitee, known by its name and telephone. */
	public Joining addJoining(Activity a, User u, String username, String telephone, String status) {
		Joining j = new Joining();
		j.id = nextId();
		j.activity = a;
		j.user = u;
		j.username = username;
		j.telephone = telephone;
		j.status = status;
		j.createdAt = now();
		joinings.add(j);
		return j;
	}

	/** mine, joined (accepted), invited (waiting) or public, as seen by viewer. */
	public String type(Activity a, User viewer) {
		Joining j = joining(a, viewer);
		return a.owner == viewer ? "mine"
				: j != null && j.status.equals("accepted") ? "joined"
				: j != null && j.status.equals("waiting") ? "invited" : "public";
	}

	public Notification notify(User to, String type, String content, String uri) {
		Notification n = new Notification();
		n.id = nextId();
		n.ts = tick();
		n.user = to;
		n.type = type;
		n.content = content;
		n.uri = uri;
		n.createdAt = now();
		notifications.add(n);
		return n;
	}

	/** Notifies everyone accepted in a but the organizer, and when invited too the waiting ones. */
	public void notifyParticipants(Activity a, boolean invited, String type, String content) {
		for (Joining j : joinings)
			if (j.activity == a && j.user != null && j.user != a.owner
					&& (j.status.equals("accepted") || invited && j.status.equals("waiting")))
				notify(j.user, type, content, a.uri());
	}

	public JSONObject userJson(User u) throws JSONException {
		JSONObject o = new JSONObject().put("id", u.id).put("username", u.username).put("avatar", u.avatar)
				.put("gender", u.gender).put("telephone", u.telephone).put("email", u.email)
				.put("last_active_lat", u.lat).put("last_active_lng", u.lng).put("location", u.location)
				.put("school", u.school).put("hometown", u.hometown).put("birthday", u.birthday);
		if (u.locatedAt > 0)
			o.put("location_taken_at", date(u.locatedAt));
		return o;
	}

	/** The signed-in user as users/auth and registration answer it. */
	public JSONObject meJson(User u) throws JSONException {
		StringBuilder providers = new StringBuilder();
		for (Map.Entry<String, User> e : accounts.entrySet())
			if (e.getValue() == u)
				providers.append(providers.length() > 0 ? "|" : "").append(e.getKey().substring(0, e.getKey().indexOf('|')));
		return userJson(u).put("i", u.token).put("token", u.token).put("pn_pwd", u.pnPwd)
				.put("providers", providers.toString()).put("setting", new JSONObject().put("notify", u.notify)
						.put("auto_in_circle", u.autoInCircle).put("enter_to_send", u.enterToSend));
	}

	/** A joining with the joiner's gender coded 1 male, 2 female, as the client's Joining reads it. */
	public JSONObject joiningJson(Joining j) throws JSONException {
		User u = j.user;
		JSONObject o = new JSONObject().put("id", j.id).put("aid", j.activity.id).put("user_id", u == null ? 0 : u.id)
				.put("username", j.username).put("telephone", u == null ? j.telephone : u.telephone)
				.put("avatar", u == null ? "" : u.avatar).put("gender", u == null || u.gender < 0 ? 0 : 2 - u.gender)
				.put("status", j.status).put("reason", j.reason)
				.put("last_active_lat", u == null ? -255 : u.lat).put("last_active_lng", u == null ? -255 : u.lng);
		if (u != null && u.locatedAt > 0)
			o.put("location_taken_at", date(u.locatedAt));
		if (j.exitAt > 0)
			o.put("exit_at", date(j.exitAt));
		return o;
	}

	/** The activity as viewer (null for nobody) sees it. */
	public JSONObject activityJson(Activity a, User viewer) throws JSONException {
		JSONObject o = new JSONObject(a.fields.toString());
		Joining mine = joining(a, viewer);
		JSONArray others = new JSONArray();
		for (Joining j : joinings(a, "accepted"))
			if (j.user != a.owner)
				others.put(joiningJson(j));
		o.put("id", a.id).put("user_id", a.owner.id).put("user", userJson(a.owner))
				.put("username", a.owner.username).put("avatar", a.owner.avatar)
				.put("last_active_lat", a.owner.lat).put("last_active_lng", a.owner.lng)
				.put("type", type(a, viewer)).put("status", a.status)
				.put("checkin_status", mine == null || !mine.status.equals("accepted") ? "disallow"
						: mine.checkinAt > 0 ? "checkined" : "allow")
				.put("joining_count", others.length() + 1).put("end_time", a.end())
				.put("joinings", others).put("created_at", date(a.createdAt));
		if (a.owner.locatedAt > 0)
			o.put("location_taken_at", date(a.owner.locatedAt));
		return o;
	}

	public JSONObject notificationJson(Notification n) throws JSONException {
		return new JSONObject().put("id", n.id).put("ts", n.ts).put("type", n.type).put("content", n.content)
				.put("uri", n.uri).put("read", n.read).put("created_at", date(n.createdAt));
	}

	/** Copies the keys of from that are named in keys. */
	public static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : keys)
			if (from.has(key))
				o.put(key, from.get(key));
		return o;
	}
}
