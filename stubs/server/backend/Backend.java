package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the JSON API and the sign-in pages), written from the client's
 * calls; not the real thing. This class holds the transport (query, multipart body, _method
 * override), the envelope, the token check, the routing table and the uploaded files; each area
 * registers its routes from a class of its own.
 */
public class Backend {

	/** One request: query and form text parameters, file parts, path segments and the caller. */
	public static class Call {
		public final String[] path;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, Upload> files = new HashMap<>();
		/** The signed-in caller; null on the routes that need no token. */
		public State.User user;
		/** The envelope's ts: now, unless the handler sets another. */
		public int ts = (int) State.now();

		Call(String[] path) {
			this.path = path;
		}

		/** The parameter, or "" when absent. */
		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		/** The parameter as an int, 0 when absent or not a number. */
		public int intParam(String name) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** The path segment at index as an id. */
		public int id(int index) throws Fail {
			try {
				return Integer.parseInt(path[index]);
			} catch (NumberFormatException e) {
				throw new Fail("not found");
			}
		}
	}

	/** A file part: its file name and bytes. */
	public record Upload(String filename, byte[] data) {}

	/** A refusal, answered as {"success":false,"error":message}. */
	public static class Fail extends Exception {
		public Fail(String message) {
			super(message);
		}
	}

	/** A page answer: an HTML body, or a redirect when location is set. */
	public record Page(String location, String html) {}

	/** A page answer of another content type, for the stand-ins of outside services. */
	public record Raw(String type, byte[] body) {}

	public interface Handler {
		/** Returns the envelope's data (a JSON value, or null for none), a Page or a Raw. */
		Object handle(Call call) throws Exception;
	}

	private record Route(String method, String[] parts, boolean open, boolean json, Handler handler) {}

	public final State state = new State();
	private final List<Route> routes = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private HttpServer server;

	private Backend() {
		Accounts.register(this);
		Activities.register(this);
		Notifications.register(this);
		Conversations.register(this);
		Lives.register(this);
		Timelines.register(this);
		Invitations.register(this);
		Circles.register(this);
		Positions.register(this);
		Users.register(this);
	}

	/** Starts a server on 127.0.0.1 at port, or at a free port for 0. */
	public static Backend start(int port) throws IOException {
		Backend backend = new Backend();
		backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		backend.server.createContext("/", backend::serve);
		backend.server.start();
		return backend;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Seeds a user with a sign-in account of that name; its token is user.token. */
	public State.User addUser(String name) {
		synchronized (state) {
			return state.addUser("renren", name);
		}
	}

	/** A JSON route (path.json) that needs a valid token; pattern segments {x} match any id. */
	public void api(String method, String pattern, Handler handler) {
		add(new Route(method, pattern.split("/"), false, true, handler));
	}

	/** A JSON route that needs no token. */
	public void open(String method, String pattern, Handler handler) {
		add(new Route(method, pattern.split("/"), true, true, handler));
	}

	/** A GET page (no .json) that needs no token and answers a Page. */
	public void page(String pattern, Handler handler) {
		add(new Route("GET", pattern.split("/"), true, false, handler));
	}

	private void add(Route route) {
		for (Route r : routes)
			if (r.method.equals(route.method) && r.json == route.json && java.util.Arrays.equals(r.parts, route.parts))
				throw new IllegalStateException("route registered twice: " + route.method + " " + String.join("/", route.parts));
		routes.add(route);
	}

	/** Keeps an uploaded file and returns its http URL on this server. */
	public String keep(Upload upload) {
		String key = files.size() + 1 + "/" + upload.filename().replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(key, upload.data());
		return url() + "/files/" + key;
	}

	public static Page html(String body) {
		return new Page(null, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
	}

	/** Text made safe to put inside HTML and its quoted attributes. */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	public static Page redirect(String location) {
		return new Page(location, null);
	}

	/** The route for these segments with the fewest {x} segments, or null. */
	private Route find(String method, String[] parts, boolean json) {
		Route best = null;
		int bestWild = Integer.MAX_VALUE;
		for (Route r : routes) {
			if (!r.method.equals(method) || r.json != json || r.parts.length != parts.length)
				continue;
			int wild = 0;
			boolean match = true;
			for (int i = 0; i < parts.length && match; i++) {
				if (r.parts[i].startsWith("{"))
					wild++;
				else
					match = r.parts[i].equals(parts[i]);
			}
			if (match && wild < bestWild) {
				best = r;
				bestWild = wild;
			}
		}
		return best;
	}

	private void serve(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath();
		if (raw.startsWith("/files/")) {
			byte[] file;
			synchronized (state) {
				file = files.get(raw.substring(7));
			}
			// Always application/octet-stream: the client reads files with URL.getContent(), which
			// on Android gives a stream, but on the host JVM an image decoder for image types.
			send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			return;
		}
		boolean json = raw.endsWith(".json");
		Call call = new Call(raw.substring(1, raw.length() - (json ? 5 : 0)).split("/"));
		JSONObject reply = new JSONObject();
		try {
			readParams(ex.getRequestURI().getRawQuery(), call.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				readMultipart(ex.getRequestBody().readAllBytes(), type, call);
			String method = call.params.containsKey("_method") ? call.param("_method").toUpperCase() : ex.getRequestMethod();
			Object data;
			synchronized (state) {
				Route route = find(method, call.path, json);
				if (route == null)
					throw new Fail("no such call: " + method + " " + raw);
				if (!route.open) {
					call.user = state.userByToken(call.param("i"));
					if (call.user == null)
						throw new Fail("not signed in");
				}
				data = route.handler.handle(call);
			}
			if (data instanceof Page page) {
				if (page.location() != null) {
					ex.getResponseHeaders().set("Location", page.location());
					send(ex, 302, "text/html; charset=utf-8", new byte[0]);
				} else
					send(ex, 200, "text/html; charset=utf-8", page.html().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (data instanceof Raw body) {
				send(ex, 200, body.type(), body.body());
				return;
			}
			reply.put("success", true).put("ts", call.ts).put("data", data);
		} catch (Exception e) {
			String error = e instanceof Fail ? e.getMessage() : "server error: " + e;
			try {
				reply = new JSONObject().put("success", false).put("error", error);
			} catch (org.json.JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		// Non-ASCII is escaped, so the client reads the reply whatever its default charset.
		StringBuilder out = new StringBuilder();
		for (char ch : reply.toString().toCharArray())
			out.append(ch < 0x80 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
		send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static void readParams(String query, Map<String, String> params) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to params (read as UTF-8), parts with a file name to files. */
	private static void readMultipart(byte[] body, String type, Call call) throws Exception {
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			byte[] data = part.getInputStream().readAllBytes();
			if (part.getFileName() != null)
				call.files.put(name, new Upload(part.getFileName(), data));
			else
				call.params.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
