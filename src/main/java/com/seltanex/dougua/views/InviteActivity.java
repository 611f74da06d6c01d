/*
 * Shows the user's circle members, merged with phone contacts from the device, as one searchable,
 * selectable list for the invite screen. onCreate reads device phone numbers into phonesMap, then
 * requests the circle list; when the reply arrives, the handler merges both sources, marks users
 * already chosen in the host, and builds the adapter. updateDataSource then filters that merged
 * list by the contacts-only flag and the search text. Selection changes flow both ways through
 * InviteHostActivity: clicks here are reported to the host, and changes made in the other tab come
 * back through listener and are shown on the next onResume.
 */
package com.seltanex.dougua.views;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.FriendSelectListAdapter;
import com.seltanex.dougua.controls.MyLetterListView;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.User;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteActivity extends ListActivity {
	private List<User> friends;
	private FriendSelectListAdapter adapter;
	/**
	 * Set when the other tab changes a user's selection while this list is not in front; onResume
	 * redraws and clears it.
	 */
	private boolean dataChanged = false;
	private OverlayThread overlayThread; // 显示首字母对话框
	/**
	 * Stays false until the adapter exists, so letter-bar touches before the data arrives cannot
	 * reach a null adapter.
	 */
	private boolean clickable = false;
	/**
	 * Lets the static setContactOnly reach the most recently created instance; cleared in
	 * onDestroy.
	 */
	private static InviteActivity instance;
	private EditText txtSearch;
	/**
	 * True keeps only users for which isContact() holds; false keeps only users whose contactId is
	 * 0.
	 */
	private boolean contactOnly;
	/**
	 * Keyed by normalised phone number, so two contact rows with the same number keep only the
	 * later row. It is filled before the circle request and set to null once merged.
	 */
	private Map<String, User> phonesMap;

	/**
	 * Acts only when the flag really changes, so switching between tabs of the same kind does not
	 * re-filter. It does nothing if no instance is alive.
	 */
	public static void setContactOnly(boolean onlyContacts) {
		if (instance != null && instance.contactOnly != onlyContacts) {
			instance.contactOnly = onlyContacts;
			instance.txtSearch
					.setHint(onlyContacts ? R.string.hint_search_contacts
							: R.string.hint_search_circles);
			instance.updateDataSource();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		instance = this;

		overlayThread = new OverlayThread();
		initOverlay();

		contactHandler = new Handler();

		navigate = (MyLetterListView) findViewById(R.id.nav_letter);
		navigate.setColor(Color.GRAY);
		navigate.setOnTouchingLetterChangedListener(new LetterListView());

		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtSearch.addTextChangedListener(watcher);

		// Contacts are read synchronously before Circle.list, so phonesMap is complete by the time
		// the handler merges it.
		getAllContacts();
		InviteHostActivity.getInstance().setOnUserSelectionChangedListener(
				listener, InviteHostActivity.SOURCE_CIRCLE_OR_CONTACTS);
		Circle.list(handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		User u = (User) adapter.getItem(position);
		if (u != null) {
			// The item's flag is flipped first so the checkbox and the host's selectedUsers both
			// follow the new state.
			u.selected = !u.selected;
			adapter.setChecked(v, u.selected);

			InviteHostActivity host = InviteHostActivity.getInstance();
			if (u.selected) {
				host.selectUser(u,
						InviteHostActivity.SOURCE_CIRCLE_OR_CONTACTS);
			} else {
				host.unselectUser(u,
						InviteHostActivity.SOURCE_CIRCLE_OR_CONTACTS);
			}
		}
	}

	private MyLetterListView navigate;
	private Handler contactHandler; // 负责显示首字母对话框
	private TextView overlay; // 对话框首字母textview

	private InviteHostActivity.OnUserSelectionChangedListener listener = new InviteHostActivity.OnUserSelectionChangedListener() {
		@Override
		public void onChanged(User u, boolean added) {
			// Matches by User.equals; users not in this list are ignored.
			int i = friends.indexOf(u);
			if (i >= 0) {
				friends.get(i).selected = added;
				dataChanged = true;
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, InviteActivity.this)) {
				friends = User.safelyGetListFromObj(msg.obj);

				// Uses a "|"-delimited id string so each contact id can be found exactly. For
				// example, after ids 5 and 12 it reads "|5|12|", and a search for "|2|" does not
				// match 12.
				StringBuilder contactIdsToRemove = new StringBuilder("|");
				for (User u : friends) {
					u.initPinyin();
					String phone = u.getTelephone();
					// A circle member whose phone equals a local contact's number replaces that
					// contact. The contact's id is recorded so its other numbers are dropped as
					// well.
					User local = phonesMap.get(phone);
					if (local != null) {
						contactIdsToRemove.append(String.format("%d|",
								local.contactId));
						phonesMap.remove(phone);
					}
				}
				// Adds only contacts whose id was never matched. A contact with numbers A and B,
				// where A belongs to a circle member, is skipped under B too.
				for (User u : phonesMap.values()) {
					if (contactIdsToRemove.indexOf(String.format("|%d|",
							u.contactId)) < 0) {
						u.initPinyin();
						friends.add(u);
					}
				}
				phonesMap.clear();
				phonesMap = null;

				// Marks users the host already holds as selected, for instance after a pick in the
				// recent tab, so the checkboxes start out correct.
				List<User> selected = InviteHostActivity.getInstance().selectedUsers;
				for (User u : selected) {
					int i = friends.indexOf(u);
					if (i >= 0) {
						friends.get(i).selected = true;
					}
				}

				// The adapter starts empty; updateDataSource, which returns early while adapter is
				// null, fills it right after.
				adapter = new FriendSelectListAdapter(InviteActivity.this,
						new ArrayList<User>());
				clickable = true;
				setListAdapter(adapter);

				updateDataSource();
			}
			((ProgressBar) findViewById(R.id.pgb)).stop();
			super.handleMessage(msg);
		}
	};

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		// The letter overlay floats above the window without taking touches or focus; onDestroy
		// must remove it again.
		wm.addView(overlay, lp);
	}

	private void getAllContacts() {
		phonesMap = new HashMap<String, User>();
		friends = new ArrayList<User>();
		String[] PHONES_PROJECTION = new String[] {
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME,
				Phone.NUMBER,
				Photo.PHOTO_ID,
		};
		Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null && phoneCursor.moveToFirst()) {

			do {
				String phoneNumber = Util.tryGetTelephone(phoneCursor
						.getString(2));
				if (!Util.isNullOrEmpty(phoneNumber)) {
					String contactName = phoneCursor.getString(1);
					long contactId = phoneCursor.getLong(0);
					long photo_id = phoneCursor.getLong(3);
					User contact = new User(contactId, contactName,
							phoneNumber, photo_id);
					// The map value is replaced if the number was seen earlier.
					phonesMap.put(phoneNumber, contact);
				}
			} while (phoneCursor.moveToNext());
		}
		if (phoneCursor != null) {
			phoneCursor.close();
		}
	}

	private void updateDataSource() {
		if (adapter != null) {
			String key = txtSearch.getText().toString();
			List<User> datasource = new ArrayList<User>();
			for (User user : friends) {
				// An empty search text matches every name, because indexOf("") is 0. With text
				// "li", a name containing "li" passes, and so does any user for whom Util.IsMatch
				// accepts the pinyin.
				if (((contactOnly && user.isContact()) || (!contactOnly && user.contactId == 0))
						&& (user.getUsername().indexOf(key) >= 0 || Util
								.IsMatch(user.pinyin, key))) {
					datasource.add(user);
				}
			}
			adapter.updateDatasource(datasource);
			getListView().setSelection(0); // 默认选中第一个
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Applies selection changes that arrived from the other tab while this one was hidden.
		if (dataChanged) {
			adapter.notifyDataSetChanged();
			dataChanged = false;
		}
	}

	@Override
	protected void onDestroy() {
		instance = null;
		WindowManager windowManager = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		windowManager.removeView(overlay);
		super.onDestroy();
	}

	private class LetterListView implements
			MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			if (clickable) {
				setSelection(adapter.getPositionForCharSection(s.charAt(0)));
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Cancels any pending hide and reposts it, so the letter stays visible until 1500
				// ms after the last letter change.
				contactHandler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				contactHandler.postDelayed(overlayThread, 1500);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Re-filters on every edit, using the whole current text.
			updateDataSource();
		}
	};
}
