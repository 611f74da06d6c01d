/*
 * Covers another user's profile, the user's own profile and photo uploads, the settings screen
 * with its revise sub-screens and account binding, and the More tab. Each test seeds the backend
 * through call. It starts screens directly or from the intents that clicks recorded, then awaits
 * asynchronous loads through visibility, toast text or backend fields. The revise helper starts
 * the revise screen from the intent the settings screen recorded, and jpeg builds a blank JPEG of
 * a given side. The read helper fetches stored uploads by URL so their bytes can be compared.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.feedback.ui.SendFeedback;
import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.R;

import org.androidpn.client.NotificationService;
import org.androidpn.client.ServiceManager;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import backend.State;

/** Profiles, profile photos, settings and the More tab. */
public class ProfileAndSettingsTest extends AppTest {

	/** Also slip A2: a common activity is dated by its start_time. */
	@Test
	public void anotherUsersProfileShowsWhatWeShareAndTheirCircleAndActsOnThem() throws Exception {
		State.User amy = signedIn("amy");
		State.User bob = backend.addUser("bob");
		State.User carl = backend.addUser("carl");
		bob.gender = 1;
		// School, location and hometown are set as JSON. Their fields appear space-joined in the
		// three profile lines.
		bob.school = new JSONObject().put("name", "Peking University").put("department", "Physics").put("year", 2010);
		bob.location = new JSONObject().put("province", "Beijing").put("city", "Beijing");
		bob.hometown = new JSONObject().put("province", "Sichuan").put("city", "Chengdu");
		// Two photo uploads produce the two carousel pages checked below.
		call(bob, "POST", "user_photos", "photo", new ByteArrayBody(jpeg(480), "photo.jpg"));
		call(bob, "POST", "user_photos", "photo", new ByteArrayBody(jpeg(480), "photo.jpg"));
		// Both circles are seeded. They share one member, which gives the common friends count of
		// 1 shown in the text.
		for (State.User u : new State.User[] {carl, backend.addUser("dan")})
			call(bob, "POST", "circles", "uid", String.valueOf(u.id));
		for (State.User u : new State.User[] {carl, bob})
			call(amy, "POST", "circles", "uid", String.valueOf(u.id));
		// The start is in seconds, ten days ahead, and the expected date line multiplies it back
		// to milliseconds.
		long start = System.currentTimeMillis() / 1000 + 10 * 86400;
		// The profiled user joins the viewer's activity, which makes it the one activity they have
		// in common.
		call(bob, "POST", "joinings", "aid", activity(amy, "Hike", start, "destination_address", "West Hill"));

		UserDetailActivity detail = start(UserDetailActivity.class, new Intent().putExtra("id", bob.id).putExtra("username", "bob"));
		await(() -> detail.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		assertEquals("Peking University Physics 2010", text(detail, R.id.tvSchool));
		assertEquals("Lives in: Beijing", text(detail, R.id.tvLocation));
		assertEquals("Hometown: Sichuan Chengdu", text(detail, R.id.tvHometown));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.layoutPages)).getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgActivity).getVisibility());
		assertEquals("1 activities together", text(detail, R.id.tvCommonActivities));
		assertEquals("Hike", text(detail, R.id.tvName));
		assertEquals("West Hill", text(detail, R.id.tvDestination));
		assertEquals("Date\uff1a" + DateFormat.format("yyyy-MM-dd", new Date(start * 1000)), text(detail, R.id.tvStartTime));
		assertEquals(detail.getString(R.string.format_common_friends, detail.getString(R.string.his), 1), text(detail, R.id.tvCommonFriends));
		GridView friends = detail.findViewById(R.id.gvCommonFriends);
		assertEquals(2, friends.getAdapter().getCount());
		assertEquals(View.VISIBLE, friends.getAdapter().getView(0, null, friends).findViewById(R.id.imgCommon).getVisibility());

		TextView viewCircle = detail.findViewById(R.id.btnViewCircle).findViewById(R.id.tvText);
		assertEquals(detail.getString(R.string.format_view_others_circle, detail.getString(R.string.his), 2), viewCircle.getText().toString());
		viewCircle.performClick();
		OthersCircleActivity circle = next(detail, OthersCircleActivity.class);
		await(() -> circle.getListAdapter() != null);
		assertEquals(detail.getString(R.string.format_others_circle, detail.getString(R.string.his)), text(circle, R.id.tvTitle));
		assertEquals(4, circle.getListAdapter().getCount());

		// The request button sends the profiled user a notification of type position.
		detail.findViewById(R.id.btnRequest).performClick();
		await(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.state.notifications.stream().anyMatch(n -> n.user == bob && n.type.equals("position")));
		// Removal needs confirmation. Afterwards the add button shows and the request button is
		// disabled. Adding again puts the user at the end of the circle list.
		detail.findViewById(R.id.btnRemoveFromCircle).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> detail.findViewById(R.id.btnAddToCircle).getVisibility() == View.VISIBLE);
		assertFalse(detail.findViewById(R.id.btnRequest).isEnabled());
		assertEquals(List.of(carl), amy.circle);
		detail.findViewById(R.id.btnAddToCircle).performClick();
		await(() -> detail.findViewById(R.id.btnRemoveFromCircle).getVisibility() == View.VISIBLE);
		assertEquals(List.of(carl, bob), amy.circle);

		detail.findViewById(R.id.btnSendMessage).performClick();
		assertEquals(bob.id, next(detail, ConversationActivity.class).getIntent().getIntExtra("user_id", 0));
	}

	@Test
	public void aProfileShowsAPercentSignAsItIs() throws Exception {
		State.User amy = signedIn("amy");
		// Percent signs in the user and activity names must appear in the text exactly as written.
		State.User bob = backend.addUser("bob 100%");
		call(bob, "POST", "joinings", "aid", activity(amy, "Hike 100%", State.now() + 3600));
		UserDetailActivity detail = start(UserDetailActivity.class, new Intent().putExtra("id", bob.id));
		await(() -> detail.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		assertEquals("bob 100%", text(detail, R.id.tvUsername));
		assertEquals("Hike 100%", text(detail, R.id.tvName));
	}

	@Test
	public void aPhotoCroppedFromTheGalleryIsUploadedAndJoinsMyCarousel() throws Exception {
		// The pick intent names an output file in EXTRA_OUTPUT. The test writes the cropped bytes
		// there before it returns RESULT_OK.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		State.User amy = signedIn("amy");
		UserDetailActivity me = start(UserDetailActivity.class, new Intent().putExtra("back", "More"));
		await(() -> me.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		assertEquals(me.getString(R.string.title_profile), text(me, R.id.tvTitle));
		View carousel = me.findViewById(R.id.carousel);
		// With no photos the carousel is gone; after the upload it must be visible with one page.
		assertEquals(View.GONE, carousel.getVisibility());

		me.findViewById(R.id.btnUpload).performClick();
		// Item 0 of the upload dialog leads to the GET_CONTENT pick intent, which asks for an
		// output width of 480.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(480, pick.getIntExtra("outputX", 0));
		byte[] cropped = jpeg(480);
		Files.write(Paths.get(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), cropped);
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent());
		await(() -> me.getString(R.string.prompt_upload_succeed).equals(ShadowToast.getTextOfLatestToast()));
		ViewGroup pages = me.findViewById(R.id.layoutPages);
		assertEquals(View.VISIBLE, carousel.getVisibility());
		assertEquals(1, pages.getChildCount());
		// The stored photo has two URLs. l returns the uploaded bytes unchanged, and t returns an
		// image 240 pixels wide, half of the 480 side.
		JSONObject held = call(amy, "GET", "users/" + amy.id).getJSONObject("data").getJSONArray("user_photos").getJSONObject(0);
		assertArrayEquals(cropped, read(held.getString("l")));
		assertEquals(240, ImageIO.read(new URL(held.getString("t"))).getWidth());

		// A refresh must keep one page, and clicking that page opens the photo viewer with the l
		// URL.
		me.findViewById(R.id.btnRefresh).performClick();
		await(() -> pages.getChildCount() == 1);
		pages.getChildAt(0).performClick();
		assertEquals(held.getString("l"), next(me, ViewPhotoActivity.class).getIntent().getStringExtra("url"));
	}

	/** The switches go to the stand-in, the preferences and the push client; email and telephone are revised. */
	@Test
	public void settingsSaveTheSwitchesOnPauseAndReviseEmailAndTelephone() throws Exception {
		State.User amy = signedIn("amy");
		// The controller is kept so the screen can be paused later; the switch values are checked
		// only after the pause.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
		SettingActivity settings = controller.get();
		// Notify and auto-in-circle are toggled; enter-to-send is left alone and must still be
		// true after the pause.
		settings.findViewById(R.id.chkNotify).performClick();
		settings.findViewById(R.id.chkAutoInCircle).performClick();

		SimpleReviseActivity email = revise(settings, R.id.layoutEmail);
		((EditText) email.findViewById(R.id.txtContent)).setText("amy@example.com");
		email.findViewById(R.id.btnOk).performClick();
		// back hands the revise result to the settings screen, which then shows the new email.
		back(settings, email);
		assertEquals("amy@example.com", text(settings, R.id.tvEmail));
		assertEquals("amy@example.com", amy.email);

		SimpleReviseActivity telephone = revise(settings, R.id.layoutTelephone);
		EditText number = telephone.findViewById(R.id.txtContent);
		// The ten-digit number is refused with a format toast and the screen stays open. The
		// eleven-digit number is accepted and the screen finishes.
		number.setText("2391234567");
		telephone.findViewById(R.id.btnOk).performClick();
		assertEquals(telephone.getString(R.string.prompt_telephone_format_incorrect), ShadowToast.getTextOfLatestToast());
		number.setText("13912345678");
		telephone.findViewById(R.id.btnOk).performClick();
		await(telephone::isFinishing);
		assertEquals("13912345678", amy.telephone);

		// The pause saves the backend flags, the notify and telephone entries in the default
		// preferences, and the push client's enabled flag. It also stops NotificationService.
		controller.pause();
		await(() -> !amy.notify);
		assertFalse(amy.autoInCircle);
		assertTrue(amy.enterToSend);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertFalse(prefs.getBoolean("notify", true));
		assertEquals("13912345678", prefs.getString("telephone", null));
		assertFalse(settings.getSharedPreferences(ServiceManager.PREFERENCES_NAME, 0).getBoolean(ServiceManager.SETTINGS_NOTIFICATION_ENABLED, true));
		assertEquals(NotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bindsASecondAccountThroughItsPageAndUnbindsIt() throws Exception {
		State.User amy = signedIn("amy");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The preferences start with a different provider, so unbinding must remove only the weibo
		// entry.
		prefs.edit().putString("providers", "renren").commit();
		SettingActivity settings = start(SettingActivity.class, new Intent());

		settings.findViewById(R.id.layoutWeibo).performClick();
		Intent bind = shadowOf(settings).getNextStartedActivityForResult().intent;
		BindingActivity binding = start(BindingActivity.class, bind);
		signInOnThePage(binding.findViewById(R.id.webView), "amy.w");
		assertTrue(binding.isFinishing());
		// The binding result is handed back. The row must then read as bound, and the backend maps
		// the provider-and-name key to the user.
		back(settings, binding);
		assertEquals(settings.getString(R.string.bound), text(settings, R.id.tvWeiboStatus));
		assertEquals(amy, backend.state.accounts.get("weibo|amy.w"));

		// Clicking a bound row offers to unbind it. Confirming removes the account from the
		// backend and the provider from the preferences.
		settings.findViewById(R.id.layoutWeibo).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> settings.getString(R.string.prompt_account_unbound).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(settings.getString(R.string.not_bound), text(settings, R.id.tvWeiboStatus));
		assertFalse(backend.state.accounts.containsKey("weibo|amy.w"));
		assertFalse(prefs.getString("providers", "").contains("weibo"));
	}

	@Test
	public void theBindingPageIsOpenedOverHttps() {
		signedIn("amy");
		// With the server property cleared, the URL the page loads must still start with https.
		System.clearProperty("dougua.server");
		BindingActivity binding = start(BindingActivity.class, new Intent().putExtra("provider", "weibo"));
		assertTrue(shadowOf((WebView) binding.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("https://"));
	}

	@Test
	public void theMoreTabOpensMyProfileSettingsAndFeedbackAndShowsTheVersion() {
		signedIn("amy");
		// The footer shows the version. Rows 0, 1 and 3 open the profile, the settings and the
		// feedback screens, and the profile opened here shows the More back label.
		MoreActivity more = tab(start(MainActivity.class, new Intent()), "more", MoreActivity.class);
		assertEquals("Dougua 1.0", text(more, R.id.txtFooter));
		shadowOf(more.getListView()).performItemClick(0);
		assertEquals(more.getString(R.string.back_more), text(next(more, UserDetailActivity.class), R.id.btnBack));
		shadowOf(more.getListView()).performItemClick(1);
		next(more, SettingActivity.class);
		shadowOf(more.getListView()).performItemClick(3);
		next(more, SendFeedback.class);
	}

	/** Opens the revise screen of a settings row, as the settings screen asked for it. */
	private static SimpleReviseActivity revise(SettingActivity settings, int row) {
		settings.findViewById(row).performClick();
		// The intent comes from the settings screen's recorded start-for-result, so the revise
		// screen gets exactly the extras that were asked for.
		return start(SimpleReviseActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
	}

	private static byte[] read(String url) throws Exception {
		// try-with-resources closes the stream once all its bytes are read.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A square JPEG of that side. */
	private static byte[] jpeg(int side) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of that size is encoded as JPEG; only the size matters to the checks.
		ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

}
