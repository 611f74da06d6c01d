/*
 * Robolectric tests drive the app's sign-in flows end to end through helpers inherited from
 * AppTest. Each test seeds the backend state with users, activities or joinings, starts a screen,
 * and follows the chain of started activities with next. Along the way they check toasts, dialogs
 * and the session kept in Global.authToken and Global.userId. Results the app produces later are
 * waited for with await before they are asserted. The private authorize helper, shared by the
 * provider and registration tests, opens a provider's page from the login screen and signs in
 * there.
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
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.State;

/** Start, sign-in, registration, the public preview, expiry, logout, the unread badge and exit. */
public class SignInTest extends AppTest {

	@Test
	public void savedTokenOpensMainWithTabsAndHomeList() throws Exception {
		State.User me = signedIn("amy");
		activity(me, "Hike", State.now() + 3600, "destination", "Hill");

		SplashActivity splash = start(SplashActivity.class, null);
		// Global.userId is checked only once the splash screen has started its next screen, the
		// point by which the saved session must be in place.
		await(() -> shadowOf(splash).getNextStartedActivity() != null);
		assertEquals(me.id, Global.userId);
		MainActivity main = start(MainActivity.class, new Intent());
		for (String tab : new String[] { "home", "message", "circle", "more" })
			assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tab));

		HomeActivity home = tab(main, "home", HomeActivity.class);
		// One activity was created, yet the list counts 2 and the activity is item 1, so item 0 is
		// some other row.
		await(() -> home.getListAdapter().getCount() == 2);
		Activity first = (Activity) home.getListAdapter().getItem(1);
		assertEquals("Hike", first.getName());
	}

	@Test
	public void signInThroughTheProviderPageOpensMain() throws Exception {
		State.User known = backend.addUser("bob");
		AuthorizeActivity authorize = authorize("renren", "bob");
		// peek leaves the started intent in place for the getNextStartedActivity call below, which
		// takes it.
		await(() -> shadowOf(authorize).peekNextStartedActivity() != null);
		Intent login = shadowOf(authorize).getNextStartedActivity();
		assertEquals("login", login.getStringExtra("action"));
		assertEquals(known.token, Global.authToken);
		assertEquals(known.id, Global.userId);
		next(start(LoginActivity.class, login), MainActivity.class);
	}

	@Test
	public void registrationRefusesABadTelephoneThenSignsTheNewUserIn() throws Exception {
		// carl is never added to the backend, so signing in as that account leads to registration.
		RegistrationActivity registration = next(authorize("weibo", "carl"), RegistrationActivity.class);
		TextView telephone = registration.findViewById(R.id.txtTelephone);
		telephone.setText("12345");
		registration.findViewById(R.id.btnRegister).performClick();
		// The five-digit 12345 is refused with the format toast; the second try on the same screen
		// uses an eleven-digit number.
		assertEquals(registration.getString(R.string.prompt_telephone_format_incorrect), ShadowToast.getTextOfLatestToast());

		telephone.setText("13912345678");
		registration.findViewById(R.id.btnRegister).performClick();
		await(() -> shadowOf(registration).peekNextStartedActivity() != null);
		// Index 0 holds carl only because this test adds no other user.
		State.User carl = backend.state.users.get(0);
		assertEquals("13912345678", carl.telephone);
		assertEquals(carl.token, Global.authToken);
		RegistrationSucceed done = next(registration, RegistrationSucceed.class);
		// Back from the success screen opens LoginActivity, which then opens MainActivity.
		done.onBackPressed();
		next(next(done, LoginActivity.class), MainActivity.class);
	}

	@Test
	public void loginScreenPreviewsPublicActivitiesAndOffersSignUp() throws Exception {
		State.User organizer = backend.addUser("dan");
		activity(organizer, "Hike", State.now() + 3600, "destination", "Hill");
		LoginActivity login = start(LoginActivity.class, new Intent());
		await(() -> login.getListAdapter() != null);
		assertEquals("Hike", ((Activity) login.getListAdapter().getItem(0)).getName());

		// Tapping a public activity shows a dialog whose positive button leads to the Renren
		// provider page.
		shadowOf(login.getListView()).performItemClick(0);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("renren", shadowOf(login).getNextStartedActivity().getStringExtra("provider"));
	}

	@Test
	public void anExpiredSessionGoesBackToLoginAndForgetsTheToken() {
		State.User me = signedIn("eve");
		// Reassigning the backend user's token leaves the token the app already holds unchanged,
		// so the app's session goes stale.
		me.token = "revoked";
		MainActivity main = start(MainActivity.class, new Intent());
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The stale session makes MainActivity start another MainActivity, which in turn starts
		// LoginActivity.
		next(next(main, MainActivity.class), LoginActivity.class);
		assertNull(Global.authToken);
	}

	@Test
	public void logoutFromMoreAfterConfirming() {
		signedIn("fay");
		MoreActivity more = start(MoreActivity.class, new Intent());
		ListAdapter rows = more.getListAdapter();
		assertEquals(4, rows.getCount());
		// Of the four rows, row 2 is the logout one that asks for confirmation.
		shadowOf(more.getListView()).performItemClick(2);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(more.isFinishing());
		LoginActivity login = next(more, LoginActivity.class);
		assertNull(Global.authToken);
		// Logout clears both session fields: the token to null and the user id to 0.
		assertEquals(0, Global.userId);
		assertFalse(login.isFinishing());
	}

	@Test
	public void unreadNotificationsShowTheBadge() throws Exception {
		State.User me = signedIn("gus");
		State.User other = backend.addUser("hal");
		int id = activity(me, "Hike", State.now() + 3600, "destination", "Hill");
		// The other user joining an activity owned by me gives me the unread notification that
		// shows the badge.
		call(other, "POST", "joinings", "aid", String.valueOf(id));

		MainActivity main = start(MainActivity.class, new Intent());
		View badge = main.findViewById(R.id.imgNewMsg);
		await(() -> badge.getVisibility() == View.VISIBLE);
	}

	@Test
	public void backTwiceWithinASecondLeaves() {
		signedIn("ivy");
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.onBackPressed();
		assertFalse(home.isFinishing());
		assertEquals(home.getString(R.string.prompt_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		// 1100 ms passes the one-second window, so the next press counts as a first press again
		// and only the third press, right after it, leaves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		home.onBackPressed();
		assertFalse("a second press after a second asks again", home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** Opens the provider's sign-in page from the login screen and signs in there as account. */
	private AuthorizeActivity authorize(String provider, String account) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Any provider other than weibo uses the Renren button.
		login.findViewById("weibo".equals(provider) ? R.id.btnWeibo : R.id.btnRenren).performClick();
		AuthorizeActivity authorize = next(login, AuthorizeActivity.class);
		signInOnThePage(authorize.findViewById(R.id.webView), account);
		return authorize;
	}
}
