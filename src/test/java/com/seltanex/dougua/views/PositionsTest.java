/*
 * Exercises the joinings map, position requests and background location updates against a seeded
 * backend. The tests create an activity with a destination, have users join and report coordinates
 * through call, then drive the map screen and await its carousel. The items helper leaves out the
 * progress bar, so counts reflect only real entries. The fix helper pushes location fixes through
 * the shadow location manager and advances the shared fixClock field, so every fix is newer than
 * the one before. The last helper returns a user's most recent notification, which the assertions
 * compare by URI.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.DouguaItemizedOverlay;
import com.seltanex.dougua.models.DouguaUri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.State;

/** The joinings map, position requests and their answers, and the background location updates. */
public class PositionsTest extends AppTest {
	/**
	 * Each test instance has its own clock, starting at the current elapsed realtime; every fix
	 * moves it forward.
	 */
	private long fixClock = SystemClock.elapsedRealtimeNanos();

	@Test
	public void mapShowsTheDestinationAndLocatedJoiningsAndAsksForAPosition() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		State.User carl = backend.addUser("carl");
		// Destination fields are passed as trailing key/value pairs. With a located destination,
		// the carousel gets a destination item in addition to the users.
		int hike = activity(amy, "Hike", State.now() + 3600, "destination_address", "Hill", "destination_lat", 39.99, "destination_lng", 116.30);
		call(bob, "POST", "joinings", "aid", String.valueOf(hike));
		call(carl, "POST", "joinings", "aid", String.valueOf(hike));
		// Only one joiner reports a position, so later steps see one user with a location and one
		// without.
		call(bob, "PUT", "users", "lat", "39.98", "lng", "116.31");

