package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: conversations between two
 * users and their private messages. Each party sees a conversation as the other user and the last
 * message left in it; deleting a conversation or a message hides it from the caller only.
 */
class Conversations {
	/** The longest text message, as the client limits it. */
	static final int MAX_TEXT = 255;

	static class Chat {
		int id;
		State.User a;
		State.User b;
		final List<Msg> messages = new ArrayList<>();

		State.User other(State.User u) {
			return u == a ? b : a;
		}
	}

	static class Msg {
		int id;
		/** From State.tick, so it rises across messages. */
		int ts;
		State.User from;
		/** text or voice. */
		String type;
		/** The text, or the voice file's URL. */
		String content;
		/** The voice's duration in ms. */
		int extra;
		long createdAt;
		/** Read by the recipient. */
		boolean read;
		final Set<State.User> hiddenFor = new HashSet<>();
	}

	static void register(Backend b) {
		State s = b.state;

		// The caller's conversations that still show a message to the caller, newest first.
		b.api("GET", "conversations", c -> {
			List<Chat> chats = new ArrayList<>();
			for (Chat chat : s.conversations)
				if (party(chat, c.user) && last(chat, c.user) != null)
					chats.add(chat);
			chats.sort((x, y) -> last(y, c.user).ts - last(x, c.user).ts);
			JSONArray list = new JSONArray();
			for (Chat chat : chats) {
				Msg m = last(chat, c.user);
				State.User other = chat.other(c.user);
				list.put(new JSONObject().put("id", chat.id).put("user_id", other.id).put("username", other.username)
						.put("avatar", other.avatar).put("gender", other.gender).put("last_user_id", m.from.id)
						.put("type", m.type).put("content", m.type.equals("text") ? m.content : "")
						.put("created_at", State.date(m.createdAt)).put("read", m.read));
			}
			return list;
		});

		b.api("DELETE", "conversations/{id}", c -> {
			Chat chat = chat(s, c.id(1), c.user);
			for (Msg m : chat.messages)
				m.hiddenFor.add(c.user);
			return new JSONObject().put("id", chat.id);
		});

		// By cid, or by uid, which finds or starts the caller's conversation with that user. The list
		// holds the messages newer than ts, without the caller's own when m is false, oldest first;
		// those sent to the caller are read from now on. The envelope's ts is the newest message's,
		// or the asked ts when that is later.
		b.api("GET", "messages", c -> {
			Chat chat = c.intParam("cid") > 0 ? chat(s, c.intParam("cid"), c.user) : between(s, c.user, c.intParam("uid"));
			State.User other = chat.other(c.user);
			boolean mine = !c.param("m").equals("false");
			JSONArray list = new JSONArray();
			int since = c.intParam("ts");
			c.ts = since;
			for (Msg m : chat.messages) {
				if (m.ts > since && !m.hiddenFor.contains(c.user) && (mine || m.from != c.user)) {
					if (m.from != c.user)
						m.read = true;
					list.put(new JSONObject().put("id", m.id).put("user_id", m.from.id).put("username", m.from.username)
							.put("avatar", m.from.avatar).put("type", m.type).put("content", m.content).put("extra", m.extra)
							.put("created_at", State.date(m.createdAt)).put("read", m.read));
				}
				c.ts = Math.max(c.ts, m.ts);
			}
			JSONObject data = new JSONObject().put("id", chat.id).put("user_id", other.id)
					.put("username", other.username).put("list", list);
			if (last(chat, c.user) == null)
				data.put("system", "No messages with " + other.username + " yet.");
			return data;
		});

		// A text, or a voice file with its duration; sno is the client's, echoed back.
		b.api("POST", "messages", c -> {
			Chat chat = chat(s, c.intParam("cid"), c.user);
			Msg m = new Msg();
			if (c.files.containsKey("audio")) {
				m.type = "voice";
				m.content = b.keep(c.files.get("audio"));
				m.extra = Math.max(0, c.intParam("audio_duration"));
			} else {
				m.type = "text";
				m.content = c.param("text");
				if (m.content.trim().isEmpty() || m.content.length() > MAX_TEXT)
					throw new Backend.Fail("a message must have 1 to " + MAX_TEXT + " characters");
			}
			m.id = s.nextId();
			m.ts = s.tick();
			m.from = c.user;
			m.createdAt = State.now();
			chat.messages.add(m);
			return new JSONObject().put("sno", c.intParam("sno")).put("id", m.id).put("ts", m.ts);
		});

		b.api("POST", "messages/{id}/mark_deleted", c -> {
			for (Chat chat : s.conversations)
				if (party(chat, c.user))
					for (Msg m : chat.messages)
						if (m.id == c.id(1) && !m.hiddenFor.contains(c.user)) {
							m.hiddenFor.add(c.user);
							return new JSONObject().put("id", m.id);
						}
			throw new Backend.Fail("message not found");
		});
	}

	/** The messages sent to u that u has neither read nor hidden. */
	static int unread(State s, State.User u) {
		int count = 0;
		for (Chat chat : s.conversations)
			if (party(chat, u))
				for (Msg m : chat.messages)
					if (m.from != u && !m.read && !m.hiddenFor.contains(u))
						count++;
		return count;
	}

	static boolean party(Chat chat, State.User u) {
		return chat.a == u || chat.b == u;
	}

	/** The last message that u has not hidden, or null. */
	static Msg last(Chat chat, State.User u) {
		for (int i = chat.messages.size() - 1; i >= 0; i--)
			if (!chat.messages.get(i).hiddenFor.contains(u))
				return chat.messages.get(i);
		return null;
	}

	/** The conversation of that id in which u takes part. */
	static Chat chat(State s, int id, State.User u) throws Backend.Fail {
		for (Chat chat : s.conversations)
			if (chat.id == id && party(chat, u))
				return chat;
		throw new Backend.Fail("conversation not found");
	}

	/** u's conversation with the user of id uid, started when there is none. */
	static Chat between(State s, State.User u, int uid) throws Backend.Fail {
		State.User other = null;
		for (State.User x : s.users)
			if (x.id == uid && x != u)
				other = x;
		if (other == null)
			throw new Backend.Fail("no such user to write to");
		for (Chat chat : s.conversations)
			if (party(chat, u) && party(chat, other))
				return chat;
		Chat chat = new Chat();
		chat.id = s.nextId();
		chat.a = u;
		chat.b = other;
		s.conversations.add(chat);
		return chat;
	}
}
