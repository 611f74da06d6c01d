/*
 * Drives the conversation screens in Robolectric against the backend that AppTest provides, with
 * amy signed in and bob registered before every test. Each test sets up server data through call
 * and the say and conversation helpers, starts an activity, then polls with await until an adapter
 * count or a row view reaches the expected state, because loads and sends finish off the main
 * thread. Afterwards it reads the same data back from the server to check what the app sent. Rows
 * are fetched again through freshRow after each change, since the adapter rebuilds them. Some
 * tests hold the lock on backend.state so that the screen can be checked on cached content before
 * any answer arrives.
 */
package com.seltanex.dougua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.AppTest;
import com.seltanex.dougua.R;
import com.seltanex.dougua.controls.AudioRecorder;
import com.seltanex.dougua.models.Message;

import org.androidpn.client.NotificationService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.State;

/** Conversations and private messages. */
public class ConversationsTest extends AppTest {
	/**
	 * The signed-in user. The app's requests run with this user's token.
	 */
	private State.User me;
	/**
	 * The other side of every conversation. Server calls made as bob act like a second client.
	 */
	private State.User bob;

	/**
	 * Runs before each test, so every test starts with no conversation between amy and bob.
	 */
	@Before
	public void amySignedInAndBob() {
		me = signedIn("amy");
		bob = backend.addUser("bob");
	}

