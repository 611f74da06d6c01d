/*
 * Drives the notifications tab against a seeded backend state, waiting with await until the list
 * adapter reflects that state before it taps rows, clicks dialogs or sends touches. Each tap is
 * observed through Robolectric's record of the next started activity, so every tap's intent must
 * be read off before the next tap, or a later assertion would see the wrong screen. The
 * notifications helper starts the message host and returns its notification tab. The tap helper
 * finds a row by its URI, brings it on screen and clicks it.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Notification;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

/** The notifications tab: its list, marking read, routing by URI and clearing. */
public class NotificationsTest extends AppTest {

	@Test
	public void unreadRowsAreMarkedATapOpensTheActivityAndReadsItAndClearEmptiesTheList() throws Exception {
		State.User me = signedIn("amy");
		State.User bob = backend.addUser("bob");
		// The second user's join goes through the backend call, and that join is what produces the
		// one notification the list must show.
		int aid = activity(me, "Hike", State.now() + 3600);
		call(bob, "POST", "joinings", "aid", String.valueOf(aid));

		NotificationActivity list = notifications();
		// The list loads asynchronously, so its count is awaited before any row is read.
		await(() -> list.getListAdapter().getCount() == 1);
		assertEquals("bob joined Hike", text(freshRow(list, 0), R.id.tvContent));
		// A non-null background marks the row as unread; after the tap it must become null once
		// the backend records the read.
		assertNotNull(freshRow(list, 0).getBackground());

		shadowOf(list.getListView()).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityHost.class.getName(), open.getComponent().getClassName());
		assertEquals(aid, open.getIntExtra("id", 0));
		// The read flag is set by a request that the tap sends, so it is polled rather than
		// checked at once.
		State.Notification joined = backend.state.notifications.get(0);
		await(() -> joined.read);
		assertNull(freshRow(list, 0).getBackground());

