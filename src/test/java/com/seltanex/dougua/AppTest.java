/*
 * Base for Robolectric screen tests: each test starts its own backend, points the app at it
 * through the dougua.server property that Global.server reads, and stops it afterwards. Helpers
 * drive the app as Android would, starting the activities it asks for, handing back results,
 * pressing buttons over looper time and selecting tabs, while call and activity act as a second
 * client of the same backend. await bridges the two, running the main looper in small steps until
 * the app's background requests have answered. State the app keeps in static fields is reset after
 * each test.
 */
package com.seltanex.dougua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.helper.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import backend.State;

/**
 * The host's part for screen tests: each test gets its own backend stand-in, which the app reaches
 * through the dougua.server setting, and starts the activities that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.LayoutTabHost.class)
public abstract class AppTest {
	/**
	 * Robolectric's TabActivity answers getTabHost with a TabHost of its own; the app's hosts use
	 * the one in their layout (InviteHostActivity casts it to its class), as Android's TabActivity
	 * does.
	 */
	@Implements(TabActivity.class)
	public static class LayoutTabHost extends ShadowTabActivity {
		/**
		 * Gives the shadow access to the activity it belongs to, so that activity's own layout can
		 * be searched.
		 */
		@RealObject
		private TabActivity real;

		@Implementation
		protected TabHost getTabHost() {
			// The platform's android.R.id.tabhost, the id a TabActivity layout gives its host.
			return real.findViewById(android.R.id.tabhost);
		}
	}

	/** The phone's contacts, one row per number, in the columns asked for. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Rows in the column order contact id, name, number, photo id; the photo id is always 0.
		 */
		private final List<Object[]> rows = new ArrayList<>();

		public void add(long contactId, String name, String number) {
			rows.add(new Object[] {contactId, name, number, 0});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The four columns this provider knows; a projection naming any other column makes
			// indexOf return -1 and the row lookup below go out of range.
			List<String> columns = List.of(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Photo.PHOTO_ID);
			MatrixCursor cursor = new MatrixCursor(projection);
			// selection, args and order are ignored: every query returns all rows in the order
			// they were added.
			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row[columns.indexOf(projection[i])];
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Nothing to set up; the rows start empty until add is called.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// This and the writing methods below return null or 0 and leave the rows unchanged.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected Backend backend;

	@Before
	public void startBackend() throws IOException {
		// Global.server swaps the scheme, host and port of backend.url() into every app URL,
		// keeping the path.
		backend = Backend.start(0);
		System.setProperty("dougua.server", backend.url());
	}

	@After
	public void stopBackend() {
		backend.stop();
		// Without the property Global.server returns URLs unchanged, so no later test reaches this
		// backend.
		System.clearProperty("dougua.server");
	}

	/**
	 * The location service that MainActivity starts and the last place are process-wide: each test
	 * ends without them.
	 */
	@After
	public void forgetLocation() {
		LocationService.stopService();
		// -255 is Global's unknown marker for both coordinates.
		Global.locationLat = Global.locationLng = -255;
		Global.city = null;
	}

	/**
	 * Lets the main looper run, its clock going on 50 ms a step, until condition holds, while the
	 * app's network threads answer.
	 */
	public static void await(BooleanSupplier condition) {
		// The deadline is in wall-clock time, since the network threads run in real time, not on
		// the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the looper's clock 50 ms and runs whatever has become due, such as
			// callbacks posted by finished requests.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Checked only after a step, so at least one step runs even when the condition already
			// holds.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			try {
				// Gives the network threads real time to progress between steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A user of the backend whose token the app keeps from an earlier sign-in. */
	protected State.User signedIn(String name) {
		State.User user = backend.addUser(name);
		// Uses the keys Global.initialize reads once per application, so this must come before the
		// test's first screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("auth_token", user.token).putInt("user_id", user.id).putString("username", user.username).commit();
		return user;
	}

	/**
	 * Calls the backend as another client of user's would, with form fields given as name, value
	 * pairs: a ContentBody, such as a file's, goes as it is, any other value as its text.
	 */
	protected JSONObject call(State.User user, String method, String path, Object... fields) throws IOException, JSONException {
		// Path "activities" gives backend.url() + "/activities.json?v=2&i=" + token; the token
		// travels in the query.
		HttpPost post = new HttpPost(backend.url() + "/" + path + ".json?v=2&i=" + user.token);
		MultipartEntity form = new MultipartEntity();
		// fields must come in pairs; an odd count runs off the end of the array.
		for (int i = 0; i < fields.length; i += 2)
			form.addPart((String) fields[i], fields[i + 1] instanceof ContentBody body ? body
					: new StringBody(String.valueOf(fields[i + 1]), StandardCharsets.UTF_8));
		// Other methods go as a POST carrying the real method in a _method field.
		if (!"POST".equals(method))
			form.addPart("_method", new StringBody(method, StandardCharsets.UTF_8));
		post.setEntity(form);
		JSONObject reply = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
		// A reply without success true fails the test with the server's error text.
		if (!reply.optBoolean("success"))
			throw new AssertionError(reply.optString("error"));
		return reply;
	}

	/**
	 * Posts an activity that organizer makes, as another client would: named name, starting at
	 * start (in seconds since the epoch), for an hour (last_time 60), with more fields given as name,
	 * value pairs, which may replace those; returns its id.
	 */
	protected int activity(State.User organizer, String name, long start, Object... fields) throws IOException, JSONException {
		// Defaults go in first, so a pair such as "last_time", 120 replaces the 60.
		JSONObject json = new JSONObject().put("name", name).put("start_time", start).put("last_time", 60);
		for (int i = 0; i < fields.length; i += 2)
			json.put((String) fields[i], fields[i + 1]);
		// The whole activity is sent as JSON text in one form field named json, and the id is read
		// from data.id of the reply.
		return call(organizer, "POST", "activities", "json", json.toString()).getJSONObject("data").getInt("id");
	}

	public static <T extends Activity> T start(Class<T> clazz, Intent intent) {
		// setup takes the activity through create, start, resume and visible, as a launched screen
		// would be.
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	/** Starts the next activity of class expected that the app asked for, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Each intent read is consumed; ones for other classes are dropped on the way to the
		// expected one.
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
			if (expected.getName().equals(intent.getComponent().getClassName()))
				return start(expected, intent);
		throw new AssertionError("no " + expected.getSimpleName() + " was started");
	}

	/**
	 * Waits until callee, which caller started for a result, has finished and hands its result to
	 * caller, as Android would.
	 */
	public static void back(Activity caller, Activity callee) {
		// The result is final only once finish has been called.
		await(callee::isFinishing);
		// The callee's launch intent lets Robolectric find the request code the caller used, so
		// the caller's onActivityResult gets the matching request.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Holds the button down for ms, as a finger would. */
	public static void press(View button, long ms) {
		long down = SystemClock.uptimeMillis();
		// Down and up share the down time and point 0,0 in the button; the up is stamped ms later.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Runs the main looper for ms meanwhile, so delayed callbacks such as a long press or a
		// timer fire while the button is held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Holds a screen's record button for ms; Robolectric's MediaRecorder writes nothing, so the test
	 * leaves the file where the recorder would have, and the screen's player shows it. Returns the
	 * player's duration.
	 */
	public static long record(Activity screen, long ms) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		press(screen.findViewById(R.id.btnRecord), ms);
		AudioPlayer player = screen.findViewById(R.id.player);
		// Written after the press, at the path the player names as its source by then.
		Files.writeString(new File(player.getSource()).toPath(), "voice");
		// The player's length must cover at least the time the button was held.
		assertTrue(player.getDuration() >= ms);
		return player.getDuration();
	}

	/** Clicks a dialog's button and lets its handler run. */
	public static void click(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// idle runs the work the click posted without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects a tab and starts its child activity: Robolectric's TabHost keeps the tab specs but starts none. */
	public static <T extends Activity> T tab(TabActivity host, String tag, Class<T> expected) {
		TabHost tabs = host.getTabHost();
		tabs.setCurrentTabByTag(tag);
		// The tab's content intent is read back from its spec, the intent a real TabHost would
		// start the child with.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> child = Robolectric.buildActivity(expected, intent);
		// The parent is set before setup, so the child's create already sees host as its parent.
		shadowOf(child.get()).setParent(host);
		return child.setup().get();
	}

	/** The text of the TextView id in a screen. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id in a view, such as a list row. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Plays the browser on the sign-in page the web view was given: fetches it, answers its form with
	 * account and hands the callback to the web view's client.
	 */
	public static void signInOnThePage(WebView web, String account) throws Exception {
		// The page the app last told the web view to load.
		String page = shadowOf(web).getLastLoadedUrl();
		String html = fetch(page).body;
		// Only the first action attribute in the page is used.
		Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
		assertTrue(form.find());
		StringBuilder query = new StringBuilder(new URL(new URL(page), form.group(1)).toString()).append('?');
		// Every name-then-value attribute pair in the page, hidden inputs included, is copied into
		// the query as written, without encoding.
		Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (hidden.find())
			query.append(hidden.group(1)).append('=').append(hidden.group(2)).append('&');
		// The first text input takes the account, URL-encoded.
		Matcher field = Pattern.compile("type=\"text\" name=\"(\\w+)\"").matcher(html);
		assertTrue(field.find());
		query.append(field.group(1)).append('=').append(URLEncoder.encode(account, "UTF-8"));
		// The form is sent as a GET, and the URL the fetch ends at after redirects is the callback
		// handed on.
		String callback = fetch(query.toString()).url;
		// The callback reaches the app through its web view client's onPageFinished, as a finished
		// navigation would.
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
	}

	/** A page as fetched: the URL it ended at, after redirects, and its body. */
	public record Page(String url, String body) {}

	public static Page fetch(String url) throws Exception {
		// HttpURLConnection follows redirects within the same protocol by default.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// getURL is read after the body is opened, so it gives the final address; the body is
			// decoded as UTF-8.
			return new Page(c.getURL().toString(), out.toString("UTF-8"));
		}
	}

	/** A fresh view of the row at position in a list screen, made by its adapter. */
	public static View freshRow(ListActivity list, int position) {
		// A null convertView makes the adapter build a new row instead of reusing one.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** The index letter that a list screen shows in a window of its own. */
	public static TextView overlay(Activity screen) {
		// Robolectric's window manager lists every view added straight to a window, outside any
		// activity layout.
		ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Activity.WINDOW_SERVICE));
		// The first TextView without an id is taken as the overlay.
		for (View view : windows.getViews())
			if (view instanceof TextView text && view.getId() == View.NO_ID)
				return text;
		throw new AssertionError("no overlay window");
	}
}