		ActivityHost host = start(ActivityHost.class, new Intent().putExtra("id", hike));
		ActivityDetailActivity detail = tab(host, "info", ActivityDetailActivity.class);
		View staticMap = detail.findViewById(R.id.imgMap);
		// The static map gets its click listener only after the details load, so the listener is
		// awaited before the click.
		await(staticMap::hasOnClickListeners);
		staticMap.performClick();
		JoiningsMapActivity map = next(detail, JoiningsMapActivity.class);
		ViewGroup carousel = map.findViewById(R.id.layoutPages);
		MapView mapView = map.findViewById(R.id.mapview);
		// Four carousel items, the destination and three users, but only two overlay markers: the
		// destination and the one located joiner.
		await(() -> items(carousel).size() == 4);
		DouguaItemizedOverlay overlay = (DouguaItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(2, overlay.size());
		View popup = overlay.popupWindow.getContentView();
		TextView title = popup.findViewById(R.id.tvTitle);
		// Clicking an item opens its marker's popup. Item 0 is titled as the destination, item 3
		// has no location and only shows a toast, and item 2 is the located joiner.
		items(carousel).get(0).performClick();
		assertEquals(map.getString(R.string.label_destination), title.getText().toString());
		items(carousel).get(3).performClick();
		assertEquals(map.getString(R.string.prompt_user_no_location), ShadowToast.getTextOfLatestToast());
		items(carousel).get(2).performClick();
		assertEquals("bob", title.getText().toString());
		// The popup's request button sends a position request. The notification it creates carries
		// the activity id and the requester's uid.
		popup.findViewById(R.id.btnRequest).performClick();
		await(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
		State.Notification asked = last(bob);
		assertEquals("dougua://activities/" + hike + "/position?uid=" + amy.id, asked.uri);

		// The joiner moves and the map is refreshed. Clicking that joiner's item again must centre
		// the map on the new point.
		call(bob, "PUT", "users", "lat", "39.97", "lng", "116.32");
		map.findViewById(R.id.btnRefresh).performClick();
		await(() -> items(carousel).size() == 4);
		items(carousel).get(2).performClick();
		// GeoPoint takes microdegrees, so 39.97 becomes 39970000. The projected point must equal
		// the middle of the map view.
		Point bobNow = mapView.getProjection().toPixels(new GeoPoint(39970000, 116320000), new Point());
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), bobNow);
	}

	@Test
	public void refreshWithoutADestinationKeepsTheAvatarsOnTheMap() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		// With -255 coordinates the carousel holds only the two users and no destination item, as
		// the count of 2 below shows.
		int hike = activity(amy, "Hike", State.now() + 3600, "destination_address", "Hill", "destination_lat", -255, "destination_lng", -255);
		call(bob, "POST", "joinings", "aid", String.valueOf(hike));
		call(bob, "PUT", "users", "lat", "39.98", "lng", "116.31");

		JoiningsMapActivity map = start(JoiningsMapActivity.class, new Intent().putExtra("id", hike));
		ViewGroup carousel = map.findViewById(R.id.layoutPages);
		MapView mapView = map.findViewById(R.id.mapview);
		await(() -> items(carousel).size() == 2);
		// There is one overlay both before and after the refresh, so the refresh neither adds nor
		// drops the avatar overlay.
		assertEquals(1, mapView.getOverlays().size());
		map.findViewById(R.id.btnRefresh).performClick();
		await(() -> items(carousel).size() == 2);
		assertEquals(1, mapView.getOverlays().size());
	}

	/** Pictures are decoded natively, so that bob's avatar is not taken as cached. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRefreshWhileTheAvatarsLoadWaitsForThem() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		// The uploaded avatar gives the joiner a picture to fetch, so that picture is still
		// loading when refresh is clicked.
		bob.avatar = backend.keep(new Backend.Upload("bob.png", new byte[] {1}));
		int hike = activity(amy, "Hike", State.now() + 3600, "destination_address", "Hill", "destination_lat", -255, "destination_lng", -255);
		call(bob, "POST", "joinings", "aid", String.valueOf(hike));

		JoiningsMapActivity map;
		synchronized (backend.state) { // the list comes after the screen has started
			map = start(JoiningsMapActivity.class, new Intent().putExtra("id", hike));
		}
		ViewGroup carousel = map.findViewById(R.id.layoutPages);
		// Sleeps in 10 ms steps, at most 1000 of them, while the main looper stays idle. The loop
		// ends once the list response has posted work to the looper.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) // until the list has come
			Thread.sleep(10);
		synchronized (backend.state) { // the stand-in answers nothing meanwhile: bob's avatar is loading
			// Under the lock, the posted list is processed and refresh is clicked before the
			// avatar can be answered, so the refresh lands while the avatar is loading.
			shadowOf(Looper.getMainLooper()).idle();
			map.findViewById(R.id.btnRefresh).performClick();
		}
		await(() -> items(carousel).size() >= 2);
		// Once at least two items appear, the test waits one more second so that a second load has
		// time to add items. Exactly two must remain.
		long settled = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > settled);
		assertEquals(2, items(carousel).size());
	}

	@Test
	public void answeringAPositionRequestSendsTheNextFixAndTellsTheRequester() throws Exception {
		State.User bob = signedIn("bob");
		State.User amy = backend.addUser("amy");
		int hike = activity(amy, "Hike", State.now() + 3600, "destination_address", "Hill", "destination_lat", 39.99, "destination_lng", 116.30);
		call(bob, "POST", "joinings", "aid", String.valueOf(hike));
		// The other user's request for this joining's position creates the notification that the
		// signed-in joiner answers.
		int bobsJoining = backend.state.joining(backend.state.activity(hike), bob).id;
		call(amy, "GET", "joinings/" + bobsJoining + "/position");

		State.Notification request = last(bob);
		// The answer intent is built as a notification tap would build it: id from the URI path
		// and user_id from its uid query.
		DouguaUri uri = DouguaUri.parse(request.uri);
		ResponsePositionActivity answer = start(ResponsePositionActivity.class, new Intent().putExtra("id", uri.getId())
				.putExtra("user_id", Integer.parseInt(uri.getQueryParameter("uid"))).putExtra("content", request.content));
		// Confirming the dialog shows a prompt that asks for a location. The next fix is then
		// sent, the screen finishes, and the requester gets a map URI with those coordinates.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(answer.getString(R.string.prompt_requiring_location), ShadowToast.getTextOfLatestToast());
		fix(39.95, 116.35);
		await(answer::isFinishing);
		assertEquals(answer.getString(R.string.prompt_location_provided), ShadowToast.getTextOfLatestToast());
		assertEquals(39.95, bob.lat, 0);
		assertEquals("dougua://activities/" + hike + "/map?lat=39.95&lng=116.35", last(amy).uri);
	}

	@Test
	public void backgroundFixesAreGeocodedSentAndGiveDistances() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		activity(bob, "Hike", State.now() + 3600, "destination_address", "Hill", "destination_lat", 39.99, "destination_lng", 116.30);
		// The other user is placed 0.009 degrees of latitude north of the destination, with a full
		// geocoded location. The distance row on the home list comes from this.
		call(bob, "PUT", "users", "lat", "39.999", "lng", "116.30", "country", "中国", "province", "北京市", "city", "北京",
				"county", "海淀区");

		MainActivity main = start(MainActivity.class, new Intent());
		// The first fix stores the coordinates but leaves the user's location JSON empty. The
		// second fix, near the seeded user, also fills in the city and county.
		fix(31.23, 121.47);
		await(() -> amy.locatedAt > 0);
		assertEquals(31.23, amy.lat, 0);
		assertEquals(0, amy.location.length());
		await(() -> Global.locationLat == 31.23);
		fix(39.99, 116.30);
		await(() -> "北京".equals(Global.city) && amy.location.length() > 0);
		assertEquals(39.99, Global.locationLat, 0);
		assertEquals("海淀区", amy.location.getString("county"));

		HomeActivity home = tab(main, "home", HomeActivity.class);
		// About 0.009 degrees of latitude is roughly 1 km, which matches the distance shown in row
		// 1 next to its time label.
		await(() -> home.getListAdapter().getCount() == 2);
		View row = freshRow(home, 1);
		assertEquals("1km/刚刚", text(row, R.id.txt));
	}

	/** A fix from the network provider, a minute after the last one, as the location manager passes them on. */
	private void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// The 61-second step is in nanoseconds. The compound assignment updates the field and
		// passes on the new value.
		fix.setElapsedRealtimeNanos(fixClock += 61_000_000_000L);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The carousel's items, its progress bar left out. */
	private static List<View> items(ViewGroup carousel) {
		List<View> items = new ArrayList<>();
		for (int i = 0; i < carousel.getChildCount(); i++)
			if (!(carousel.getChildAt(i) instanceof android.widget.ProgressBar))
				items.add(carousel.getChildAt(i));
		return items;
	}

	private State.Notification last(State.User user) {
		State.Notification last = null;
		// The loop keeps overwriting, so the result is the user's latest notification in list
		// order, or null if the user has none.
		for (State.Notification n : backend.state.notifications)
			if (n.user == user)
				last = n;
		return last;
	}
}
