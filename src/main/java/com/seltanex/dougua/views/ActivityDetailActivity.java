/*
 * Displays one activity record, chosen by the "id" extra, and lets its owner edit parts of it.
 * onCreate asks the model to load the record into the handler, and when the starting intent
 * carries a name it shows the basic header at once from the extras. The handler then rebuilds the
 * model from the returned JSON and fills the header, operation panel and detail section. Editable
 * fields open editor screens with request codes, and onActivityResult writes their results back
 * into the model and redraws the matching views. The update flag is cleared in onPause and set in
 * onResume, so results that arrive while paused are ignored.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltanex.dougua.Arrays;
import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.JoiningListAdapter;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.controls.ClickableTextView;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.controls.OperationPanel;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.GeoLocationHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.models.User;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ActivityDetailActivity extends Activity {

	/**
	 * Model built by the handler from the loaded JSON; it is null until the first accepted result,
	 * so every helper that reads it may run only after that.
	 */
	private com.seltanex.dougua.models.Activity activity;
	private TextView tvDescription;
	private TextView tvJoining;
	private ClickableTextView btnInvite;
	private TextView tvJoiningCount;
	private RelativeLayout layoutBasicInfo;
	private LinearLayout layoutDetailInfo;
	private JoiningListAdapter adapter;
	private AudioPlayer player;

	/**
	 * The handler applies a loaded result only while this is true.
	 */
	private boolean update = true;
	/**
	 * When true, leaving this screen restarts MainActivity with CLEAR_TOP instead of only
	 * finishing; it is set from the "totally_reload" extra or by setTotallyReload.
	 */
	private boolean totallyReload = false;
	/**
	 * Organizer's name and id, stored by showOrganizer so onOrganizerClicked can pass them to the
	 * user screen.
	 */
	private String username;
	private int userId;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to know which
	 * edited field came back.
	 */
	private static final int REQUEST_LOCATION = 2;
	private static final int REQUEST_TIME = 0;
	private static final int REQUEST_DESC = 1;
	private static final int REQUEST_FEE = 3;

	/**
	 * Created on the main thread, so its messages are handled on the UI thread, where views may be
	 * changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress bar is stopped below even when the result is rejected or the screen is
			// paused, so the spinner never stays running.
			if (ViewHelper.checkResult(msg, ActivityDetailActivity.this)
					&& update) {
				if (msg.obj instanceof JSONObject) {
					
					// The header is redrawn from the loaded values, replacing any values shown
					// from the intent extras.
					activity = new com.seltanex.dougua.models.Activity((JSONObject) msg.obj);
					updateBasicInfo(activity.getName(),
							activity.isInviteOnly(),
							activity.getJoiningCount(),
							activity.getMaxJoinings(),
							activity.getType()
					);
					((OperationPanel) findViewById(R.id.operationPanel)).update(activity, ActivityDetailActivity.this);
					updateDetailInfo(activity);

					ActivityHost.setMsgCount(activity.getMsgCount());

					// The share button is offered only for public activities.
					if (!activity.isInviteOnly())
						ActivityHost.showShareButton();
				}
			}

			((ProgressBar) findViewById(R.id.pgb)).stop();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry extras, and "id" selects the record to load.
		totallyReload = bundle.getBoolean("totally_reload", false);
		
		int id = bundle.getInt("id");
		com.seltanex.dougua.models.Activity.load(id, handler);

		layoutBasicInfo = (RelativeLayout) findViewById(R.id.layoutBasicInfo);
		layoutDetailInfo = (LinearLayout) findViewById(R.id.layoutDetailInfo);
		tvJoining = (TextView) findViewById(R.id.tvJoining);
		
		String name = bundle.getString("name");
		// With a name in the extras the header appears immediately; otherwise it stays hidden
		// until the handler's call to updateBasicInfo makes it visible.
		if (!Util.isNullOrEmpty(name))
			updateBasicInfo(name,
					bundle.getBoolean("is_private"),
					bundle.getInt("joining_count"),
					bundle.getInt("max_joinings"),
					bundle.getString("type")
					);
		else layoutBasicInfo.setVisibility(View.GONE);
			
		// INVISIBLE rather than GONE keeps the detail area's space until updateDetailInfo fills it
		// and shows it.
		layoutDetailInfo.setVisibility(View.INVISIBLE);
	}

	private void updateBasicInfo(String name, boolean inviteOnly, int joiningCount, int maxJoinings, String type) {
		// The type is compared ignoring case, so "Mine" also switches the host's title to the
		// management string.
		if ("mine".equalsIgnoreCase(type))
			ActivityHost.setInfo(R.string.tab_activity_management);
		
		setText(R.id.tvName, name);
		if (inviteOnly)
			setText(R.id.inviteonly, R.string.label_private_activity);
		else
			setText(R.id.inviteonly, R.string.label_public_activity);
		setTvJoinings(joiningCount, maxJoinings);

		layoutBasicInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Non-owners get the organizer card and the joinings block in the bottom stub. Owners get the
	 * top stub instead, and their destination, time, fee and description become clickable editors
	 * only while the activity is normal and before its end.
	 */
	private void updateDetailInfo(com.seltanex.dougua.models.Activity activity) {
		int viewStubId;
		
		if (!activity.isMine()) {
			showOrganizer();
			viewStubId = R.id.vsJoiningsBottom;
		}
		else {
			viewStubId = R.id.vsJoiningsTop;
			if (activity.isNormal() && activity.isBeforeEnd()) {
				enableEditableTv(R.id.tvDestination);
				enableEditableTv(R.id.tvTime);
				enableEditableTv(R.id.tvFee);
				enableEditableTv(R.id.layoutDesc);
			}
		}

		updateJoinings(viewStubId, activity.getJoinings(), activity.canInvite());

		setTvDestination();
		setTvTime();
		setTvFee();
		tvDescription = (TextView) findViewById(R.id.tvDesc);
		setTvDesc(activity.getDescription());
		// The player field is kept because onPause releases it and the description editor reads
		// its source and duration.
		player = (AudioPlayer) findViewById(R.id.player);
		player.setSource(activity.getAudio(), activity.getAudioDuration());

		updateMap();
		
		layoutDetailInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The arrow background marks the view as editable; onEditClicked picks its action by the
	 * view's id, so only the four ids it handles open an editor.
	 */
	private void enableEditableTv(int id) {
		View tv = findViewById(id);
		tv.setBackgroundResource(R.drawable.arrow_right);
		tv.setOnClickListener(onEditClicked);
	}

	/**
	 * Reads the organizer from the loaded model and inflates the organizer stub.
	 */
	private void showOrganizer() {
		User user = activity.getUser();
		userId = user.getId();
		username = user.getUsername();

		View view = ((ViewStub) findViewById(R.id.vsOrganizer)).inflate();
		((RelativeLayout) view.findViewById(R.id.layout))
				.setOnClickListener(onOrganizerClicked);
		((Avatar) view.findViewById(R.id.avatar)).update(user);
		ViewHelper.setText(view, R.id.tvUsername, user.getUsername());
		ViewHelper.setText(view, R.id.tvAge,
				DateHelper.getAgeString(user.getBirthday()));
		ViewHelper.setText(view, R.id.tvFriends, user.getCommonFriendsString(5));
		String school = user.getSchool().toString();
		// An empty school string hides the school row.
		if (Util.isNullOrEmpty(school))
			findViewById(R.id.tvSchool).setVisibility(View.GONE);
		else
			ViewHelper.setText(view, R.id.tvSchool, school);
	}
	
	/**
	 * Example: 3 joinings with a limit of 20 use format_activity_joinings with 3 and 20; with a
	 * limit of 1000 the unlimited format gets only the 3.
	 */
	private void setTvJoinings(int joiningCount, int maxJoinings) {
		// a limit of 1000 or more is shown as unlimited
		if (maxJoinings >= 1000)
			tvJoining.setText(getString(
					R.string.format_activity_joinings_unlimited, joiningCount));
		else
			tvJoining.setText(getString(R.string.format_activity_joinings,
					joiningCount, maxJoinings));
	}

	private void setTvDestination() {
		// When distanceFromMe returns null or empty, only the address is shown; otherwise the
		// distance is added to the address.
		String distance = GeoLocationHelper.distanceFromMe(activity.getDestinationLat(), activity.getDestinationLng());
		if (Util.isNullOrEmpty(distance))
			setText(R.id.tvDestination, R.string.format_activity_location, activity.getDestinationAddress());
		else
			setText(R.id.tvDestination, R.string.format_activity_location_with_distance, 
					activity.getDestinationAddress(), distance);
	}

	private void setTvTime() {
		// The pattern comes from a string resource, and the start time is shown with its
		// special-date text and the translated duration.
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_datetime));
		setText(R.id.tvTime, R.string.format_activity_time, 
				format.format(activity.getStartTime()),
				DateHelper.getSpecialDate(activity.getStartTime()),
				Arrays.transLastTime(activity.getLastTime()));
	}

	private void setTvFee() {
		setText(R.id.tvFee, R.string.format_activity_fee, activity.getFeeString());
	}

	/**
	 * A null or empty description hides the text view and any other text shows it again, so an
	 * edit that clears the description hides it.
	 */
	private void setTvDesc(String desc) {
		tvDescription.setText(desc);
		if (Util.isNullOrEmpty(desc))
			tvDescription.setVisibility(View.GONE);
		else
			tvDescription.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates the chosen stub, then fills the going count, the grid of joinings and the buttons
	 * inside it.
	 */
	private void updateJoinings(int viewStubId, List<Joining> joinings, boolean canInvite) {
		int joiningCount = activity.getJoiningCount();
		View view = ((ViewStub) findViewById(viewStubId)).inflate();
		tvJoiningCount = (TextView) view.findViewById(R.id.tvJoiningCount);
		// The going count is one less than the joining count: 5 joinings show 4.
		tvJoiningCount
				.setText(Html.fromHtml(getString(R.string.format_activity_going, joiningCount - 1)));

		adapter = new JoiningListAdapter(this, joinings);
		((GridView) findViewById(R.id.gvJoinings)).setAdapter(adapter);
		resetGridViewHeight(adapter.getCount());
		((LinearLayout) findViewById(R.id.layoutFocus)).requestFocus();

		btnInvite = (ClickableTextView) (view.findViewById(R.id.btnInvite));
		btnInvite.setOnClickListener(onBtnInviteClicked);
		// The invite button is only ever made visible here, never hidden, so its hidden state
		// comes from the layout.
		if (canInvite)
			btnInvite.setVisibility(View.VISIBLE);

		// The map button needs more than one joining, a viewer who is the owner or has joined, and
		// a normal activity.
		if (joiningCount > 1
				&& (activity.isMine() || activity.isJoined())
				&& activity.isNormal()) {
			ClickableTextView btnViewMap = (ClickableTextView) view
					.findViewById(R.id.btnViewMap);
			btnViewMap.setVisibility(View.VISIBLE);
			btnViewMap.setOnClickListener(onMapClicked);
		}

		ClickableTextView btnViewInvited = (ClickableTextView) view
				.findViewById(R.id.btnViewInvited);
		// Viewers who neither own nor joined the activity open the full joining list; owners and
		// joined users open the invited view.
		if (!activity.isJoined() && !activity.isMine()) {
			btnViewInvited.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ActivityDetailActivity.this,
							ViewAllJoiningsActivity.class);
					intent.putExtra("id", activity.getId());
					ActivityDetailActivity.this.startActivity(intent);
				}
			});
		} else
			btnViewInvited.setOnClickListener(onBtnViewInvitedClicked);
	}

	/**
	 * Sizes the grid to hold all items, because its height is set by hand. Example with a 480 px
	 * screen and dpToPx returning its input: (480 - 20) / 70 gives 6 columns, 13 items need
	 * ceil(13 / 6) = 3 rows, so the height is 97 * 3 = 291 px.
	 */
	private void resetGridViewHeight(int count) {
		int horizontalAmount = (Global.widthPixels - Util.dpToPx(20))
				/ Util.dpToPx(70);
		int rows = (int) Math.ceil(count * 1.0f / horizontalAmount);
		int height = Util.dpToPx(97) * rows;
		GridView gvJoinings = ((GridView) findViewById(R.id.gvJoinings));
		ViewGroup.LayoutParams layoutParams = gvJoinings.getLayoutParams();
		// If the grid has no layout params yet, its height is left as the layout defines it.
		if (layoutParams != null)
			layoutParams.height = height;
	}

	private void updateMap() {
		double destinationLat = activity.getDestinationLat();
		double destinationLng = activity.getDestinationLng();
		ImagePlus imgMap = (ImagePlus) findViewById(R.id.imgMap);
		String path = GeoLocationHelper.getStaticMapUrl(destinationLat,
				destinationLng);
		// A null map URL hides the map image.
		if (path != null) {
			imgMap.setImageDrawable(path);
			imgMap.setVisibility(View.VISIBLE);
			imgMap.setOnClickListener(onMapClicked);
		} else
			imgMap.setVisibility(View.GONE);
	}
	
	/**
	 * Redraws the counts from the model and appends the current user, built from the Global user
	 * fields, to the grid. It uses adapter, tvJoiningCount and btnInvite from updateJoinings, so
	 * it may be called only after the detail section has been built.
	 */
	public void addMyself() {
		int joiningCount = activity.getJoiningCount();
		int maxJoinings = activity.getMaxJoinings();
		setTvJoinings(joiningCount, maxJoinings);
		tvJoiningCount
				.setText(Html.fromHtml(getString(R.string.format_activity_going, joiningCount - 1)));

		Joining joining = new Joining();
		joining.setUserId(Global.userId);
		joining.setAvatar(Global.avatar);
		joining.setUsername(Global.username);
		adapter.addItem(joining);
		resetGridViewHeight(adapter.getCount());
		if (activity.canInvite())
			btnInvite.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled edits change nothing; any OK result shows the success toast, whatever the
		// request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOCATION:
				String destination = data.getStringExtra("destination");
				// If the editor omits a coordinate, -255.0 is stored in the model.
				double destinationLat = data.getDoubleExtra("destination_lat", -255.0);
				double destinationLng = data.getDoubleExtra("destination_lng", -255.0);
				activity.setDestinationAddress(destination);
				activity.setDestinationLat(destinationLat);
				activity.setDestinationLng(destinationLng);
				setTvDestination();
				updateMap();
				break;
				
			case REQUEST_TIME:
				Date time = activity.getStartTime();
				// Missing extras keep the current start time and duration.
				Date startTime = new Date(data.getLongExtra("start_time", time.getTime()));
				int lastTime = data.getIntExtra("last_time", activity.getLastTime());
				activity.setStartTime(startTime);
				activity.setLastTime(lastTime);
				setTvTime();
				break;

			case REQUEST_DESC:
				// Description and audio update only the text view and the player, not the model.
				setTvDesc(data.getStringExtra("description"));
				player.setSource(data.getStringExtra("filename"), data.getLongExtra("duration", 0));
				break;
				
			case REQUEST_FEE:
				// A missing fee keeps the current fee.
				int fee = data.getIntExtra("fee", activity.getFee());
				activity.setFee(fee);
				setTvFee();
				break;
			}
			
			Toast.makeText(this, R.string.prompt_activity_edit_succeed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing update first makes the handler drop any load result that arrives while paused.
		// The player and model are touched only if they exist, because the screen can pause before
		// the load finishes.
		update = false;
		MobclickAgent.onPause(this);
		if (player != null)
			player.release();
		if (activity != null)
			activity.updateCache(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		update = true;
		MobclickAgent.onResume(this);
	}

	/**
	 * Shared by the static map image and the view-map button.
	 */
	private View.OnClickListener onMapClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityDetailActivity.this,
					JoiningsMapActivity.class);
			intent.putExtra("id", activity.getId());
			intent.putExtra("destination_lat", activity.getDestinationLat());
			intent.putExtra("destination_lng", activity.getDestinationLng());
			ActivityDetailActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener onBtnViewInvitedClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityDetailActivity.this,
					ViewInvitedHostActivity.class);
			intent.putExtra("id", activity.getId());
			ActivityDetailActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener onOrganizerClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityDetailActivity.this,
					UserDetailActivity.class);
			intent.putExtra("id", userId);
			intent.putExtra("username", username);
			intent.putExtra("back", getString(R.string.back_activity));
			ActivityDetailActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener onBtnInviteClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityDetailActivity.this,
					InviteHostActivity.class);
			intent.putExtra("id", activity.getId());
			ActivityDetailActivity.this.startActivity(intent);
		}
	};

	private View.OnClickListener onEditClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The time case shows a choice dialog and returns, because the dialog starts the
			// editor itself; the other cases set an intent and request code and reach the common
			// "id" extra below.
			Intent intent = null;
			int requestCode = 0;
			switch (v.getId()) {
			case R.id.tvTime:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActivityDetailActivity.this);
				builder.setTitle(R.string.menu_modify_time);
				builder.setItems(R.array.menu_modify_time_items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The first item gives choice 0 and any other item gives 1.
								int choice = which == 0 ? 0 : 1;
								Intent intent = new Intent(
										ActivityDetailActivity.this,
										EditTimeActivity.class);
								intent.putExtra("id", activity.getId());
								intent.putExtra("start_time",
										activity.getStartTime().getTime());
								intent.putExtra("last_time", activity.getLastTime());
								intent.putExtra("choice", choice);
								ActivityDetailActivity.this.startActivityForResult(intent, REQUEST_TIME);
							}
						});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
				return;

			case R.id.tvFee:
				intent = new Intent(ActivityDetailActivity.this, EditFeeActivity.class);
				intent.putExtra("fee", activity.getFee());
				requestCode = REQUEST_FEE;
				break;

			case R.id.tvDestination:
				intent = new Intent(ActivityDetailActivity.this,
						EditLocationActivity.class);
				intent.putExtra("destination", activity.getDestinationAddress());
				intent.putExtra("destination_lat", activity.getDestinationLat());
				intent.putExtra("destination_lng", activity.getDestinationLng());
				requestCode = REQUEST_LOCATION;
				break;

			case R.id.layoutDesc:
				intent = new Intent(ActivityDetailActivity.this, EditDescriptionActivity.class);
				intent.putExtra("description", tvDescription.getText().toString());
				intent.putExtra("filename", player.getSource());
				intent.putExtra("duration", player.getDuration());
				requestCode = REQUEST_DESC;
				break;
			}
			
			// An unhandled view id leaves the intent null, so nothing starts.
			if (intent != null) {
				intent.putExtra("id", activity.getId());
				ActivityDetailActivity.this.startActivityForResult(intent, requestCode);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		finishOrClearTop();
	}

	public void setTotallyReload(boolean totallyReload) {
		this.totallyReload = totallyReload;
	}
	
	/**
	 * With CLEAR_TOP, an existing MainActivity in the task is brought forward and the activities
	 * above it are removed; finish then closes this screen in either case.
	 */
	public void finishOrClearTop() {
		if (totallyReload) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
		}
		else 
			finish();
	}
	
	private void setText(int id, int resId) {
		TextView textView = ((TextView) findViewById(id));
		textView.setText(resId);
	}
	
	/**
	 * Formats the resource string with the arguments, then parses the result as HTML.
	 */
	private void setText(int id, int mask, Object... args) {
		TextView textView = ((TextView) findViewById(id));
		textView.setText(Html.fromHtml(getString(mask, args)));
	}
	
	/**
	 * With no arguments the mask is set as plain text, skipping HTML parsing; with arguments it is
	 * formatted and then parsed.
	 */
	private void setText(int id, String mask, Object... args) {
		TextView textView = ((TextView) findViewById(id));
		textView.setText(args.length > 0 ? Html.fromHtml(String.format(mask, args)) : mask);
	}
	
	/**
	 * For invite-only activities the dialog has one dismiss button and rightBtn is never used.
	 * Public activities also get a positive button that opens the invite screen.
	 */
	public void showJoinSuccessDialog(boolean inviteOnly) {
		int message;
		int leftBtn, rightBtn;
		if (inviteOnly) {
			message = R.string.dlg_join_succeed_private;
			leftBtn = R.string.btn_fine;
			rightBtn = 0;
		} else {
			message = R.string.dlg_join_succeed_public;
			leftBtn = R.string.btn_no_thanks;
			rightBtn = R.string.btn_fine;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_join_succeed)
				.setMessage(message)
				.setNegativeButton(leftBtn, null);
		if (!inviteOnly)
			builder.setPositiveButton(rightBtn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(ActivityDetailActivity.this,
							InviteHostActivity.class);
					intent.putExtra("id", activity.getId());
					ActivityDetailActivity.this.startActivity(intent);
				}
			});
		builder.show();
	}

}
