/*
 * Drives the invitation host and the joining lists in Robolectric against the backend. The first
 * test builds an invitation history, a circle and two phone contacts, then chooses one person in
 * each tab and checks the count on the send button and the waiting joinings the server records.
 * The circle and contacts tabs read from one adapter, so a choice made in any tab is still marked
 * after a switch. The other tests check a choice made while the recent list is still loading, and
 * the accepted, waiting and refused tabs, including a second invitation and viewing as a user
 * outside the activity.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.State;

/** Inviting from the recent, circle and contacts tabs; the accepted, waiting and refused lists. */
public class InvitationsTest extends AppTest {

	@Test
	public void invitesFromTheRecentCircleAndContactsTabs() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		State.User carl = backend.addUser("carl");
		int lunch = activity(amy, "Lunch", State.now() + 3600);
		int hike = activity(amy, "Hike", State.now() + 3600);
		// Inviting carl to a different activity makes him the only person in the recent tab.
		call(amy, "POST", "activities/" + lunch + "/invite", "ids", "[" + carl.id + "]");
		call(amy, "POST", "circles", "uid", String.valueOf(bob.id));
		call(amy, "POST", "circles", "uid", String.valueOf(carl.id));
		// PhoneBook is registered under the contacts authority, so the contacts tab reads these
		// two rows. The spaced number comes back from the server without its spaces.
		PhoneBook phone = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		phone.add(7, "陈丽", "138 0000 0001");
		phone.add(8, "王芳", "13900000002");

		InviteHostActivity host = start(InviteHostActivity.class, new Intent().putExtra("id", hike));
		InviteRecentActivity recent = tab(host, "inviteRecent", InviteRecentActivity.class);
		await(() -> recent.getListAdapter() != null);
		assertEquals(List.of("carl"), names(recent.getListAdapter()));
		// Choosing carl in the recent tab must carry over to the circle tab.
		shadowOf(recent.getListView()).performItemClick(0);

		InviteActivity circle = tab(host, "myCircle", InviteActivity.class);
		host.getTabHost().setCurrentTab(1);
		await(() -> circle.getListAdapter() != null);
		// The same adapter object is reused after the tab switches below, which is why rows is
		// read again and not fetched anew.
		ListAdapter rows = circle.getListAdapter();
		assertEquals(List.of("bob", "carl"), names(rows));
		// Index 3 holds carl because header rows sit between the users in this adapter.
		assertTrue("carl was chosen in the recent tab", ((User) rows.getItem(3)).selected);
		// This choice is bob, who follows carl in the waiting list.
		shadowOf(circle.getListView()).performItemClick(1);