	@Test
	public void theListShowsAConversationOpensItDeletesItAndOffersANewMessage() throws Exception {
		// Bob writes before the list opens, so the first load already holds one row that amy has
		// not read.
		say(bob, conversation(bob, me), "Hi amy");

		// The conversation list is a tab inside the notification host, and tab returns the child
		// activity shown under the tag "conversation".
		NotificationHostActivity host = start(NotificationHostActivity.class, new Intent());
		ConversationListActivity list = tab(host, "conversation", ConversationListActivity.class);
		await(() -> list.getListAdapter().getCount() == 1);
		View row = freshRow(list, 0);
		assertEquals("bob", text(row, R.id.tvUsername));
		assertTrue(text(row, R.id.tvContent).endsWith("Hi amy"));
		// imgNew is visible because amy has not yet read bob's message.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgNew).getVisibility());

		// Tapping the row opens the chat, and the chat must load the one message before the delete
		// runs.
		shadowOf(list.getListView()).performItemClick(0);
		ConversationActivity chat = next(list, ConversationActivity.class);
		await(() -> chat.getListAdapter().getCount() == 1);

		// The delete starts from the list's long-press menu. The toast and the server's empty list
		// both show that it went through.
		longPressAndConfirm(list, 0);
		await(() -> list.getListAdapter().getCount() == 0);
		assertEquals(list.getString(R.string.prompt_conversation_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, call(me, "GET", "conversations").getJSONArray("data").length());

		// With the list empty, the write button still leads to the circle screen, where a new
		// conversation is started.
		list.findViewById(R.id.writeMessage).performClick();
		assertEquals(ConversationCircleActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void writingToAUserStartsAConversationThatBothSidesSee() throws Exception {
		// Opening by user_id with no conversation yet: the tip shows, and the app's request makes
		// the server create the conversation.
		ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
				new Intent().putExtra("user_id", bob.id).putExtra("username", "bob")).setup();
		ConversationActivity chat = controller.get();
		TextView tip = chat.findViewById(R.id.tvTip);
		await(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals("No messages with bob yet.", tip.getText().toString());
		// Asking again as bob returns the id the app's request created, and the chat's
		// notification filter names that conversation's URI.
		int cid = conversation(bob, me);
		assertEquals("dougua://conversations/" + cid, NotificationService.getNotificationFilter());

		((TextView) chat.findViewById(R.id.txtContent)).setText("Hello bob");
		chat.findViewById(R.id.btnSend).performClick();
		// The progress bar appears as soon as send is tapped and goes away only once the server
		// confirms the message.
		assertEquals(View.VISIBLE, freshRow(chat, 0).findViewById(R.id.pgb).getVisibility());
		await(() -> freshRow(chat, 0).findViewById(R.id.pgb).getVisibility() == View.GONE);
		// The send counts as one unread message for bob, and his conversation list shows it as not
		// read.
		assertEquals(1, call(bob, "GET", "notifications/unread_count").getJSONObject("data").getInt("msg"));
		JSONObject seen = call(bob, "GET", "conversations").getJSONArray("data").getJSONObject(0);
		assertEquals("Hello bob", seen.getString("content"));
		assertFalse(seen.getBoolean("read"));

		// Bob's reply reaches the open chat through its periodic pull, not through any action on
		// the screen.
		say(bob, cid, "Hi amy");
		await(() -> chat.getListAdapter().getCount() == 2);
		assertEquals("Hi amy", text(freshRow(chat, 1), R.id.tvContent));

		// Leaving and pausing the chat clears the notification filter.
		chat.onBackPressed();
		controller.pause();
		assertNull(NotificationService.getNotificationFilter());
	}

	@Test
	public void reopeningByIdShowsTheCacheFirstThenOnlyNewMessagesAndDeletesOne() throws Exception {
		// The conversation is created, and given one message, before the chat is ever opened.
		int cid = conversation(bob, me);
		say(bob, cid, "One");
		Intent byId = new Intent().putExtra("id", cid).putExtra("username", "bob");
		// The first opening loads "One" and is then destroyed, leaving its messages cached for the
		// next opening by the same id.
		ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class, byId).setup();
		await(() -> first.get().getListAdapter().getCount() == 1);
		first.pause().stop().destroy();

		say(bob, cid, "Two");
		ConversationActivity chat;
		// While the lock is held the server cannot answer, so the count of 1 read here comes only
		// from the cache.
		synchronized (backend.state) { // the stand-in answers once this block ends
			chat = start(ConversationActivity.class, byId);
			assertEquals(1, chat.getListAdapter().getCount());
		}
		// After the lock is released only the new message is added. A count of 2, not 3, shows the
		// cached "One" was not loaded a second time.
		await(() -> chat.getListAdapter().getCount() == 2);
		assertEquals("Two", text(freshRow(chat, 1), R.id.tvContent));

		// Row 0 is "One", so after the delete the server keeps only "Two".
		longPressAndConfirm(chat, 0);
		await(() -> chat.getListAdapter().getCount() == 1);
		JSONArray left = call(me, "GET", "messages", "cid", String.valueOf(cid)).getJSONObject("data").getJSONArray("list");
		assertEquals(1, left.length());
		assertEquals("Two", left.getJSONObject(0).getString("content"));
	}

	@Test
	public void aVoiceMessageWithoutItsFileFailsAndIsSentAgain() throws Exception {
		// The recorder needs mounted external storage before the voice controls are enabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConversationActivity chat = start(ConversationActivity.class, new Intent().putExtra("user_id", bob.id));
		await(() -> chat.findViewById(R.id.record_bg).isEnabled());
		// btnChange switches the input from text to voice, showing the record button.
		chat.findViewById(R.id.btnChange).performClick();
		// Holding for 2000 ms gives the recording a duration of 2000, which the server later
		// stores as extra.
		press(chat.findViewById(R.id.btnRecord), 2000);

		// Robolectric's recorder writes no file, so the upload fails and the row offers to resend.
		await(() -> freshRow(chat, 0).findViewById(R.id.imgFail).getVisibility() == View.VISIBLE);
		assertEquals(chat.getString(R.string.prompt_send_failed), ShadowToast.getTextOfLatestToast());
		Message voice = (Message) chat.getListAdapter().getItem(0);
		// The message keeps its local file path as content. Writing bytes there gives the resend a
		// file to upload.
		Files.write(Paths.get(voice.getContent()), new byte[] { 1, 2, 3, 4 });
		View row = freshRow(chat, 0);
		row.findViewById(R.id.imgFail).performClick();
		// A resend shows the progress bar again until the upload and the message send finish.
		assertEquals(View.VISIBLE, freshRow(chat, 0).findViewById(R.id.pgb).getVisibility());
		await(() -> voice.sent);

		JSONObject heard = call(bob, "GET", "messages", "uid", String.valueOf(me.id)).getJSONObject("data")
				.getJSONArray("list").getJSONObject(0);
		assertEquals("voice", heard.getString("type"));
		assertEquals(2000, heard.getInt("extra"));
		// Once sent, the content is the server's file URL in place of the local path.
		assertTrue(heard.getString("content").startsWith(backend.url() + "/files/"));
	}

	@Test
	public void twoMessagesSentWithinOneSecondAreBothConfirmed() throws Exception {
		ConversationActivity chat = start(ConversationActivity.class, new Intent().putExtra("user_id", bob.id));
		await(() -> chat.findViewById(R.id.btnSend).isEnabled());
		// Both sends run in the same turn of the loop, so they fall within the same second.
		for (String text : new String[] { "One", "Two" }) {
			((TextView) chat.findViewById(R.id.txtContent)).setText(text);
			chat.findViewById(R.id.btnSend).performClick();
		}
		await(() -> ((Message) chat.getListAdapter().getItem(0)).sent && ((Message) chat.getListAdapter().getItem(1)).sent);
	}

	/** The recorder stops when the press is lifted, and when a scrolling parent takes it away. */
	@Test
	public void aRecordingEndsWhenThePressIsLiftedOrTakenAway() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConversationActivity chat = start(ConversationActivity.class, new Intent().putExtra("user_id", bob.id));
		// A second recorder is bound to the same button and duration view, and it is the one
		// checked.
		AudioRecorder recorder = new AudioRecorder(chat, chat, R.id.btnRecord, R.id.tvRecordDuration);
		View record = chat.findViewById(R.id.btnRecord);
		// UP ends the press normally, and CANCEL is what a parent that takes the gesture sends.
		for (int end : new int[] { MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL }) {
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// Moving the main looper's clock forward one second is what gives the duration of 1000
			// checked below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(recorder.isRecording());
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0, 0, 0));
			assertFalse(recorder.isRecording());
			// The duration label is hidden again as soon as recording stops.
			assertEquals(View.GONE, chat.findViewById(R.id.tvRecordDuration).getVisibility());
			assertEquals(1000, recorder.getDuration());
		}
	}

	/** B10: the second message, sent within a minute of the first, shows no time of its own. */
	@Test
	public void aMessageWithinAMinuteOfThePreviousOneShowsNoTime() throws Exception {
		int cid = conversation(bob, me);
		// Both messages are posted within moments of each other, so they are well under a minute
		// apart.
		say(bob, cid, "One");
		say(bob, cid, "Two");
		ConversationActivity chat = start(ConversationActivity.class, new Intent().putExtra("id", cid));
		await(() -> chat.getListAdapter().getCount() == 2);
		// The first row always shows its time, and the second hides it because the gap is under a
		// minute.
		assertEquals(View.VISIBLE, freshRow(chat, 0).findViewById(R.id.tvSendTime).getVisibility());
		assertEquals(View.GONE, freshRow(chat, 1).findViewById(R.id.tvSendTime).getVisibility());
	}

	/** The chat asks for new messages every 4 s: a quick pause keeps it to one loop, and a failed ask does not end it. */
	@Test
	public void theChatKeepsOnePullGoingThroughAQuickPauseAndAFailedPull() throws Exception {
		int cid = conversation(bob, me);
		say(bob, cid, "One");
		ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
				new Intent().putExtra("id", cid)).setup();
		ConversationActivity chat = controller.get();
		await(() -> chat.getListAdapter().getCount() == 1);
		// A quick pause and resume must not leave two pull loops running.
		controller.pause().resume();
		// Waits until no pull is in flight, so that the next pulls start from a settled state.
		await(() -> !chat.isPulling);
		say(bob, cid, "Two");
		// Holding the lock while the clock moves 4.1 s lets every pull due in that span start
		// before any is answered. Two loops would each add "Two", giving a count of 3.
		synchronized (backend.state) { // the pulls due in the next 4 s all ask before any is answered
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		}
		await(() -> chat.getListAdapter().getCount() > 1);
		// The sleep and idle let any late pull result be handled before the count is checked
		// again.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, chat.getListAdapter().getCount());

		// Pointing the server property at a path that does not exist makes the pulls fail, and the
		// failure reaches the UI as a toast.
		System.setProperty("dougua.server", backend.url() + "/down");
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("no such call"));
		// Once the address is restored, "Three" arriving shows the loop kept going after the
		// failure.
		System.setProperty("dougua.server", backend.url());
		say(bob, cid, "Three");
		await(() -> chat.getListAdapter().getCount() == 3);
	}

	/** from's conversation with to, which the stand-in starts on the first look. */
	private int conversation(State.User from, State.User to) throws Exception {
		// Reads data.id from the message list requested by user id, so the same two users always
		// map to one conversation id.
		return call(from, "GET", "messages", "uid", String.valueOf(to.id)).getJSONObject("data").getInt("id");
	}

	private void say(State.User from, int cid, String text) throws Exception {
		// Posts one text message as from. Every call adds exactly one message, and the tests count
		// on that.
		call(from, "POST", "messages", "cid", String.valueOf(cid), "text", text, "sno", "1");
	}

	/** Long-presses the row, picks the context menu's one item and confirms. */
	private static void longPressAndConfirm(ListActivity list, int position) {
		ListView view = list.getListView();
		// getChildAt uses position as a child index, so this holds only while the list is not
		// scrolled.
		await(() -> view.getChildAt(position) != null);
		assertTrue(view.getChildAt(position).performLongClick());
		// Idling lets the context menu dialog be built and shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is now the confirmation that the menu item opened, and BUTTON_POSITIVE
		// confirms the delete.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
	}
}
