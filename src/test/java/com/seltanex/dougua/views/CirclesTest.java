/*
 * Drives the circle tab against the AppTest backend: seeds users, circle members, joinings and a
 * phone book content provider, opens CircleHostActivity and its tabs, and checks both the rows
 * shown and what the backend recorded. rows and row read a list through its adapter, rendering
 * fresh row views so header letters and button states can be read. The tests cover grouping by
 * letter, the once-a-day phone book sync, the letter bar, picking a friend to write to,
 * recommendations, and finding users by keyword.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.State;

/** The circle tab: my circle with its phone book sync and letters, recommendations, finding a user. */
public class CirclesTest extends AppTest {

	/** Also slip B21: the stand-in sends each member's index letter, which these screens group by. */
	@Test
	public void myCircleGroupsByLetterSyncsThePhoneBookOnceADayAndGivesTheFriendsToWriteTo() throws Exception {
		State.User amy = signedIn("amy");
		State.User eve = backend.addUser("eve");
		// The number matches the phone book entry added below.
		eve.telephone = "13800000001";
		for (String name : new String[] {"dan", "陈丽", "Bob"})
			call(amy, "POST", "circles", "uid", String.valueOf(backend.addUser(name).id));
		// Registers PhoneBook under the contacts authority, so the sync reads these entries.
		PhoneBook phone = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Stored with spaces; its match with eve's number shows the spaces are ignored.
		phone.add(7, "Eve", "138 0000 0001");

		CircleHostActivity host = start(CircleHostActivity.class, new Intent());
		CircleActivity circle = tab(host, "my_circles", CircleActivity.class);
		// Three members under three letter headers make 6 rows.
		await(() -> circle.getListAdapter().getCount() == 6);
		assertEquals(List.of("[B]", "Bob", "[C]", "陈丽", "[D]", "dan"), rows(circle.getListView()));
		assertEquals("My circle(3)", ((TextView) shadowOf(shadowOf(host.getTabHost()).getSpecByTag("my_circles")).getIndicatorAsView()).getText().toString());
		// Opening the circle synced the phone book, which matched the entry to eve.
		assertEquals(List.of(eve), amy.contacts);

		View letters = circle.findViewById(R.id.nav_letter);
		// The letter bar has no size until laid out; 20 by 270 gives the touch below somewhere to
		// land.
		letters.layout(0, 0, 20, 270);
		// A touch at y=35 lands on D, selecting row 4 (the [D] header) and showing D in the
		// overlay.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 35, 0));
		assertEquals(4, circle.getListView().getSelectedItemPosition());
		assertEquals("D", overlay(host).getText().toString());

		phone.add(8, "Fay", "13900000002");
		backend.addUser("fay").telephone = "13900000002";
		call(amy, "POST", "circles", "uid", String.valueOf(eve.id));
		host.findViewById(R.id.btnRefresh).performClick();
		// eve joins the circle, adding an [E] header and her row: 8 rows.
		await(() -> circle.getListAdapter().getCount() == 8);
		// The new phone book entry has a matching user, yet contacts still hold only eve, because
		// the sync already ran today.
		assertEquals("synced once today", List.of(eve), amy.contacts);

		ConversationCircleActivity picker = start(ConversationCircleActivity.class, new Intent());
		assertEquals(rows(circle.getListView()), rows(picker.getListView()));
		// Row 5 is dan.
		shadowOf(picker.getListView()).performItemClick(5);
		ConversationActivity chat = next(picker, ConversationActivity.class);
		// dan was the first member added, so he is circle.get(0).
		assertEquals(amy.circle.get(0).id, chat.getIntent().getIntExtra("user_id", 0));
		assertEquals("dan", text(chat, R.id.tvTitle));
		// Picking a friend ends the picker.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void recommendsPeopleMetInActivitiesAndContactsAndAddsOneToTheCircle() throws Exception {
		State.User amy = signedIn("amy");
		State.User carl = backend.addUser("carl");
		State.User dan = backend.addUser("dan");
		backend.addUser("eve");
		dan.telephone = "13800000001";
		// dan becomes a contact of amy through the sync call.
		call(amy, "POST", "circles/sync", "numbers", "13800000001,");
		// carl joins amy's Hike, so they have met in an activity.
		call(carl, "POST", "joinings", "aid", activity(amy, "Hike", State.now() + 3600));

		RecommendActivity recommends = tab(start(CircleHostActivity.class, new Intent()), "recommends", RecommendActivity.class);
		ListView list = recommends.getListView();
		await(() -> list.getAdapter().getCount() == 2);
		// carl's row names the shared activity as its source; dan's, from contacts, shows none.
		assertEquals("You both joined Hike", text(row(list, 0), R.id.tvSource));
		assertEquals("", text(row(list, 1), R.id.tvSource));

		row(list, 0).findViewById(R.id.btnAddIntoCircle).performClick();
		// A waiting toast shows at once; the button is disabled when the add completes.
		assertEquals(recommends.getString(R.string.prompt_waiting), ShadowToast.getTextOfLatestToast());
		await(() -> !row(list, 0).findViewById(R.id.btnAddIntoCircle).isEnabled());
		assertEquals(recommends.getString(R.string.btn_in_circle_list), text(row(list, 0), R.id.btnAddIntoCircle));
		assertEquals(List.of(carl), amy.circle);
		// carl is notified of being added.
		assertTrue(backend.state.notifications.stream().anyMatch(n -> n.user == carl && n.uri.equals("dougua://circles")));

		shadowOf(list).performItemClick(1);
		assertEquals(dan.id, next(recommends, UserDetailActivity.class).getIntent().getIntExtra("id", 0));
	}

