package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, written from the client's calls: invitations to an activity, by
 * user id or by phone number (a phone-only invitee gets a joining without a user), and each
 * inviter's recent invitees.
 */
class Invitations {
	/** Recent invitees kept per inviter. */
	static final int RECENT = 20;

	/** A registered user, or a phone-only invitee when user is null. */
	record Invitee(State.User user, String name, String telephone) {
		boolean same(Invitee other) {
			return user != null ? user == other.user : other.user == null && telephone.equals(other.telephone);
		}
	}

	static void register(Backend b) {
		State s = b.state;
		Map<State.User, List<Invitee>> recent = new HashMap<>();

		// ids: a JSON array of user ids; contacts: a JSON array of {p: phone, n: name}. A phone number
		// that belongs to a user invites that user. An accepted joining stays; any other is (again)
		// waiting, and a registered invitee is notified.
		b.api("POST", "activities/{id}/invite", c -> {
			State.Activity a = s.activity(c.id(1));
			if (a.closed())
				throw new Backend.Fail("this activity is closed");
			if (a.owner != c.user && (a.inviteOnly() || !s.joined(a, c.user)))
				throw new Backend.Fail("only the organizer and those who joined a public activity can invite");
			List<Invitee> invitees = new ArrayList<>();
			JSONArray ids = new JSONArray(c.param("ids").isEmpty() ? "[]" : c.param("ids"));
			for (int i = 0; i < ids.length(); i++) {
				State.User u = s.user(ids.getInt(i));
				invitees.add(new Invitee(u, u.username, u.telephone));
			}
			JSONArray contacts = new JSONArray(c.param("contacts").isEmpty() ? "[]" : c.param("contacts"));
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject contact = contacts.getJSONObject(i);
				String phone = contact.optString("p").trim();
				if (!phone.matches("1\\d{10}"))
					throw new Backend.Fail("invalid telephone number: " + phone);
				State.User owner = null;
				for (State.User u : s.users)
					if (u.telephone.equals(phone))
						owner = u;
				invitees.add(owner != null ? new Invitee(owner, owner.username, phone)
						: new Invitee(null, contact.optString("n").trim().isEmpty() ? phone : contact.optString("n").trim(), phone));
			}
			int sent = 0;
			for (Invitee invitee : invitees) {
				if (invitee.user == c.user)
					continue;
				State.Joining j = invitee.user != null ? s.joining(a, invitee.user) : null;
				for (State.Joining other : s.joinings)
					if (invitee.user == null && other.activity == a && other.user == null && other.telephone.equals(invitee.telephone))
						j = other;
				if (j != null && j.status.equals("accepted"))
					continue;
				if (j == null)
					j = s.addJoining(a, invitee.user, invitee.name, invitee.telephone, "waiting");
				j.status = "waiting";
				j.reason = "";
				if (invitee.user != null)
					s.notify(invitee.user, "invite", c.user.username + " invites you to " + a.name(), a.uri());
				List<Invitee> mineRecent = recent.computeIfAbsent(c.user, k -> new ArrayList<>());
				mineRecent.removeIf(invitee::same);
				mineRecent.add(0, invitee);
				if (mineRecent.size() > RECENT)
					mineRecent.remove(RECENT);
				sent++;
			}
			return sent + " invitations sent";
		});

		// Newest first: users as users, phone-only invitees with id 0, a name and the number.
		b.api("GET", "invitations/recent", c -> {
			JSONArray list = new JSONArray();
			for (Invitee invitee : recent.getOrDefault(c.user, List.of()))
				list.put(invitee.user != null ? s.userJson(invitee.user)
						: new JSONObject().put("id", 0).put("username", invitee.name).put("telephone", invitee.telephone));
			return list;
		});
	}
}
