/*
 * Runs DataAccess against the Robolectric application's database, storing activities, messages,
 * timelines, entities and notifications and reading them back under their rules. Times are Unix
 * seconds counted from now. The helpers build models from JSON, and each activity gets a one-hour
 * span ending at end.
 */
package com.seltanex.dougua.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Message;
import com.seltanex.dougua.models.Notification;
import com.seltanex.dougua.models.SimpleConversation;
import com.seltanex.dougua.models.Timeline;
import com.seltanex.dougua.models.TimelineCollection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The local cache: what is stored is read back under its rules, and clearAllDbs empties it. */
@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {
	private final DataAccess db = new DataAccess(RuntimeEnvironment.getApplication());
	private final long now = System.currentTimeMillis() / 1000;

	@Test
	public void ownActivitiesStayADayPastTheirEndOthersOnlyUntilIt() throws Exception {
		// These are added before the replace below, which drops them: Old never lists again and
		// getActivity(1) gives null.
		db.addActivities(Arrays.asList(activity(1, "mine", "Old", now - 7200), activity(2, "invited", "Gone", now - 60)));
		// Ended is own and two hours past its end, so it stays within the day's grace. Long ago is
		// 25 hours past and drops, Over is someone else's invite a minute past its end and drops,
		// and Open has not ended.
		db.replaceActivities(Arrays.asList(activity(3, "mine", "Ended", now - 7200), activity(4, "joined", "Long ago", now - 90000),
				activity(5, "invited", "Over", now - 60), activity(6, "public", "Open", now + 3600)));
		// Adding an id that already exists leaves the stored row as it was, so 6 keeps the name
		// Open, while 7 is new and listed.
		db.addActivities(Arrays.asList(activity(6, "public", "Changed", now + 3600), activity(7, "joined", "New", now + 60)));
		assertEquals(set("New", "Open", "Ended"), names(db.getActivities()));

		Activity open = db.getActivity(6);
		open.setType(Activity.TYPE_JOINED);
		open.setEndTime(new java.util.Date((now - 3600) * 1000));
		// updateActivity does rewrite the row, and as a joined activity one hour past its end,
		// Open still lists within the day's grace.
		db.updateActivity(open);
		assertEquals(Activity.TYPE_JOINED, db.getActivity(6).getType());
		assertEquals(set("New", "Open", "Ended"), names(db.getActivities()));
		assertNull(db.getActivity(1));
	}

	@Test
	public void eachCacheReadsBackItsRowsUntilClearAllDbs() throws Exception {
		// The message with id 0 does not come back, and the rest read back in ascending id order.
		// The conversation is found by user 42 with id 0, or by id 9 with user 0.
		db.addMessages(9, 42, 500, Arrays.asList(message(12, "Two"), message(0, "Unsent"), message(11, "One")));
		SimpleConversation withUser = db.getConversation(0, 42);
		assertEquals(9, withUser.id);
		assertEquals(500, withUser.ts);
		assertEquals(Arrays.asList("One", "Two"), contents(withUser.messages));
		db.deleteMessage(11);
		assertEquals(Arrays.asList("Two"), contents(db.getConversation(9, 0).messages));
		// An unknown user gives null, not an empty conversation.
		assertNull(db.getConversation(0, 43));

		// After three adds under key 3, the read holds ts 200 and two timelines with id 2 second,
		// so the add with ts 0 leaves nothing behind.
		db.addTimelines(3, 100, Arrays.asList(new Timeline(new JSONObject("{\"id\":1}"))));
		db.addTimelines(3, 0, Arrays.asList(new Timeline(new JSONObject("{\"id\":9}"))));
		db.addTimelines(3, 200, Arrays.asList(new Timeline(new JSONObject("{\"id\":2}"))));
		TimelineCollection timelines = db.getTimelines(3, false);
		assertEquals(200, timelines.ts);
		assertEquals(2, timelines.timelines.size());
		assertEquals(2, timelines.timelines.get(1).getId());

		db.addOrUpdateEntity("circles", "[1]");
		// A second write under the same key replaces the first.
		db.addOrUpdateEntity("circles", "[1,2]");
		assertEquals("[1,2]", db.getEntity("circles"));

		// The three-day-old notification is left out, and the rest come newest first, 3 before 2.
		db.addNotifications(Arrays.asList(notification(1, now - 3 * 86400), notification(2, now - 60), notification(3, now)));
		List<Notification> recent = db.getNotifications();
		assertEquals(2, recent.size());
		assertEquals(3, recent.get(0).getId());

		// An activity is stored first so that clearAllDbs is shown emptying a table that holds a
		// row.
		db.replaceActivities(Arrays.asList(activity(6, "public", "Open", now + 3600)));
		db.clearAllDbs();
		assertTrue(db.getActivities().isEmpty());
		assertNull(db.getConversation(9, 0));
		assertNull(db.getTimelines(3, false));
		assertNull(db.getEntity("circles"));
		assertTrue(db.getNotifications().isEmpty());
	}

	private Activity activity(int id, String type, String name, long end) throws Exception {
		return new Activity(new JSONObject().put("id", id).put("type", type).put("name", name)
				.put("start_time", end - 3600).put("end_time", end));
	}

	private static Message message(int id, String content) throws Exception {
		return new Message(new JSONObject().put("id", id).put("content", content));
	}

	private static Notification notification(int id, long createdAt) {
		Notification n = new Notification(id);
		n.setContent("n" + id);
		n.setType("alert");
		// createdAt takes an int, so the seconds are narrowed, and current Unix seconds fit.
		n.setCreatedAt((int) createdAt);
		return n;
	}

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	private static Set<String> names(List<Activity> activities) {
		Set<String> names = new HashSet<>();
		for (Activity a : activities)
			names.add(a.getName());
		return names;
	}

	private static List<String> contents(List<Message> messages) {
		List<String> contents = new ArrayList<>();
		for (Message m : messages)
			contents.add(m.getContent());
		return contents;
	}
}
