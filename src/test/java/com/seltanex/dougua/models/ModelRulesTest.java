/*
 * Checks, against a local HTTP server, how HttpUtility turns replies into one JSON object, how
 * Model.invokeApi reports each outcome as a single handler message code, which actions Activity
 * allows by type, status and time, how User and DateHelper tell gender and age, and that IOHelper
 * keeps no partial download. startServer runs before each test and points the code under test at
 * the server through the dougua.server property. Each test sets reply (and cut) before its call
 * and reads asked afterwards. stopServer clears the property and the auth token so no test sees
 * what another left.
 */
package com.seltanex.dougua.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.IOHelper;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * How replies are read and reported, and the rules the models read from JSON. A plain local
 * server answers each request with the body a test sets, and keeps what it was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	/**
	 * Created fresh for each test by startServer and stopped in stopServer.
	 */
	private HttpServer server;
	/**
	 * Base address with the port actually bound; read() and the download test build their request
	 * addresses from it.
	 */
	private String url;
	/**
	 * The handler runs on the server's own thread, so volatile makes a value set by the test
	 * visible there; an empty string means a reply with no body.
	 */
	private volatile String reply = "";
	/**
	 * Method, path with query, and request body of the last request, joined by single spaces, for
	 * example "POST /activities/3.json?i=tok&v=2 ..."; null until a request arrives.
	 */
	private volatile String asked;
	/** Set, the reply is cut off after its first part, as a dropped connection would. */
	private volatile boolean cut;

	@Before
	public void startServer() throws IOException {
		// Global needs the test application before Global.getString can supply the expected
		// prompts.
		Global.initialize(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Recorded before any reply is sent, so it is already set once the client has its
			// answer.
			asked = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// Length 0 starts a chunked reply; writing the body and then throwing ends the
			// exchange before the closing chunk, so the client reads the first part and then
			// fails.
			if (cut) {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body);
				exchange.getResponseBody().flush();
				throw new IOException("cut off");
			}
			// For HttpServer, -1 means no body at all, which the empty-reply case needs; otherwise
			// the exact length is sent.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// getAddress gives the port really bound, not the 0 that was asked for.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Points the code under test at this server; the request paths asserted below, such as
		// /activities/3.json, arrive here.
		System.setProperty("dougua.server", url);
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("dougua.server");
		// Clears the token that eachRequestReportsOneResultCode sets.
		Global.authToken = null;
	}

	@Test
	public void repliesBecomeOneObjectWithNullsAsEmptyStringsOrNothing() throws Exception {
		// The assertions expect every null, at top level and inside the nested object, to come
		// back as a present empty string and not as a missing key.
		reply = "{\"a\":null,\"b\":{\"c\":null},\"n\":1}";
		JSONObject o = read();
		assertEquals("", o.optString("a", "missing"));
		assertEquals("", o.getJSONObject("b").optString("c", "missing"));
		assertEquals(1, o.optInt("n"));
		// An array reply yields its first element, so id is 1, not 2.
		reply = "[{\"id\":1},{\"id\":2}]";
		assertEquals(1, read().optInt("id"));
		// An empty array, an array whose first element is not an object, an empty body, HTML and
		// truncated JSON all give null, not an exception.
		for (String nothing : new String[] { "[]", "[1]", "", "<html>Bad gateway</html>", "{\"a\":" }) {
			reply = nothing;
			assertNull(nothing, read());
		}
	}

	@Test
	public void eachRequestReportsOneResultCode() throws Exception {
		// The token must appear as the i query parameter of the request.
		Global.authToken = "tok";
		reply = "{\"success\":true,\"ts\":77,\"data\":{\"id\":5}}";
		// Code 0 is success: arg1 carries the reply's ts and obj the data object.
		Message ok = invoke("DELETE", null);
		assertEquals(0, ok.what);
		assertEquals(77, ok.arg1);
		assertEquals(5, ((JSONObject) ok.obj).getInt("id"));
		// The DELETE goes out as a POST to the .json path with the method named in the body, and
		// with the token and v=2 in the query.
		assertTrue(asked, asked.startsWith("POST /activities/3.json?i=tok&v=2 ") && asked.contains("DELETE"));

		reply = "{\"success\":false,\"error\":\"name is taken\"}";
		// Code 1 carries the server's own error text when success is false.
		assertResult(1, "name is taken", invoke("GET", null));
		reply = "{\"success\":false,\"error\":\"sign in first\"}";
		// The error text "sign in first" is reported as code 3 with the expired sign-in prompt
		// instead.
		assertResult(3, Global.getString(R.string.prompt_signin_expired), invoke("GET", null));
		reply = "Bad gateway";
		// A body that is not JSON is code 1 with the generic server error prompt.
		assertResult(1, Global.getString(R.string.prompt_server_error), invoke("GET", null));
		// An audio form field is read as a file path; a path that does not exist gives code 2.
		List<NameValuePair> audio = new ArrayList<>(Collections.singletonList(new BasicNameValuePair("audio", "/no/such/voice.3gp")));
		assertResult(2, Global.getString(R.string.prompt_read_file_error), invoke("POST", audio));
		// With the server stopped the connection fails, which is code 4.
		server.stop(0);
		assertResult(4, Global.getString(R.string.prompt_network_error), invoke("GET", null));
	}

	@Test
	public void activitiesAllowInvitesRequestsCheckinsAndReportsByTypeStatusAndTime() throws Exception {
		// Times are Unix seconds, the unit start_time and end_time are given in below.
		long now = System.currentTimeMillis() / 1000;
		// A joined activity can be invited to unless it is invite only; the organizer's own (mine)
		// can still invite when it is; invited, canceled and already ended ones cannot.
		assertTrue(activity("type", "joined", "end_time", now + 9000).canInvite());
		assertFalse(activity("type", "joined", "invite_only", true, "end_time", now + 9000).canInvite());
		assertTrue(activity("type", "mine", "invite_only", true, "end_time", now + 9000).canInvite());
		assertFalse(activity("type", "invited", "end_time", now + 9000).canInvite());
		assertFalse(activity("type", "mine", "status", "canceled", "end_time", now + 9000).canInvite());
		assertFalse(activity("type", "mine", "end_time", now - 60).canInvite());

		// Requests close somewhere between five and seven hours before the start: seven hours
		// ahead is refused, five hours ahead allowed.
		assertFalse(activity("start_time", now + 7 * 3600, "end_time", now + 9 * 3600).canRequest());
		assertTrue(activity("start_time", now + 5 * 3600, "end_time", now + 9 * 3600).canRequest());
		// Check-in is open around the start: 20 minutes before or after is allowed, 40 minutes is
		// not.
		assertTrue(activity("start_time", now + 20 * 60).canCheckin());
		assertTrue(activity("start_time", now - 20 * 60).canCheckin());
		assertFalse(activity("start_time", now + 40 * 60).canCheckin());
		assertFalse(activity("start_time", now - 40 * 60).canCheckin());

		// A missing status is normal; check-in must have been done for a report.
		assertTrue(activity("checkin_status", "checkined", "start_time", now - 7200, "end_time", now - 3600).canReport());
		// Ended 25 hours ago is too late to report, while ended one hour ago is allowed.
		assertFalse(activity("checkin_status", "checkined", "start_time", now - 26 * 3600, "end_time", now - 25 * 3600).canReport());
		// No checkin_status, so no report even though it has ended.
		assertFalse(activity("start_time", now - 7200, "end_time", now - 3600).canReport());
		// Still running (it ends in an hour), so no report yet.
		assertFalse(activity("checkin_status", "checkined", "start_time", now - 600, "end_time", now + 3600).canReport());
	}

	@Test
	public void genderAndAgeAreToldOnlyForKnownValues() throws Exception {
		// Gender 0 is female and 1 is male.
		User her = new User(new JSONObject("{\"gender\":0}"));
		assertEquals(Global.getString(R.string.female), her.getPrettyGender());
		assertEquals(Global.getString(R.string.her), her.hisOrHer());
		assertEquals(Global.getString(R.string.male), new User(new JSONObject("{\"gender\":1}")).getPrettyGender());
		// Empty strings, which is what the reader makes of nulls, give an empty gender, the
		// neutral pronoun and an empty age.
		User unknown = new User(new JSONObject("{\"gender\":\"\",\"birthday\":\"\"}"));
		assertEquals("", unknown.getPrettyGender());
		assertEquals(Global.getString(R.string.sbs), unknown.hisOrHer());
		assertEquals("", DateHelper.getAgeString(unknown.getBirthday()));

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// A birthday on 1 January thirty years before the current year gives exactly 30; one a
		// hundred years back gives an empty string.
		assertEquals("30 years old", DateHelper.getAgeString(new User(new JSONObject("{\"birthday\":\"" + (year - 30) + "-01-01\"}")).getBirthday()));
		assertEquals("", DateHelper.getAgeString(new User(new JSONObject("{\"birthday\":\"" + (year - 100) + "-01-01\"}")).getBirthday()));
	}

	/** A download cut off midway leaves no file behind, so the next try fetches it whole. */
	@Test
	public void aDownloadCutOffMidwayIsFetchedWholeNextTime() throws Exception {
		// With cut set, the server sends "half" and then drops the connection.
		reply = "half";
		cut = true;
		try {
			// Both tries use the same address and the same false flag, so the second call would
			// meet any file the first left behind.
			IOHelper.cacheInternetContent(url + "/hi.3gp", false);
			fail("a cut-off download is no copy");
		} catch (IOException expected) {
		}
		reply = "whole";
		cut = false;
		String path = IOHelper.cacheInternetContent(url + "/hi.3gp", false);
		// The returned path must hold the full second body, not the half one.
		assertEquals("whole", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	private JSONObject read() throws IOException {
		// Calls HttpUtility directly with GET and no form or extra parameters; it returns null for
		// replies that are not a usable object and throws only on I/O failure.
		return HttpUtility.doJsonRequest("GET", url + "/r", null, null);
	}

	/** Runs the request as the models do and returns the message the handler got. */
	private static Message invoke(String method, List<NameValuePair> form) {
		// Filled on the main looper by handleMessage and read here once await sees it non-empty.
		List<Message> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the framework recycles the original message after handleMessage
				// returns, which would clear what and obj.
				got.add(Message.obtain(msg));
			}
		};
		// Always the path activities/3, which the request assertions rely on.
		Model.invokeApi(method, "activities/3", null, form, handler);
		// Waits until the handler has received something; the first message is the result.
		AppTest.await(() -> !got.isEmpty());
		return got.get(0);
	}

	/**
	 * Error results carry the prompt text in obj, so it is compared with the expected string.
	 */
	private static void assertResult(int what, String text, Message msg) {
		assertEquals(what, msg.what);
		assertEquals(text, msg.obj);
	}

	private static Activity activity(Object... pairs) throws Exception {
		// Keys and values alternate: activity("type", "mine") builds {"type":"mine"}; keys must be
		// strings, and an odd count fails on the missing value.
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			json.put((String) pairs[i], pairs[i + 1]);
		return new Activity(json);
	}
}
