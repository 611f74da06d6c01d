/*
 * Builds FriendsListAdapter and LiveListAdapter over small in-memory lists and checks how rows map
 * to items, sections and positions.
 */
package com.seltanex.dougua.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Live;
import com.seltanex.dougua.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The grouped A–Z list's sections and index, and what adapters give for rows that hold no item. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void friendsAreGroupedByTheirPinyinLetterAndTheIndexFindsEachGroup() throws Exception {
		List<User> users = new ArrayList<>();
		for (String name : new String[] { "张三", "Alice", "李四", "123", "bob", "安娜" }) {
			User user = new User(new JSONObject().put("username", name));
			user.initPinyin();
			users.add(user);
		}
		FriendsListAdapter adapter = new FriendsListAdapter(context, users, R.layout.list_header);
		// Each null is a header row, so six users in five groups give eleven rows: A holds Alice
		// and 安娜 by pinyin, and lowercase bob lands under B. L holds 李四 and Z holds 张三, while the
		// name starting with a digit goes to the # group, which comes last.
		String[] rows = { null, "Alice", "安娜", null, "bob", null, "李四", null, "张三", null, "123" };
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], adapter.getItem(i) == null ? null : ((User) adapter.getItem(i)).getUsername());
		// A letter's position is its header row, so 'B' gives 3 because rows 0 to 2 are A's header
		// and its two users.
		assertEquals(0, adapter.getPositionForCharSection('A'));
		assertEquals(3, adapter.getPositionForCharSection('B'));
		assertEquals(5, adapter.getPositionForCharSection('L'));
		assertEquals(7, adapter.getPositionForCharSection('Z'));
		assertEquals(9, adapter.getPositionForCharSection('#'));
		// Row 6 (李四) maps back to its section number, the letter's offset from 'A', and row 10
		// maps to the # entry of getSections.
		assertEquals('L' - 'A', adapter.getSectionForPosition(6));
		assertEquals("#", adapter.getSections()[adapter.getSectionForPosition(10)]);
	}

	@Test
	public void rowsOutsideTheDataGiveNoItem() throws Exception {
		List<Live> lives = new ArrayList<>(Arrays.asList(new Live(new JSONObject("{\"id\":1}")), new Live(new JSONObject("{\"id\":2}"))));
		LiveListAdapter flat = new LiveListAdapter(context, lives);
		assertEquals(2, ((Live) flat.getItem(1)).getId());
		assertNull(flat.getItem(2));
		// Positions below zero, or at or past the count, give null rather than throwing.
		assertNull(flat.getItem(-1));
		// A null list leaves the adapter with zero rows.
		flat.updateDatasource(null);
		assertEquals(0, flat.getCount());
		assertNull(flat.getItem(0));

		User only = new User(new JSONObject("{\"username\":\"amy\",\"letter\":\"a\"}"));
		FriendsListAdapter grouped = new FriendsListAdapter(context, new ArrayList<>(Arrays.asList(only)), R.layout.list_header);
		// In the grouped adapter row 0 is the header, so the only user sits at row 1, and a null
		// list gives no rows at all, not even a header.
		assertSame(only, grouped.getItem(1));
		assertNull(grouped.getItem(2));
		assertNull(grouped.getItem(-1));
		assertEquals(0, new FriendsListAdapter(context, null, R.layout.list_header).getCount());
	}
}
