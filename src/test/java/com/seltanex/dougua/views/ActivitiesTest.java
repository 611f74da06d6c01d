/*
 * Drives the app's activity screens end to end under Robolectric against the backend AppTest
 * provides. signedIn, activity and call seed backend.state; screens are started and followed with
 * next, tab and back, and each test then checks both what is shown and the fields the backend
 * stored. The creation tests walk the wizard from the home tab through name and time, destination,
 * description and, for public activities, visibility, to the success screen. The other tests pick
 * an activity from the home list with open and drive its detail screen: joining, check-in, exit,
 * refusal, cancel, edits and sharing. find searches a dialog's views for the wheel or list a step
 * needs.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.BMapManager;
import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.WheelView;
import com.seltanex.dougua.helper.LocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import backend.State;

/** Activities: create, list, view, take part, edit, share. */
public class ActivitiesTest extends AppTest {
	@Test
	public void createAPrivateActivity() throws Exception {
		State.User me = signedIn("amy");
		// An earlier activity with a destination, so the destination step offers Lake as the one
		// place to pick.
		activity(me, "Old", State.now() + 3600, "destination_address", "Lake", "destination_lat", 30.5, "destination_lng", 114.3);
		NewActivity1 step1 = wizard(false);
		((EditText) step1.findViewById(R.id.txtName)).setText("Picnic");
		step1.findViewById(R.id.btnStartTime).performClick();
		// The latest dialog is the time wheel the click just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.date)).setCurrentItem(4);
		((WheelView) dialog.findViewById(R.id.hours)).setCurrentItem(15);
		((WheelView) dialog.findViewById(R.id.minutes)).setCurrentItem(3);
		// The stored start must be tomorrow at 15:30, so these wheel positions (date 4, hour 15,
		// minute 3) select exactly that; minutes move in steps of ten, so item 3 is :30.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		step1.findViewById(R.id.btnLastTime).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the duration wheel is two hours, which is stored as last_time 120 minutes.
		find(dialog, WheelView.class).setCurrentItem(2);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Duration: 2 hours", text(step1, R.id.btnLastTime));
		((EditText) step1.findViewById(R.id.txtFee)).setText("12.5");
		// Fee 12.5 is stored in cents as 1250.
		step1.findViewById(R.id.btnNext).performClick();

		NewActivityDest dest = next(step1, NewActivityDest.class);
		ListView places = dest.findViewById(android.R.id.list);
		// Waits for the places list to load; it holds only Lake from the earlier activity.
		await(() -> places.getAdapter().getCount() == 1);
		shadowOf(places).performItemClick(0);
		NewActivity3 step3 = next(dest, NewActivity3.class);
		((EditText) step3.findViewById(R.id.txtDescription)).setText("Bring a rug");
		// record returns the length it recorded, which must be stored as audio_duration.
		long duration = record(step3, 2000);
		step3.findViewById(R.id.btnNext).performClick();
		// Creation is posted in the background, so the test waits until the next screen has been
		// started.
		await(() -> shadowOf(step3).peekNextStartedActivity() != null);
		CreateSucceed done = next(step3, CreateSucceed.class);
		assertEquals(View.VISIBLE, done.findViewById(R.id.tvPrivateEventCreated).getVisibility());

		// Index 1, since index 0 is the Old activity seeded above.
		State.Activity a = backend.state.activities.get(1);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 15);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		// start() is in seconds, hence the division.
		assertEquals(start.getTimeInMillis() / 1000, a.start());
		JSONObject f = a.fields;
		// A private activity is stored as invite only with max_joinings 1000.
		assertEquals("Picnic|120|1250|Lake|30.5|114.3|Bring a rug|" + duration + "|true|1000", f.get("name") + "|" + f.get("last_time") + "|" + f.get("fee") + "|"
				+ f.get("destination_address") + "|" + f.get("destination_lat") + "|" + f.get("destination_lng") + "|"
				+ f.get("description") + "|" + f.get("audio_duration") + "|" + f.get("invite_only") + "|" + f.get("max_joinings"));
		// fetch reads the stored upload back; its body must be what record wrote.
		assertEquals("voice", fetch(f.getString("audio")).body());
	}

	@Test
	public void createAPublicActivity() throws Exception {
		signedIn("bea");
		NewActivity1 step1 = wizard(true);
		((EditText) step1.findViewById(R.id.txtName)).setText("Run");
		step1.findViewById(R.id.btnMaxJoinings).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 8 of the limit wheel is 9 people.
		find(dialog, WheelView.class).setCurrentItem(8);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		step1.findViewById(R.id.btnNext).performClick();
		NewActivityDest dest = next(step1, NewActivityDest.class);
		((EditText) dest.findViewById(R.id.txtDestination)).setText("Stadium");
		dest.findViewById(R.id.btnNext).performClick();
		NewActivity3 step3 = next(dest, NewActivity3.class);
		step3.findViewById(R.id.btnNext).performClick();
		NewActivity4 step4 = next(step3, NewActivity4.class);
		// Each click flips a box from its starting state: visibility outside becomes true and the
		// publish box becomes false.
		step4.findViewById(R.id.chkVisibleOutside).performClick();
		step4.findViewById(R.id.chkPublishToRR).performClick();
		step4.findViewById(R.id.btnNext).performClick();
		await(() -> shadowOf(step4).peekNextStartedActivity() != null);
		CreateSucceed done = next(step4, CreateSucceed.class);
		assertEquals(View.VISIBLE, done.findViewById(R.id.tvPublicEventCreated).getVisibility());

		// Index 0, the only activity in this test.
		JSONObject f = backend.state.activities.get(0).fields;
		// No recording was made, so there is no audio field; contact in visible_opts stays false.
		assertEquals("Run|9|Stadium|false|{\"outside\":true,\"contact\":false}|false|false", f.get("name") + "|" + f.get("max_joinings") + "|"
				+ f.get("destination_address") + "|" + f.get("invite_only") + "|" + f.get("visible_opts") + "|"
				+ f.get("publish_to_renren") + "|" + f.has("audio"));
		// The publish choice is kept in the default preferences, with true taken when unset; the
		// click above left it false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(done).getBoolean("publish_to_rr", true));
	}

	@Test
	public void pinTheDestinationOnTheMap() throws Exception {
		signedIn("cy");
		NewActivity1 step1 = wizard(false);
		((EditText) step1.findViewById(R.id.txtName)).setText("Museum trip");
		step1.findViewById(R.id.btnNext).performClick();
		NewActivityDest dest = next(step1, NewActivityDest.class);
		((EditText) dest.findViewById(R.id.txtDestination)).setText("Museum");
		// The pin button opens the map screen for the typed name.
		dest.findViewById(R.id.btnPin).performClick();
		NewActivity2 map = next(dest, NewActivity2.class);

		Address place = new Address(Locale.CHINA);
		place.setFeatureName("Provincial Museum");
		place.setAddressLine(0, "156 East Lake Road");
		place.setLatitude(30.56);
		place.setLongitude(114.36);
		// The map manager's geocoder is private, so reflection reaches it, and its shadow is given
		// the single result the search will return.
		Field field = BMapManager.class.getDeclaredField("geocoder");
		field.setAccessible(true);
		shadowOf((Geocoder) field.get(LocationService.getMapManager(map))).setFromLocation(List.of(place));
		map.findViewById(R.id.btnSearch).performClick();
		// The search shows a progress dialog first; the results dialog is the latest one once that
		// has gone.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		ListView results = find(ShadowDialog.getLatestDialog(), ListView.class);
		assertEquals("Provincial Museum", text(results.getAdapter().getView(0, null, results), R.id.tvName));
		shadowOf(results).performItemClick(0);
		map.findViewById(R.id.btnOk).performClick();
		// back returns from the map to the destination step with the chosen point.
		back(dest, map);

		dest.findViewById(R.id.btnNext).performClick();
		NewActivity3 step3 = next(dest, NewActivity3.class);
		step3.findViewById(R.id.btnNext).performClick();
		await(() -> shadowOf(step3).peekNextStartedActivity() != null);
		JSONObject f = backend.state.activities.get(0).fields;
		// The typed name stays as the address; only the coordinates come from the pinned place.
		assertEquals("Museum", f.get("destination_address"));
		assertEquals(30.56, f.getDouble("destination_lat"), 1e-5);
		assertEquals(114.36, f.getDouble("destination_lng"), 1e-5);
	}

	@Test
	public void homeListsMyActivitiesByTypePagesAndShowsItsCacheFirst() throws Exception {
		State.User me = signedIn("dee");
		State.User org = backend.addUser("org");
		for (int i = 0; i < 20; i++)
			activity(org, "Walk " + i, State.now() + 7200, "invite_only", false);
		// Joined through the joinings call, so it shows in the joined section.
		call(me, "POST", "joinings", "aid", String.valueOf(activity(org, "Joined", State.now() + 7200, "invite_only", false)));
		int invited = activity(org, "Invited", State.now() + 7200, "invite_only", true);
		synchronized (backend.state) {
			// A waiting joining makes dee invited to this invite-only activity; it is added
			// straight into the state under its lock.
			backend.state.addJoining(backend.state.activity(invited), me, "waiting");
		}
		activity(me, "Mine", State.now() + 7200, "invite_only", false);

		HomeActivity home = home();
		ListAdapter list = home.getListAdapter();
		// There is no cache on the first start, so the list is empty until the first page arrives.
		assertEquals(0, list.getCount());
		// 24 rows are 4 section headers (null items) plus 20 activities: Mine, Joined, Invited and
		// 17 walks, from Walk 19 down.
		await(() -> list.getCount() == 24);
		for (int i = 0; i < 8; i++)
			assertEquals(new String[] { null, "Mine", null, "Joined", null, "Invited", null, "Walk 19" }[i],
					list.getItem(i) == null ? null : ((com.seltanex.dougua.models.Activity) list.getItem(i)).getName());
		ListAdapter rows = home.getListView().getAdapter();
		// The load-more footer is the last row of the list view's own adapter, past the list
		// adapter's items.
		View footer = rows.getView(rows.getCount() - 1, null, home.getListView());
		footer.performClick();
		// The second page brings the last 3 walks, 27 rows in all, after which the footer says
		// there is no more.
		await(() -> list.getCount() == 27);
		assertEquals(home.getString(R.string.no_more), text(footer, R.id.tvMore));
		assertEquals("Walk 0", ((com.seltanex.dougua.models.Activity) list.getItem(26)).getName());

		HomeActivity again = home();
		// A new home shows the cached 27 rows at once, then the refreshed first page replaces them
		// with 24.
		assertEquals(27, again.getListAdapter().getCount());
		await(() -> again.getListAdapter().getCount() == 24);
	}

	@Test
	public void viewAnActivityWithItsTabsAndDetails() throws Exception {
		signedIn("eli");
		State.User org = backend.addUser("org");
		// Two hours ahead, in seconds.
		long start = State.now() + 7200;
		int id = activity(org, "Hike", start, "last_time", 120, "fee", 1250, "destination_address", "Hill", "destination_lat", 30.5,
				"destination_lng", 114.3, "description", "Meet at the gate");
		synchronized (backend.state) {
			// An upload with 3000 ms duration is attached directly, so the detail shows a player
			// reading 0:03.
			backend.state.activity(id).fields.put("audio", backend.keep(new Backend.Upload("note.3gp", new byte[] { 1 }))).put("audio_duration", 3000);
		}
		// bob joins, so with the organizer 2 have joined and 1 other is shown going.
		call(backend.addUser("bob"), "POST", "joinings", "aid", String.valueOf(id));
		// As the last location fix would.
		Global.locationLat = 30.6;
		Global.locationLng = 114.3;

		// Only a real image decodes, as on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		HomeActivity home = home();
		await(() -> home.getListAdapter().getCount() == 2);
		// Position 1 is the activity; position 0 is its section header.
		shadowOf(home.getListView()).performItemClick(1);
		ActivityHost host = next(home, ActivityHost.class);
		assertNotNull(shadowOf(host.getTabHost()).getSpecByTag("live"));
		assertNotNull(shadowOf(host.getTabHost()).getSpecByTag("timeline"));
		ActivityDetailActivity detail = tab(host, "info", ActivityDetailActivity.class);
		assertEquals("Hike", text(detail, R.id.tvName));
		await(() -> detail.findViewById(R.id.layoutDetailInfo).getVisibility() == View.VISIBLE);
		assertEquals("2 joined", text(detail, R.id.tvJoining));
		// The time line gives the start in local time, then a part not checked, then last_time 120
		// as 2 hours.
		assertTrue(text(detail, R.id.tvTime).matches("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start * 1000)) + " .*, for 2 hours"));
		assertEquals("Fee: 12.5 yuan each", text(detail, R.id.tvFee));
		// The 0.1 degree of latitude between 30.6 and 30.5 is about 11 km.
		assertEquals("Place: Hill (11km away)", text(detail, R.id.tvDestination));
		assertEquals("Meet at the gate", text(detail, R.id.tvDesc));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.player).getVisibility());
		assertEquals("0:03", text(detail, R.id.tvDuration));
		ImageView map = detail.findViewById(R.id.imgMap);
		// The static map must decode to a real bitmap exactly as wide as the screen.
		await(() -> map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() == Global.widthPixels);
		assertEquals("org", text(detail, R.id.tvUsername));
		assertEquals(1, ((GridView) detail.findViewById(R.id.gvJoinings)).getAdapter().getCount());
		assertEquals("1 others going", text(detail, R.id.tvJoiningCount));
		// eli has not joined, so the join button is shown.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnJoin).getVisibility());
	}

	@Test
	public void takePartByJoiningCheckingInExitingRefusingAndCanceling() throws Exception {
		State.User me = signedIn("fay");
		State.User org = backend.addUser("org");
		// Direct changes to the state are made inside synchronized blocks on it.
		State s = backend.state;
		// Starts in 10 minutes, inside the check-in window.
		int soon = activity(org, "Soon", State.now() + 600, "invite_only", false);
		int later = activity(org, "Later", State.now() + 7200, "invite_only", false);
		int party = activity(org, "Party", State.now() + 7200, "invite_only", true);
		int mine = activity(me, "Mine", State.now() + 7200, "invite_only", false);
		call(me, "POST", "joinings", "aid", String.valueOf(later));
		synchronized (s) {
			s.addJoining(s.activity(party), me, "waiting");
		}
		HomeActivity home = home();
		// Four activities, each under its own section header.
		await(() -> home.getListAdapter().getCount() == 8);

		ActivityDetailActivity detail = open(home, "Soon");
		detail.findViewById(R.id.btnJoin).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog joined = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.dlg_join_succeed_public), shadowOf(joined).getMessage().toString());
		// The negative button just closes the join dialog.
		click(joined, DialogInterface.BUTTON_NEGATIVE);
		// fay and the organizer.
		assertEquals("2 joined", text(detail, R.id.tvJoining));
		assertEquals(1, ((GridView) detail.findViewById(R.id.gvJoinings)).getAdapter().getCount());
		detail.findViewById(R.id.btnCheckin).performClick();
		// Check-in completes in the background; the button text changes once it is done.
		await(() -> text(detail, R.id.btnCheckin).equals(detail.getString(R.string.btn_checkined)));
		// Once checked in, the exit button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.btnExit).getVisibility());
		assertTrue(s.joining(s.activity(soon), me).checkinAt > 0);

		// Each confirm closes the detail, so open can take the next activity from the same home
		// list.
		confirm(open(home, "Later"), R.id.btnExit, "Sick");
		assertEquals("exited|Sick", s.joining(s.activity(later), me).status + "|" + s.joining(s.activity(later), me).reason);
		confirm(open(home, "Party"), R.id.btnRefuse, "Busy");
		assertEquals("refused|Busy", s.joining(s.activity(party), me).status + "|" + s.joining(s.activity(party), me).reason);
		// Mine is fay's own activity, so it is canceled rather than exited.
		confirm(open(home, "Mine"), R.id.btnCancel, "Rain");
		assertEquals("The activity is canceled", ShadowToast.getTextOfLatestToast());
		assertEquals("canceled|Rain", s.activity(mine).status + "|" + s.activity(mine).reason);
		// The organizer hears of both joins, the exit and the refusal.
		assertEquals(4, s.notifications.stream().filter(n -> n.user == org).count());
	}

	@Test
	public void editTimeFeePlaceAndDescriptionAsTheOrganizer() throws Exception {
		State.User me = signedIn("gil");
		// Gives the location editor Lake as its one place.
		activity(me, "Old", State.now() + 3600, "destination_address", "Lake", "destination_lat", 30.5, "destination_lng", 114.3);
		State.Activity a = backend.state.activity(activity(me, "Picnic", State.now() + 7200, "invite_only", false));
		Calendar start = Calendar.getInstance();
		// The expected start begins from the stored one, turned into milliseconds.
		start.setTimeInMillis(a.start() * 1000);
		HomeActivity home = home();
		await(() -> home.getListAdapter().getCount() == 3);
		ActivityDetailActivity detail = open(home, "Picnic");

		detail.findViewById(R.id.tvTime).performClick();
		// Item 0 of the time menu opens the time editor.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		EditTimeActivity time = next(detail, EditTimeActivity.class);
		WheelView day = time.findViewById(R.id.date);
		// One step on the date wheel moves the start one day later.
		day.setCurrentItem(day.getCurrentItem() + 1);
		time.findViewById(R.id.btnOk).performClick();
		back(detail, time);
		start.add(Calendar.DATE, 1);
		// The editor keeps minutes in steps of ten and drops seconds: a start at 14:37:12 becomes
		// 14:30:00 a day later.
		start.set(Calendar.MINUTE, start.get(Calendar.MINUTE) / 10 * 10);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis() / 1000, a.start());
		assertTrue(text(detail, R.id.tvTime).startsWith("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start.getTime())));

		detail.findViewById(R.id.tvFee).performClick();
		EditFeeActivity fee = next(detail, EditFeeActivity.class);
		((EditText) fee.findViewById(R.id.txtFee)).setText("2.3");
		// 2.3 yuan is stored as 230 cents.
		fee.findViewById(R.id.btnOk).performClick();
		back(detail, fee);
		assertEquals(230, a.fields.getInt("fee"));
		assertEquals("Fee: 2.3 yuan each", text(detail, R.id.tvFee));

		detail.findViewById(R.id.tvDestination).performClick();
		EditLocationActivity place = next(detail, EditLocationActivity.class);
		ListView places = place.findViewById(android.R.id.list);
		await(() -> places.getAdapter().getCount() == 1);
		// The only place listed is Lake from Old.
		shadowOf(places).performItemClick(0);
		back(detail, place);
		assertEquals("Lake|30.5|114.3", a.fields.get("destination_address") + "|" + a.fields.get("destination_lat") + "|" + a.fields.get("destination_lng"));
		assertEquals("Place: Lake", text(detail, R.id.tvDestination));
		// With coordinates set, the map image is shown.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgMap).getVisibility());

		detail.findViewById(R.id.layoutDesc).performClick();
		EditDescriptionActivity description = next(detail, EditDescriptionActivity.class);
		((EditText) description.findViewById(R.id.txtDescription)).setText("Bring a rug");
		// Records 1500 ms; the stored duration must equal what record returns.
		long duration = record(description, 1500);
		description.findViewById(R.id.btnOk).performClick();
		back(detail, description);
		assertEquals("Bring a rug|" + duration, a.fields.get("description") + "|" + a.fields.get("audio_duration"));
		assertEquals("voice", fetch(a.fields.getString("audio")).body());
		assertEquals("Bring a rug", text(detail, R.id.tvDesc));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.player).getVisibility());
	}

	@Test
	public void theHeaderShowsTheNameAsGivenAndTheFeeEditorKeepsTheCents() throws Exception {
		State.User me = signedIn("kim");
		// A name with a percent sign and tags, and a fee of 1234 cents, which is 12.34.
		State.Activity a = backend.state.activity(activity(me, "100% <b>fun</b>", State.now() + 7200, "fee", 1234));
		HomeActivity home = home();
		await(() -> home.getListAdapter().getCount() == 2);
		ActivityDetailActivity detail = open(home, "100% <b>fun</b>");
		// The name is shown as given, not read as HTML or as a format string.
		assertEquals("100% <b>fun</b>", text(detail, R.id.tvName));

		detail.findViewById(R.id.tvFee).performClick();
		EditFeeActivity fee = next(detail, EditFeeActivity.class);
		// Saving unchanged must keep every cent: 1234, not a rounded value.
		fee.findViewById(R.id.btnOk).performClick();
		back(detail, fee);
		assertEquals(1234, a.fields.getInt("fee"));
	}

	@Test
	public void theLocationEditorKeepsThePinnedPointWhenThePlaceIsLeftAsItIs() throws Exception {
		State.User me = signedIn("hal");
		State.Activity a = backend.state.activity(activity(me, "Hike", State.now() + 3600, "destination_address", "Hill",
				"destination_lat", 30.5, "destination_lng", 114.3));
		HomeActivity home = home();
		await(() -> home.getListAdapter().getCount() == 2);
		ActivityDetailActivity detail = open(home, "Hike");
		detail.findViewById(R.id.tvDestination).performClick();
		EditLocationActivity place = next(detail, EditLocationActivity.class);
		// With a pinned point, the pin button shows the map1 drawable.
		assertEquals(R.drawable.map1, shadowOf(((ImageButton) place.findViewById(R.id.btnPin)).getDrawable()).getCreatedFromResId());
		// OK with the place left as it is.
		place.findViewById(R.id.btnOk).performClick();
		back(detail, place);
		assertEquals("Hill|30.5|114.3", a.fields.get("destination_address") + "|" + a.fields.get("destination_lat") + "|" + a.fields.get("destination_lng"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgMap).getVisibility());
	}

	@Test
	public void shareAPublicActivity() throws Exception {
		State.User me = signedIn("ivy");
		int id = activity(backend.addUser("org"), "Fair", State.now() + 7200, "invite_only", false);
		HomeActivity home = home();
		await(() -> home.getListAdapter().getCount() == 2);
		// The detail lives in a tab of the host, so its parent is the host that holds the share
		// button.
		ActivityHost host = (ActivityHost) open(home, "Fair").getParent();
		View share = host.findViewById(R.id.btnShare);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// The positive button confirms; the toast appears once the backend has the share.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> host.getString(R.string.prompt_activity_shared).equals(ShadowToast.getTextOfLatestToast()));
		// The share is recorded once, against the signed-in user.
		assertEquals(List.of(me), backend.state.activity(id).sharedBy);
	}

	/** The first view of that class in a dialog, such as a WheelDialog's wheel. */
	private static <T extends View> T find(android.app.Dialog dialog, Class<T> clazz) {
		// Searches from the window's decor view, which holds the dialog's whole content.
		return find(dialog.getWindow().getDecorView(), clazz);
	}

	/**
	 * Depth-first from view itself: the first match in layout order, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> clazz) {
		if (clazz.isInstance(view))
			return clazz.cast(view);
		// A view that is not a ViewGroup ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), clazz);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the activity of that name from the home list and waits for its details. */
	private static ActivityDetailActivity open(HomeActivity home, String name) {
		ListAdapter list = home.getListAdapter();
		int position = 0;
		// Skips null section headers; the name must be in the list, or the loop runs past its end.
		while (list.getItem(position) == null || !name.equals(((com.seltanex.dougua.models.Activity) list.getItem(position)).getName()))
			position++;
		shadowOf(home.getListView()).performItemClick(position);
		// Opening an activity starts ActivityHost; its info tab is the detail screen.
		ActivityDetailActivity detail = tab(next(home, ActivityHost.class), "info", ActivityDetailActivity.class);
		// The details arrive in the background; the info layout shows once they have.
		await(() -> detail.findViewById(R.id.layoutDetailInfo).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** Clicks an operation button, gives the reason in its dialog and waits until the detail closes. */
	private static void confirm(ActivityDetailActivity detail, int button, String reason) {
		detail.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txt)).setText(reason);
		// Confirming sends the operation with the reason, after which the detail closes itself,
		// which the wait watches for.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		await(detail::isFinishing);
	}

	/** The home tab of the main screen. */
	private static HomeActivity home() {
		// Each call starts a new MainActivity, so two calls give two home screens, as the cache
		// check needs.
		return tab(start(MainActivity.class, new Intent()), "home", HomeActivity.class);
	}

	/** HomeActivity's new-activity button, then the public or private kind. */
	private NewActivity1 wizard(boolean pub) {
		HomeActivity home = home();
		home.findViewById(R.id.btnNewActivity).performClick();
		NewActivity choose = next(home, NewActivity.class);
		// Both buttons lead to the same first step.
		choose.findViewById(pub ? R.id.btnCreatePub : R.id.btnCreatePri).performClick();
		return next(choose, NewActivity1.class);
	}
}