	/** A circle tab whose recommends are opened after an older circle tab has gone still refreshes them. */
	@Test
	public void recommendsOpenedAfterAnOlderCircleTabHasGoneRefresh() throws Exception {
		State.User amy = signedIn("amy");
		backend.addUser("dan").telephone = "13800000001";
		call(amy, "POST", "circles/sync", "numbers", "13800000001,");
		// The older host is fully set up and is destroyed only after the second host has started.
		ActivityController<CircleHostActivity> older = Robolectric.buildActivity(CircleHostActivity.class, new Intent()).setup();
		CircleHostActivity host = start(CircleHostActivity.class, new Intent());
		older.pause().stop().destroy();
		RecommendActivity recommends = tab(host, "recommends", RecommendActivity.class);
		host.findViewById(R.id.btnRefresh).performClick();
		// One recommendation: dan, from the synced number.
		await(() -> recommends.getListAdapter().getCount() == 1);
	}

	@Test
	public void findsUsersByKeyAndAddsOneToTheCircle() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		State.User bobby = backend.addUser("Bobby");
		backend.addUser("carl");
		call(amy, "POST", "circles", "uid", String.valueOf(bob.id));

		CircleHostActivity host = start(CircleHostActivity.class, new Intent());
		host.findViewById(R.id.btnFind).performClick();
		FindUserActivity find = next(host, FindUserActivity.class);
		((EditText) find.findViewById(R.id.txtKeyword)).setText("BO");
		find.findViewById(R.id.btnSearch).performClick();
		ListView list = find.getListView();
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("bob", "Bobby"), rows(list));
		// bob is already in the circle, so his add button is off.
		assertFalse(row(list, 0).findViewById(R.id.btnAddIntoCircle).isEnabled());

		row(list, 1).findViewById(R.id.btnAddIntoCircle).performClick();
		await(() -> !row(list, 1).findViewById(R.id.btnAddIntoCircle).isEnabled());
		// Bobby is added after bob, in that order.
		assertEquals(List.of(bob, bobby), amy.circle);
	}

	/** The rows of a list: "[X]" for the header of letter X, else the user's name. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Header rows hold no User; their letter is read from the rendered tv view.
			rows.add(item instanceof User u ? u.getUsername() : "[" + text(row(list, i), R.id.tv) + "]");
		}
		return rows;
	}

	/** A fresh view of the row at position. */
	private static View row(ListView list, int position) {
		// A null convertView forces a new view, so the state read is the adapter's and not that of
		// a recycled row.
		return list.getAdapter().getView(position, null, list);
	}

}