		list.findViewById(R.id.btnClear).performClick();
		// Clearing asks for confirmation, and only the positive button empties both the list and
		// the backend.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> list.getListAdapter().getCount() == 0);
		assertEquals(list.getString(R.string.prompt_message_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(backend.state.notifications.isEmpty());
	}

	/** A3: every screen opened from a notification gets the "Messages" back label as text. */
	@Test
	public void eachUriOpensItsScreenWithTheMessagesBackLabel() throws Exception {
		State.User me = signedIn("amy");
		// Each route holds a notification URI, the simple class name of the screen it must open,
		// and space-separated key=value extras. An empty third field, as for the settings URI,
		// means no extras are checked. The first route, for example, expects id 7 and user_id 3,
		// taken from the path and from the query.
		String[][] routes = {
				{ "dougua://activities/7/position?uid=3", "ResponsePositionActivity", "id=7 user_id=3" },
				{ "dougua://users/3/position", "ResponsePositionActivity", "id=0 user_id=3" },
				{ "dougua://activities/7/map?lat=30.5&lng=114.25", "JoiningsMapActivity", "id=7 destination_lat=30.5 destination_lng=114.25" },
				{ "dougua://activities/7/timeline", "ActivityHost", "id=7 action=timeline" },
				{ "dougua://users/3", "UserDetailActivity", "id=3" },
				{ "dougua://conversations/9", "ConversationActivity", "id=9" },
				{ "dougua://setting", "SettingActivity", "" } };
		// The notifications are added while the state's lock is held, so no other holder of that
		// lock sees only part of them.
		synchronized (backend.state) {
			for (String[] route : routes)
				backend.state.notify(me, "alert", route[0], route[0]);
			// The circles and version URIs start no screen, so they are kept out of routes and
			// checked on their own further down.
			backend.state.notify(me, "alert", "circles", "dougua://circles");
			backend.state.notify(me, "alert", "update", "dougua://version");
		}
		// The main screen is started so that the circles URI has a tab host to switch. The list
		// must reach the seven routes plus these two, nine rows in all.
		MainActivity main = start(MainActivity.class, new Intent());
		NotificationActivity list = notifications();
		await(() -> list.getListAdapter().getCount() == routes.length + 2);

		String back = list.getString(R.string.back_messages);
		// After the loop, intent still holds the last route's intent, the settings one, which is
		// reused below to start that screen.
		Intent intent = null;
		for (String[] route : routes) {
			intent = tap(list, route[0]);
			assertEquals(route[0], "com.seltanex.dougua.views." + route[1], intent.getComponent().getClassName());
			// Each extra is split at '=' and compared as a string, so the int 7 and the double
			// 30.5 match by their String.valueOf forms.
			for (String extra : route[2].split(" "))
				if (!extra.isEmpty())
					assertEquals(route[0], extra.split("=")[1], String.valueOf(intent.getExtras().get(extra.split("=")[0])));
			assertEquals(back, intent.getStringExtra("back"));
		}
		// Starting the settings screen from its notification intent checks that the back label
		// reaches the button text, not only the extra.
		SettingActivity setting = start(SettingActivity.class, intent);
		assertEquals(back, text(setting, R.id.btnBack));

		// A null intent means the tap started no activity; tab index 2 of the main screen is
		// expected to be shown instead.
		assertNull(tap(list, "dougua://circles"));
		assertEquals(2, main.getTabHost().getCurrentTab());

		// The version URI opens a dialog. Confirming it starts a view intent for the download
		// address and finishes the list screen.
		assertNull(tap(list, "dougua://version"));
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://download.example/app", download.getDataString());
		assertTrue(list.isFinishing());
	}

	/** A swipe that starts on the refresh button switches tabs and leaves the button unpressed. */
	@Test
	public void aSwipeThatSwitchesTabsCancelsTheTouchItStartedOn() {
		signedIn("amy");
		NotificationHostActivity host = start(NotificationHostActivity.class, new Intent());
		View refresh = host.findViewById(R.id.btnRefresh);
		int[] at = new int[2];
		refresh.getLocationInWindow(at);
		// The point is the centre of the button in window coordinates, so the down event lands on
		// the button and presses it.
		float x = at[0] + refresh.getWidth() / 2f, y = at[1] + refresh.getHeight() / 2f;
		host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertTrue(refresh.isPressed());
		// Moves of 10 and 20 pixels to the left, then an up 300 pixels to the left, form a
		// horizontal swipe. The host must then show tab 1 and must have cancelled the press.
		for (int t = 10; t <= 20; t += 10)
			host.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x - t, y, 0));
		host.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x - 300, y, 0));
		assertEquals(1, host.getTabHost().getCurrentTab());
		assertFalse(refresh.isPressed());
	}

	/** The message tab's host with its notifications tab shown. */
	private static NotificationActivity notifications() {
		NotificationHostActivity host = start(NotificationHostActivity.class, new Intent());
		return tab(host, "notification", NotificationActivity.class);
	}

	/** Scrolls to the row of that URI, taps it and returns the screen it asked for, or null. */
	private static Intent tap(NotificationActivity list, String uri) {
		// Rows are matched on the Notification model's URI by scanning the adapter's items, not
		// its views. A URI that matches no row ends in an AssertionError.
		ListView view = list.getListView();
		for (int i = 0; i < view.getCount(); i++)
			if (uri.equals(((Notification) view.getItemAtPosition(i)).getUri())) {
				// position is an effectively final copy of i, so the lambdas below can capture it.
				int position = i;
				// A ListView holds child views only for visible rows. The list is therefore
				// scrolled to the row first, and the child at position minus the first visible
				// position is awaited before it is clicked.
				view.setSelection(position);
				await(() -> view.getChildAt(position - view.getFirstVisiblePosition()) != null);
				view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
				// Null when the row started no activity, as with the circles and version URIs.
				return shadowOf(list).getNextStartedActivity();
			}
		throw new AssertionError("no row for " + uri);
	}
}