		host.getTabHost().setCurrentTab(2);
		// Switching to tab 2 refills the same adapter with the phone contacts.
		assertEquals(List.of("陈丽", "王芳"), names(rows));
		((EditText) circle.findViewById(R.id.txtSearch)).setText("chenl");
		assertEquals(List.of("陈丽"), names(rows));
		((EditText) circle.findViewById(R.id.txtSearch)).setText("");
		View letters = circle.findViewById(R.id.nav_letter);
		// The height of the letter bar is cut into 27 equal bands, and 2.5 is the middle of the
		// third band, which shows as "C".
		float c = letters.getHeight() * 2.5f / 27;
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, c, 0));
		TextView overlay = overlay(circle);
		assertEquals("C", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		shadowOf(circle.getListView()).performItemClick(1);

		TextView send = host.findViewById(R.id.btnInvite);
		// 3 counts carl from the recent tab, bob from the circle and one contact.
		assertEquals(host.getString(R.string.format_send_invitation, 3), send.getText().toString());
		send.performClick();
		await(host::isFinishing);
		assertEquals(host.getString(R.string.prompt_invitations_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		List<String> waiting = new ArrayList<>();
		for (State.Joining j : backend.state.joinings(backend.state.activity(hike), "waiting"))
			waiting.add(j.username + (j.user == null ? " " + j.telephone : ""));
		// The server keeps the order of choice. A contact joining has no user, so its telephone is
		// added to the name.
		assertEquals(List.of("carl", "bob", "陈丽 13800000001"), waiting);
		// Bob now sees the activity with the type "invited".
		assertEquals("invited", call(bob, "GET", "activities/" + hike).getJSONObject("data").getString("type"));
	}

	@Test
	public void aChoiceInTheCircleTabBeforeTheRecentListLoadsIsCounted() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		call(amy, "POST", "circles", "uid", String.valueOf(bob.id));
		InviteHostActivity host = start(InviteHostActivity.class, new Intent().putExtra("id", activity(amy, "Hike", State.now() + 3600)));
		InviteActivity circle = tab(host, "myCircle", InviteActivity.class);
		host.getTabHost().setCurrentTab(1);
		await(() -> circle.getListAdapter() != null);
		// The lock keeps the recent list from arriving, so the recent tab exists but is empty when
		// the circle row is chosen.
		synchronized (backend.state) { // the stand-in answers nothing meanwhile: the recent list has not come
			tab(host, "inviteRecent", InviteRecentActivity.class);
			shadowOf(circle.getListView()).performItemClick(1);
		}
		TextView send = host.findViewById(R.id.btnInvite);
		// 1 shows the choice was kept and not lost when the recent tab loaded.
		assertEquals(host.getString(R.string.format_send_invitation, 1), send.getText().toString());
	}

	@Test
	public void joiningTabsShowEachAnswerAndReinviteTheWaiting() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		State.User carl = backend.addUser("carl");
		State.User dan = backend.addUser("dan");
		int hike = activity(amy, "Hike", State.now() + 3600);
		// Bob joins by himself, so he is accepted along with amy, who created the activity.
		call(bob, "POST", "joinings", "aid", String.valueOf(hike));
		call(amy, "POST", "activities/" + hike + "/invite", "ids", "[" + carl.id + "," + dan.id + "]",
				"contacts", "[{\"p\":\"13800000001\",\"n\":\"陈丽\"}]");
		// Dan refuses, with the reason that the refused tab shows below.
		call(dan, "POST", "joinings/refuse", "aid", String.valueOf(hike), "reason", "busy");

		ViewInvitedHostActivity host = start(ViewInvitedHostActivity.class, new Intent().putExtra("id", hike));
		AdmitJoiningActivity accepted = tab(host, "admit", AdmitJoiningActivity.class);
		NoideaJoiningsActivity waiting = tab(host, "noidea", NoideaJoiningsActivity.class);
		RejectJoiningsActivity refused = tab(host, "reject", RejectJoiningsActivity.class);
		await(() -> accepted.getListAdapter() != null && waiting.getListAdapter() != null && refused.getListAdapter() != null);
		assertEquals(List.of("amy", "bob"), names(accepted.getListAdapter()));
		assertEquals(List.of("carl", "陈丽"), names(waiting.getListAdapter()));
		assertEquals(List.of("dan"), names(refused.getListAdapter()));
		View danRow = freshRow(refused, 0);
		// The refused row shows the reason in the tvSchool view.
		assertEquals(host.getString(R.string.format_reason, "busy"), text(danRow, R.id.tvSchool));

		// Inviting carl again from his waiting row gives him a second invitation notification.
		freshRow(waiting, 0).findViewById(R.id.btnInvite).performClick();
		await(() -> host.getString(R.string.prompt_invitations_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, invitesTo(carl));
		// Row 1 is the phone contact, which has no profile to open, so only a toast appears.
		shadowOf(waiting.getListView()).performItemClick(1);
		assertEquals(host.getString(R.string.prompt_unable_to_view_sms_user), ShadowToast.getTextOfLatestToast());
		shadowOf(waiting.getListView()).performItemClick(0);
		assertEquals(carl.id, shadowOf(waiting).getNextStartedActivity().getIntExtra("id", 0));

		State.User eve = backend.addUser("eve");
		// Swapping the global token and id makes the app act as eve, who is not in the activity.
		Global.authToken = eve.token;
		Global.userId = eve.id;
		ViewAllJoiningsActivity all = start(ViewAllJoiningsActivity.class, new Intent().putExtra("id", hike));
		await(() -> all.getListAdapter() != null);
		// An outsider sees only the accepted joinings.
		assertEquals(List.of("amy", "bob"), names(all.getListAdapter()));
	}

	/** The names on the rows of a list, header rows left out. */
	private static List<String> names(ListAdapter adapter) {
		// Items that are neither a User nor a Joining, such as headers, are skipped.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof User u)
				names.add(u.getUsername());
			else if (item instanceof Joining j)
				names.add(j.getUsername());
		}
		return names;
	}

	private int invitesTo(State.User user) {
		int count = 0;
		// Reads the server's notifications directly and matches the user by identity, not by id.
		for (State.Notification n : backend.state.notifications)
			if (n.user == user && n.type.equals("invite"))
				count++;
		return count;
	}

}
