/*
 * Notification list shown inside a tab host. It starts from the cached list, and refreshes when
 * the host's refresh button calls the static refresh(). handler prepends new items and caches
 * them, clearHandler empties the list after the server-side clear, and a tap routes the item's
 * DouguaUri to a matching screen. The static instance links the host to the live screen between
 * onCreate and onDestroy.
 */
package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.NotificationListAdapter;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.helper.Converter;
import com.seltanex.dougua.models.DouguaUri;
import com.seltanex.dougua.models.Notification;

import java.util.List;

public class NotificationActivity extends ListActivity {

	private NotificationListAdapter adapter;
	private ImageView imgEmpty;
	private View btnClear;
	private boolean loading = false;
	private RefreshButton btnRefresh;

	/**
	 * Set in onCreate and cleared in onDestroy; while it is null, refresh() does nothing.
	 */
	private static NotificationActivity instance = null;
	public static void refresh() {
		if(instance != null) {
			instance.onRefresh.onRefresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		instance = this;

		btnClear = findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the parent activity as the dialog context, since this screen runs embedded
				// in a tab host.
				AlertDialog dlg = new AlertDialog.Builder(
						NotificationActivity.this.getParent())
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.dlg_info)
						.setMessage(R.string.dlg_confirm_clear_notif)
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Notification
												.clear(clearHandler);
									}
								})
						.setNegativeButton(R.string.btn_cancel, null).create();
				dlg.show();
			}
		});
		btnRefresh = NotificationHostActivity.getRefreshButton();
		imgEmpty = (ImageView) findViewById(R.id.imgEmpty);

		List<Notification> list = Notification.listFromCache(this);
		adapter = new NotificationListAdapter(this, list);
		setListAdapter(adapter);

		// An empty cache hides the clear button until a refresh brings items.
		if(list.size() == 0) {
			btnClear.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Notification notif = (Notification) adapter.getItem(position);
		if (notif != null) {
			DouguaUri uri = DouguaUri.parse(notif.getUri());
			if (uri != null) {
				String action = uri.getAction();
				Intent intent = null;
				// For an activity URI, aid is its id and uid comes from the uid query parameter,
				// defaulting to 0. Otherwise uid is the id and aid stays 0.
				if ("position".equalsIgnoreCase(action)) {
					int uid = 0;
					int aid = 0;
					if (uri.isActivity()) {
						uid = Converter.parseInt(
								uri.getQueryParameter("uid"), 0);
						aid = uri.getId();
					} else {
						uid = uri.getId();
					}
					intent = new Intent(this, ResponsePositionActivity.class);
					intent.putExtra("id", aid);
					intent.putExtra("user_id", uid);
					intent.putExtra("content", notif.getContent());
				} else if ("map".equalsIgnoreCase(action)) {
					// Missing or unparsable coordinates become 0.
					double lat = Converter.parseDouble(
							uri.getQueryParameter("lat"), 0d);
					double lng = Converter.parseDouble(
							uri.getQueryParameter("lng"), 0d);
					intent = new Intent(this, JoiningsMapActivity.class);
					intent.putExtra("id", uri.getId());
					intent.putExtra("destination_lat", lat);
					intent.putExtra("destination_lng", lng);
				} else if (uri.isActivity()) {
					intent = new Intent(this, ActivityHost.class);
					if("timeline".equalsIgnoreCase(uri.getAction())) {
						intent.putExtra("action", "timeline");
					}
					intent.putExtra("id", uri.getId());
				} else if (uri.isUser() && uri.getId() > 0) {
					intent = new Intent(this, UserDetailActivity.class);
					intent.putExtra("id", uri.getId());
				} else if (uri.isConversation() && uri.getId() > 0) {
					intent = new Intent(this, ConversationActivity.class);
					intent.putExtra("id", uri.getId());
				} else if (uri.isCircles()) {
					// Switches the main tab rather than starting a screen, so intent stays null.
					MainActivity.setCurrentTab(2);
				} else if (uri.isSetting()) {
					intent = new Intent(this, SettingActivity.class);
				} else {// new version, guide to download
					AlertDialog dlg = new AlertDialog.Builder(this.getParent())
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.dlg_update_info)
							.setMessage(R.string.dlg_update)
							.setPositiveButton(R.string.btn_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://download.example/app"));
											startActivity(intent);
											finish();
										}
									})
							.setNegativeButton(R.string.btn_no, null)
							.create();
					dlg.show();
				}
				// Every started screen gets the same back-label extra.
				if(intent != null) {
					intent.putExtra("back", getString(R.string.back_messages));
					startActivity(intent);
				}
			}

			// Marking read happens even when the URI could not be parsed; the result handler
			// ignores the reply, and clearing the background shows the read state at once.
			if (!notif.isRead()) {
				notif.read(new Handler());
				v.setBackgroundDrawable(null);
			}
		}
	}

	private Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(btnRefresh != null) {
				btnRefresh.startRefresh();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts the host's refresh button 50 ms later; the message handler skips this
		// when the host has no instance.
		delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
		//clear notification
		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Removes all of the app's status-bar notifications once the list is on screen.
		manager.cancelAll();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	public OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// loading blocks overlapping requests; handler resets it whatever the result.
			if (!loading) {
				Notification.list(handler);
				loading = true;
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, NotificationActivity.this)) {
				List<Notification> list = Notification.safelyGetListFromObj(msg.obj);
				// Only the new batch is prepended and passed to the cache, together with msg.arg1.
				if (list.size() > 0) {
					adapter.prepend(list);
					Notification.cacheList(NotificationActivity.this, list, msg.arg1);
				}

				// The empty image and clear button follow the total count, cached plus new.
				if(adapter.getCount() == 0) {
					imgEmpty.setVisibility(View.VISIBLE);
					btnClear.setVisibility(View.GONE);
				} else {
					imgEmpty.setVisibility(View.GONE);
					btnClear.setVisibility(View.VISIBLE);
				}
			}
			loading = false;
			if (btnRefresh != null) {
				btnRefresh.onRefreshComplete();
			}
			// Runs on failure too, so the unread badge is cleared after any refresh attempt.
			MainActivity.clearNotifCount();
			super.handleMessage(msg);
		}
	};

	private Handler clearHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, NotificationActivity.this)) {
				// Local items and cache are dropped only after the server reports success.
				adapter.clear();
				imgEmpty.setVisibility(View.VISIBLE);
				btnClear.setVisibility(View.GONE);
				ViewHelper.showToast(NotificationActivity.this,
						R.string.prompt_message_cleared);
				Notification.clearCache(NotificationActivity.this);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		ViewHelper.confirmExit(this, this);
	}
}
