package backend;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: circles, a user's own list of
 * other users, and the phone book sync that marks which registered users are the caller's contacts.
 */
class Circles {

	static void register(Backend b) {
		State s = b.state;

		// The caller's circle, or with id another user's; f_circle and contact say how each member
		// stands to the caller. letter is the member's index letter: the circle screens group by it
		// and compute none.
		b.api("GET", "circles", c -> {
			State.User owner = c.params.containsKey("id") ? s.user(c.intParam("id")) : c.user;
			JSONArray list = new JSONArray();
			for (State.User u : owner.circle)
				list.put(s.userJson(u).put("f_circle", c.user.circle.contains(u)).put("contact", c.user.contacts.contains(u))
						.put("letter", letter(u.username)));
			return list;
		});

		b.api("POST", "circles", c -> {
			State.User u = s.user(c.intParam("uid"));
			if (u == c.user)
				throw new Backend.Fail("you cannot add yourself");
			if (!c.user.circle.contains(u)) {
				c.user.circle.add(u);
				s.notify(u, "alert", c.user.username + " added you to their circle", "dougua://circles");
			}
			return new JSONObject().put("id", u.id);
		});

		b.api("DELETE", "circles/{uid}", c -> {
			if (!c.user.circle.remove(s.user(c.id(1))))
				throw new Backend.Fail("not in your circle");
			return null;
		});

		// numbers is the whole phone book, comma-joined: the registered users among them become the
		// caller's contacts, in place of the last sync's.
		b.api("POST", "circles/sync", c -> {
			List<State.User> found = new ArrayList<>();
			for (String number : c.param("numbers").split(","))
				for (State.User u : s.users)
					if (u != c.user && !number.isBlank() && u.telephone.equals(number.trim()) && !found.contains(u))
						found.add(u);
			c.user.contacts.clear();
			c.user.contacts.addAll(found);
			return null;
		});
	}

	/** A to Z from the name's first letter, a Chinese character's by its pinyin; else #. */
	static String letter(String name) {
		char first = name.isEmpty() ? '#' : name.charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
		char c = Character.toUpperCase(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : first);
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
