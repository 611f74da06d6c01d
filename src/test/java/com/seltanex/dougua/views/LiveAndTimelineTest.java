/*
 * Exercises an activity's feed, comment and photo screens and its timeline in Robolectric against
 * the backend. Before each test amy creates an activity that bob joins, so that bob can post to
 * it. Posts are made through multipart calls with ByteArrayBody for pictures and audio, and
 * posts() reads the server's view back, newest first, to check what the app sent. The row helpers
 * idle the main looper and allow for header rows and scrolling before reading a child view.
 * Several tests hold the lock on backend.state so that the screens must show cached content or act
 * before any answer arrives.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.FirstItemInformableListView;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.models.Timeline;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import backend.State;

/**
 * The live and timeline tabs of an activity: the feed, posting, likes, comments, photos and the
 * discussion. Pictures are decoded natively: Robolectric's legacy decoder makes up a bitmap for
 * any path, so the app's image cache would always seem to hit.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveAndTimelineTest extends AppTest {
	/**
	 * Creator of the activity and the signed-in user.
	 */
	private State.User amy;
	/**
	 * A member who posts, comments and is mentioned.
	 */
	private State.User bob;
	/**
	 * The id of amy's activity, which every call here is scoped to.
	 */
	private int aid;

	@Before
	public void activityOfAmyWithBob() throws Exception {
		// Recording, picture saving and the image cache all need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		amy = signedIn("amy");
		bob = backend.addUser("bob");
		aid = activity(amy, "Hike", State.now() + 3600, "last_time", 240);
		// Bob joins so that his posts and timeline messages are accepted.
		call(bob, "POST", "joinings", "aid", String.valueOf(aid));
	}

	@Test
	public void feedShowsTheFeaturedPictureAndEachKindOfPostRefreshesAndLikes() throws Exception {
		int picture = call(bob, "POST", "lives", "aid", aid, "picture", new ByteArrayBody(png(400, 300), "hill.png"), "description", "The hill")
				.getJSONObject("data").getInt("id");
		// The like is on the picture, so the featured picture shows a like count of 1.
		call(bob, "POST", "likes", "lid", String.valueOf(picture));
		call(bob, "POST", "lives", "aid", aid, "audio", new ByteArrayBody(new byte[] {1, 2, 3}, "hi.3gp"), "audio_duration", "2000", "description", "Hi all");
		LiveActivity live = feed();
		await(() -> live.getListAdapter().getCount() == 2);
		assertEquals("1", text(live, R.id.tvLikeCount));
		// width reads the decoded bitmap, so this waits until the real picture has replaced the
		// placeholder.
		await(() -> width(live.findViewById(R.id.imgSelectedPicture)) == 240);

		call(bob, "POST", "lives", "aid", String.valueOf(aid), "text", "Almost there", "share", "");
		live.findViewById(R.id.btnRefresh).performClick();
		await(() -> live.getListAdapter().getCount() == 3);
		// After refresh the feed is newest first: the text post, then the voice post, then the
		// picture.
		assertEquals("Almost there", text(row(live, 0), R.id.tvContent));
		assertEquals("Hi all", text(row(live, 1), R.id.tvContent));
		assertEquals(View.VISIBLE, row(live, 1).findViewById(R.id.player).getVisibility());
		assertEquals("The hill", text(row(live, 2), R.id.tvContent));
		assertEquals(View.VISIBLE, row(live, 2).findViewById(R.id.imgPicture).getVisibility());

		// The like toggles: one tap gives a count of 1 and like true, a second tap gives 0.
		row(live, 0).findViewById(R.id.imgLike).performClick();
		await(() -> text(row(live, 0), R.id.tvLikeCount).equals("1"));
		assertTrue(posts().getJSONObject(0).getBoolean("like"));
		row(live, 0).findViewById(R.id.imgLike).performClick();
		await(() -> text(row(live, 0), R.id.tvLikeCount).equals("0"));
		assertEquals(0, posts().getJSONObject(0).getInt("like_count"));
	}

	/** The voice post also checks slip A1: its text is its description, not its share list. */
	@Test
	public void postsTextVoiceAndARotatedPictureFromTheGalleryThatThenShowInTheFeed() throws Exception {
		// Only renren is stored as a bound provider, so ticking weibo below brings up the
		// not-bound dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("providers", "renren").commit();
		LiveActivity live = feed();
		View panel = live.findViewById(R.id.dailPanel);
		await(() -> panel.getVisibility() == View.VISIBLE);

		panel.findViewById(R.id.imgText).performClick();
		PostLiveActivity text = next(live, PostLiveActivity.class);
		((EditText) text.findViewById(R.id.txtContent)).setText("Almost there");
		text.findViewById(R.id.btnSend).performClick();
		await(text::isFinishing);

		panel.findViewById(R.id.imgVoice).performClick();
		PostLiveActivity voice = next(live, PostLiveActivity.class);
		record(voice, 1500);
		((EditText) voice.findViewById(R.id.txtContent)).setText("Hear the river");
		voice.findViewById(R.id.chkWeibo).performClick();
		assertEquals(voice.getString(R.string.dlg_not_binding_provider, voice.getString(R.string.weibo)),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		voice.findViewById(R.id.btnSend).performClick();
		// A voice post finishes at once on send, while the text post above is awaited.
		assertTrue(voice.isFinishing());

		panel.findViewById(R.id.imgPicture).performClick();
		// Item 0 of the picture dialog picks from the gallery through ACTION_GET_CONTENT.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(live).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hill.png");
		// A 400 by 300 picture is written and returned as the pick result.
		Files.write(photo.toPath(), png(400, 300));
		shadowOf(live).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		PostLiveActivity picture = next(live, PostLiveActivity.class);
		// One clockwise rotation makes the uploaded original 300 wide and 400 high, stored as a
		// JPEG.
		picture.findViewById(R.id.btnRotateClock).performClick();
		picture.findViewById(R.id.btnSend).performClick();

		// The three posts are sent in the background, so the feed is refreshed only once the
		// server holds them all.
		await(() -> posts().length() == 3);
		live.findViewById(R.id.btnRefresh).performClick();
		await(() -> live.getListAdapter().getCount() == 3);
		assertEquals("Hear the river", text(row(live, 1), R.id.tvContent));
		assertEquals("Almost there", text(row(live, 2), R.id.tvContent));
		JSONArray held = posts();
		JSONObject sent = held.getJSONObject(0);
		assertEquals("picture", sent.getString("type"));
		assertTrue(sent.getString("original").endsWith(".jpg"));
		BufferedImage original = ImageIO.read(new URL(sent.getString("original")));
		assertEquals(300, original.getWidth());
		assertEquals(400, original.getHeight());
		// The voice post stores its length in extra, at least the 1500 ms it was recorded.
		assertTrue(held.getJSONObject(1).getInt("extra") >= 1500);
	}

	@Test
	public void commentsLikesThePhotoAndItsDownloadOpenFromAPictureInTheFeed() throws Exception {
		byte[] png = png(400, 300);
		int lid = call(bob, "POST", "lives", "aid", aid, "picture", new ByteArrayBody(png, "hill.png"), "description", "The hill").getJSONObject("data").getInt("id");
		call(bob, "POST", "comments", "lid", String.valueOf(lid), "content", "Nice view");
		CommentActivity comments = openComments();
		View send = comments.findViewById(R.id.btnSend);
		assertEquals(1, comments.getListAdapter().getCount());
		// The comment list has a header at position 0, so the first comment is at position 1.
		assertTrue(text(row(comments.getListView(), 1), R.id.tvContent).endsWith("Nice view"));

		comments.findViewById(R.id.imgLike).performClick();
		await(() -> text(comments, R.id.tvLikeCount).equals("1"));

		comments.findViewById(R.id.imgPicture).performClick();
		ViewPhotoActivity photo = next(comments, ViewPhotoActivity.class);
		// The photo view's title bar hides once it is shown, and the picture then shows at a width
		// of 240.
		await(() -> photo.findViewById(R.id.layoutTitle).getVisibility() == View.GONE);
		assertEquals(240, width(photo.findViewById(R.id.img)));

		comments.findViewById(R.id.imgMore).performClick();
		// Item 1 of the more menu saves the picture to a Dougua folder on external storage.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		File gallery = new File(Environment.getExternalStorageDirectory(), "Dougua");
		await(() -> ShadowToast.getTextOfLatestToast().startsWith(comments.getString(R.string.format_picture_saved_to, gallery)));
		// The saved file has the same bytes as the upload, so the original is stored without being
		// encoded again.
		assertArrayEquals(png, Files.readAllBytes(gallery.listFiles()[0].toPath()));

		((EditText) comments.findViewById(R.id.txtContent)).setText("Coming too");
		send.performClick();
		await(comments::isFinishing);
		JSONObject post = posts().getJSONObject(0);
		// The new comment makes two, and ccontent holds the latest one.
		assertEquals(2, post.getInt("comment_count"));
		assertEquals("Coming too", post.getString("ccontent"));
		assertEquals(1, post.getInt("like_count"));
	}

	@Test
	public void aCommentThatFailsToSendCanBeSentAgain() throws Exception {
		call(bob, "POST", "lives", "aid", String.valueOf(aid), "text", "Almost there", "share", "");
		CommentActivity comments = openComments();
		View send = comments.findViewById(R.id.btnSend);
		((EditText) comments.findViewById(R.id.txtContent)).setText("Coming too");
		// With the backend stopped, the send fails.
		backend.stop();
		send.performClick();
		await(() -> comments.findViewById(R.id.pgb).getVisibility() == View.GONE);
		// After the failure the send button is enabled again, so the comment can be sent once
		// more.
		assertTrue(send.isEnabled());
	}

	/** Slip B20: with the footer at the top the clock goes back to when the activity was made. */
	@Test
	public void theClockFollowsTheTopPostAndShowsTheActivitysCreationAtTheFooter() throws Exception {
		State.Activity activity = backend.state.activity(aid);
		// The activity's creation is moved back 2 days and 3 hours, 183600 s, so its time differs
		// from the post's.
		activity.createdAt -= 2 * 86400 + 3 * 3600;
		call(bob, "POST", "lives", "aid", String.valueOf(aid), "text", "Almost there", "share", "");
		LiveActivity live = feed();
		await(() -> live.getListAdapter().getCount() == 1);
		FirstItemInformableListView list = (FirstItemInformableListView) live.getListView();
		// onScroll with a first visible item of 1 of 3 puts the post at the top, and the clock
		// shows the post's time.
		list.onScroll(list, 1, 2, 3);
		String post = text(live, R.id.tvDatetime);
		// With the first visible item at 2, the footer is at the top and the clock shows when the
		// activity was created.
		list.onScroll(list, 2, 1, 3);
		assertNotEquals(post, text(live, R.id.tvDatetime));
		assertTrue(text(live, R.id.tvDatetime).contains(DateFormat.format("kk:mm", new Date(activity.createdAt * 1000))));
	}

	@Test
	public void timelineShowsItsCacheThenPollsSendsWithMentionsAndResendsAFailedVoice() throws Exception {
		State.User cat = backend.addUser("cat");
		call(cat, "POST", "joinings", "aid", String.valueOf(aid));
		say(bob, "Hello");
		ActivityHost host = start(ActivityHost.class, new Intent().putExtra("id", aid).putExtra("action", "timeline"));
		TimelineActivity earlier = tab(host, "timeline", TimelineActivity.class);
		// The first opening of the tab loads "Hello" and caches it for the next one.
		await(() -> earlier.getListAdapter().getCount() == 1);
		say(bob, "Where are you");
		TimelineActivity timeline;
		// With the lock held, the reopened tab can show only its cached row.
		synchronized (backend.state) { // the stand-in answers nothing meanwhile: the screen shows its cache
			timeline = tab(host, "timeline", TimelineActivity.class);
			assertEquals(1, timeline.getListAdapter().getCount());
		}
		ListView list = timeline.getListView();
		// After the lock is released, only the newer message is added, and later ones arrive by
		// polling.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Where are you", ((Timeline) list.getAdapter().getItem(1)).getContent());
		say(cat, "Here");
		await(() -> list.getAdapter().getCount() == 3);

		// Tapping @ on bob's row adds him as a mention.
		row(list, 0).findViewById(R.id.imgAt).performClick();
		timeline.findViewById(R.id.btnSelectUsers).performClick();
		AtJoiningsActivity at = next(timeline, AtJoiningsActivity.class);
		// The picker lists the two other members, and row 1 is cat.
		await(() -> at.getListAdapter() != null && at.getListAdapter().getCount() == 2);
		shadowOf(at.getListView()).performItemClick(1);
		at.findViewById(R.id.btnDone).performClick();
		back(timeline, at);
		GridView chips = timeline.findViewById(R.id.gridAtList);
		assertEquals("cat", text(row(chips, 1), R.id.tvUsername));
		((EditText) timeline.findViewById(R.id.txtContent)).setText("On my way");
		timeline.findViewById(R.id.btnSend).performClick();
		assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.pgb).getVisibility());
		await(() -> ((Timeline) list.getAdapter().getItem(3)).sent);
		// Both mentions are put in front of the text in the order they were chosen.
		assertEquals("@bob @cat On my way", text(row(list, 3), R.id.tvContent));
		// Each mentioned user gets a timeline notification that links to this activity's timeline.
		for (State.User mentioned : new State.User[] {bob, cat})
			assertTrue(backend.state.notifications.stream().anyMatch(n -> n.user == mentioned && n.type.equals("timeline")
					&& n.uri.equals("dougua://activities/" + aid + "/timeline") && n.content.endsWith("On my way")));

		// A send's sno is its second, and a reply goes to the first item of its sno: the voice waits for the next second.
		long second = System.currentTimeMillis() / 1000;
		await(() -> System.currentTimeMillis() / 1000 > second);
		timeline.findViewById(R.id.btnChange).performClick();
		// The recorder writes no file, so the voice send fails and the item is marked for retry.
		press(timeline.findViewById(R.id.btnRecord), 1000);
		Timeline voice = (Timeline) list.getAdapter().getItem(4);
		await(() -> voice.retry);
		assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.imgFail).getVisibility());
		// Writing bytes at the item's local path gives the retry a file to upload.
		Files.write(new File(voice.getContent()).toPath(), new byte[] {1, 2, 3});
		row(list, 4).findViewById(R.id.imgFail).performClick();
		await(() -> voice.sent);
		// Asking from ts 0 returns the whole timeline, and item 4 is the voice that was resent.
		JSONArray all = call(amy, "GET", "timelines", "aid", String.valueOf(aid), "ts", "0", "m", "true").getJSONArray("data");
		assertEquals("voice", all.getJSONObject(4).getString("type"));
	}

	/** A picture view, as in a reused row, given a second picture before the first has loaded. */
	@Test
	public void aPictureViewShowsTheLastPictureItWasGiven() throws Exception {
		// The posts come back newest first: index 0 is the tall 100 wide picture, index 1 the wide
		// one.
		call(bob, "POST", "lives", "aid", aid, "picture", new ByteArrayBody(png(400, 300), "wide.png"), "description", "Wide");
		call(bob, "POST", "lives", "aid", aid, "picture", new ByteArrayBody(png(100, 200), "tall.png"), "description", "Tall");
		JSONArray held = posts();
		ImagePlus view = new ImagePlus(RuntimeEnvironment.getApplication(), R.drawable.photo, R.drawable.photo_failed);
		// The wide picture is asked for first and the tall one last, so the tall one must win even
		// if the wide one loads later.
		view.setImageDrawable(held.getJSONObject(1).getString("original"));
		view.setImageDrawable(held.getJSONObject(0).getString("original"));
		Thread.sleep(1000); // both loads end before either result is handled
		await(() -> width(view) == 100);
		// Idling handles any result still queued, and the width must still be 100.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, width(view));
	}

	@Test
	public void doneBeforeTheJoiningsLoadMentionsNoOne() {
		AtJoiningsActivity at;
		// Done is tapped while the lock still keeps the joinings from loading.
		synchronized (backend.state) { // the stand-in answers nothing meanwhile
			at = start(AtJoiningsActivity.class, new Intent().putExtra("id", aid));
			at.findViewById(R.id.btnDone).performClick();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(at).getResultCode());
		// The result is an empty ids array, not a missing extra.
		assertEquals(0, shadowOf(at).getResultIntent().getIntArrayExtra("ids").length);
	}

	/** user says text in the timeline, as another client would. */
	private void say(State.User user, String text) throws Exception {
		// Uses a fixed sno of 1, like a client that has sent nothing else.
		call(user, "POST", "timelines", "aid", String.valueOf(aid), "text", text, "sno", "1");
	}

	private LiveActivity feed() {
		// Opens the activity host by id and returns its live tab, the default when no action is
		// given.
		return tab(start(ActivityHost.class, new Intent().putExtra("id", aid)), "live", LiveActivity.class);
	}

	/** Taps the feed's one post and waits until its comment screen can send. */
	private CommentActivity openComments() {
		LiveActivity live = feed();
		await(() -> live.getListAdapter().getCount() == 1);
		// Position 1 is the post, because position 0 is the header.
		shadowOf(live.getListView()).performItemClick(1);
		CommentActivity comments = next(live, CommentActivity.class);
		View send = comments.findViewById(R.id.btnSend);
		await(send::isEnabled);
		return comments;
	}

	/** The row of the post at position, below the header. */
	private static View row(LiveActivity live, int position) {
		// Adds 1 to skip the feed's header row.
		return row(live.getListView(), position + 1);
	}

	/** The row at position, once laid out. */
	private static View row(AbsListView list, int position) {
		// Idling first runs pending layout and handlers. Subtracting the first visible position
		// turns a list position into a child index, which is null if that row is off screen.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The width of the bitmap an image view shows, 0 for another drawable. */
	private static int width(ImageView view) {
		// Returns 0 for the placeholder and failure drawables, so a width check waits for the real
		// picture.
		return view.getDrawable() instanceof BitmapDrawable bitmap ? bitmap.getBitmap().getWidth() : 0;
	}

	/** A PNG of that size. */
	private static byte[] png(int width, int height) {
		// A solid green bitmap is compressed to PNG, and for PNG the quality of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The feed as the stand-in now holds it, newest first. */
	private JSONArray posts() {
		// Checked exceptions are wrapped in AssertionError so that posts() can be called inside
		// await conditions.
		try {
			return call(amy, "GET", "lives", "aid", String.valueOf(aid)).getJSONObject("data").getJSONArray("list");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
