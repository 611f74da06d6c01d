package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's backend, written from the client's calls: the sign-in pages that stand
 * for the sign-in services (an account name is all they ask), registration and users/auth.
 * Every sign-in ends on a page under authentications/xhr whose query the client reads:
 * action=login&i=TOKEN for a known account name, action=reg&auth_id=ID for a new one, or error=.
 */
class Accounts {

	static void register(Backend b) {
		State s = b.state;
		Backend.Handler signInPage = c -> form("authentications/sign_in", c.param("provider"), null);
		b.page("", signInPage);
		b.page("authentications/authorize_url", signInPage);

		b.page("authentications/sign_in", c -> {
			String provider = c.param("provider").isEmpty() ? "renren" : c.param("provider");
			String name = c.param("name").trim();
			if (name.isEmpty())
				return callback("error", "no account name given");
			State.User user = s.accounts.get(provider + "|" + name);
			if (user != null)
				return callback("action", "login", "i", user.token);
			String authId = State.randomKey();
			s.pendingAuths.put(authId, provider + "|" + name);
			return callback("action", "reg", "auth_id", authId);
		});

		b.page("authentications/binding_url", c -> form("authentications/bind", c.param("provider"), c.param("i")));

		b.page("authentications/bind", c -> {
			State.User user = s.userByToken(c.param("i"));
			String key = c.param("provider") + "|" + c.param("name").trim();
			if (user == null)
				return callback("error", "not signed in");
			if (c.param("name").trim().isEmpty())
				return callback("error", "no account name given");
			if (s.accounts.containsKey(key) && s.accounts.get(key) != user)
				return callback("error", "that account belongs to another user");
			s.accounts.put(key, user);
			return callback("action", "login", "i", user.token);
		});

		b.page("authentications/xhr", c -> Backend.html("<p>Done.</p>"));

		b.open("POST", "users", c -> {
			String key = s.pendingAuths.remove(c.param("auth_id"));
			if (key == null)
				throw new Backend.Fail("unknown auth_id");
			if (s.accounts.containsKey(key))
				throw new Backend.Fail("this account is registered already");
			String telephone = c.param("telephone");
			if (!telephone.isEmpty() && !telephone.matches("1\\d{10}"))
				throw new Backend.Fail("invalid telephone number");
			State.User user = s.addUser(key.substring(0, key.indexOf('|')), key.substring(key.indexOf('|') + 1));
			user.telephone = telephone;
			return s.meJson(user);
		});

		b.api("GET", "users/auth", c -> s.meJson(c.user));
	}

	/** A page with one form asking for the account name, sent by GET to action. */
	private static Backend.Page form(String action, String provider, String token) {
		return Backend.html("<form method=\"get\" action=\"/" + action + "\">"
				+ "<input type=\"hidden\" name=\"provider\" value=\"" + Backend.escape(provider.isEmpty() ? "renren" : provider) + "\">"
				+ (token == null ? "" : "<input type=\"hidden\" name=\"i\" value=\"" + Backend.escape(token) + "\">")
				+ "<label>Account name <input type=\"text\" name=\"name\"></label>"
				+ "<input type=\"submit\" value=\"Sign in\"></form>");
	}

	/** A redirect to the callback page with these query pairs. */
	private static Backend.Page callback(String... pairs) {
		StringBuilder url = new StringBuilder("/authentications/xhr");
		for (int i = 0; i < pairs.length; i += 2)
			url.append(i == 0 ? '?' : '&').append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return Backend.redirect(url.toString());
	}
}
