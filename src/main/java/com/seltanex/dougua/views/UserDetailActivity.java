/*
 * Shows a user's profile, loaded by the id in the launching intent, and lets the viewer act on it.
 * After the load, the labels, avatar and photo carousel are filled. Someone else's profile also
 * gets circle, position-request and message buttons plus a section for shared activities and
 * friends; the own profile gets a refresh button and photo upload. Each network call reports to
 * its own Handler on the UI thread, which shows the result and resets the button that was waiting.
 * Upload runs from the gallery or camera through a crop step into cache files before sending.
 */
package com.seltanex.dougua.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.AvatarListAdapter;
import com.seltanex.dougua.controls.Avatar;
import com.seltanex.dougua.controls.Carousel;
import com.seltanex.dougua.controls.ClickableTextView;
import com.seltanex.dougua.controls.FlattenedList;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Circle;
import com.seltanex.dougua.models.Notification;
import com.seltanex.dougua.models.SimpleUser;
import com.seltanex.dougua.models.User;
import com.seltanex.dougua.models.UserPhoto;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class UserDetailActivity extends Activity {
	private final static String LOGTAG = LogHelper
			.makeLogTag(UserDetailActivity.class);
	/**
	 * Opaque grey text colour for buttons that are busy or unavailable; every handler restores
	 * R.color.text_select_color when it finishes.
	 */
	private final static int COLOR_DISABLED = 0xFFB5B5B5;
	/**
	 * Request codes for onActivityResult; any code other than REQUEST_PHOTO is handled as the
	 * camera step.
	 */
	private final static int REQUEST_PHOTO = 1;
	private final static int REQUEST_CAMERA = 2;
	private RefreshButton btnRefresh;
	private LinearLayout layout;
	private ProgressBar pgb;
	private User user;
	private Carousel carousel;
	/**
	 * True when the shown id equals Global.userId, which is also the default when no "id" extra is
	 * given; it chooses upload versus the operation buttons.
	 */
	private boolean me;
	/**
	 * Starts as the "username" extra and is replaced by the loaded name, so dialogs and toasts use
	 * the server's name after loading.
	 */
	private String usernameString;
	/**
	 * Assigned only in updateUserInfo for another user's profile, so these stay null on the own
	 * profile and before the first load.
	 */
	private TextView btnAddToCircle, btnRemoveFromCircle, btnRequest,
			btnSendMessage;
	private ImageButton btnBackHome;
	private ProgressDialog pgDialog;
	/**
	 * Taken from the "totally_reload" extra; decides how finishOrClearTop leaves the screen.
	 */
	private boolean totallyReload = false;

	/**
	 * Receives both the initial load and refresh results; the progress bar and refresh spinner
	 * stop whether or not the call succeeded.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, UserDetailActivity.this)) {
				if (msg.obj instanceof JSONObject) {
					user = new User((JSONObject) msg.obj);
					// Cleared here because updateUserInfo refills the carousel from the reloaded
					// user; a failed refresh keeps the photos shown.
					carousel.clearAll();
					updateUserInfo();
				}
			}
			pgb.stop();
			btnRefresh.onRefreshComplete();
			super.handleMessage(msg);
		}
	};

	/**
	 * The refresh button is shown only on the own profile, which is why User.refresh is called
	 * without an id.
	 */
	private OnRefreshListener onRefresh = new OnRefreshListener() {
		public void onRefresh() {
			User.refresh(handler);
		}
	};

	// 查看好友圈
	private OnClickListener onBtnViewCircleClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserDetailActivity.this,
					OthersCircleActivity.class);
			intent.putExtra("id", user.getId());
			intent.putExtra("back", user.getUsername());
			String title = getString(R.string.format_others_circle,
					user.hisOrHer());
			intent.putExtra("title", title);
			startActivity(intent);
		}
	};

	/**
	 * Shared by the add and remove buttons and told apart by view id: adding is sent at once,
	 * removing only after the user confirms with Yes.
	 */
	private OnClickListener onBtnCircleClicked = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.btnAddToCircle) {
				Circle.create(user.getId(), inCircleHandler);
				ViewHelper.setButtonWaitingState(v);
				btnAddToCircle.setTextColor(COLOR_DISABLED);
			} else {
				new AlertDialog.Builder(UserDetailActivity.this)
						.setTitle(R.string.dlg_info)
						.setMessage(
								getString(R.string.dlg_confirm_remove_from_circle,
										usernameString))
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Circle.destroy(user.getId(),
												outCircleHandler);
										ViewHelper.setButtonWaitingState(v);
										btnRemoveFromCircle
												.setTextColor(COLOR_DISABLED);
									}
								}).setNegativeButton(R.string.btn_no, null)
						.show();
			}
		}
	};

	private OnClickListener onBtnSendMessageClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserDetailActivity.this,
					ConversationActivity.class);
			intent.putExtra("user_id", user.getId());
			intent.putExtra("username", usernameString);
			startActivity(intent);
		}
	};

	private Handler inCircleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success the add and remove buttons swap and a position request is allowed. The
			// button is reset whatever the outcome, so it can be tapped again after a failure.
			if (ViewHelper.checkResult(msg, UserDetailActivity.this)) {
				btnAddToCircle.setVisibility(View.GONE);
				btnRemoveFromCircle.setVisibility(View.VISIBLE);
				btnRemoveFromCircle.setEnabled(true);
				btnRequest.setEnabled(true);
				// The listener is attached here because a user who was outside the circle at load
				// time left btnRequest without one.
				btnRequest.setOnClickListener(onBtnRequestClicked);
				btnRequest.setTextColor(getResources().getColor(
						R.color.text_select_color));
				ViewHelper.showToast(UserDetailActivity.this,
						getString(R.string.prompt_user_added, usernameString));
			}

			ViewHelper.setButtonNormalState(btnAddToCircle);
			btnAddToCircle.setTextColor(getResources().getColor(
					R.color.text_select_color));
			super.handleMessage(msg);
		}
	};

	/**
	 * Reverses inCircleHandler on success: the request button is disabled and greyed, and the add
	 * button returns in place of remove.
	 */
	private Handler outCircleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, UserDetailActivity.this)) {
				btnRequest.setEnabled(false);
				btnRequest.setTextColor(COLOR_DISABLED);
				btnRemoveFromCircle.setVisibility(View.GONE);
				btnAddToCircle.setVisibility(View.VISIBLE);
				btnAddToCircle.setEnabled(true);
				ViewHelper.showToast(UserDetailActivity.this,
						getString(R.string.prompt_user_removed, usernameString));
			}

			ViewHelper.setButtonNormalState(btnRemoveFromCircle);
			btnRemoveFromCircle.setTextColor(getResources().getColor(
					R.color.text_select_color));
			super.handleMessage(msg);
		}
	};

	private OnClickListener onBtnRequestClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The answer arrives in positionHandler, which shows msg.obj as the toast text on
			// success.
			user.position(positionHandler);
			ViewHelper.setButtonWaitingState(v);

			btnRequest.setTextColor(COLOR_DISABLED);
		}
	};

	private Handler positionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, UserDetailActivity.this)) {
				ViewHelper.showToast(UserDetailActivity.this,
						(CharSequence) msg.obj);
			}
			ViewHelper.setButtonNormalState(btnRequest);
			btnRequest.setTextColor(getResources().getColor(
					R.color.text_select_color));
			super.handleMessage(msg);
		}
	};

	private OnClickListener onPhotoClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The photo URL travels as the clicked view's tag; a view with a null or empty tag
			// opens nothing.
			String url = (String) v.getTag();
			if (!Util.isNullOrEmpty(url)) {
				Intent intent = new Intent(UserDetailActivity.this,
						ViewPhotoActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	};

	private OnClickListener onBtnUploadClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both upload paths write to cache files, so the choice dialog appears only when
			// external storage is writable.
			if (IOHelper.isExternalStorageWriteable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailActivity.this);
				builder.setTitle(R.string.menu_upload);
				builder.setItems(R.array.menu_upload_items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Item 0 picks from the gallery; any other item uses the camera.
								if (which == 0) {
									startGetPhotoActivity();
								} else {
									startTakePhotoActivity();
								}
							}
						});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			} else {
				ViewHelper.showToast(UserDetailActivity.this,
						R.string.prompt_no_sd_card);
			}
		}
	};

	/**
	 * A successful upload appends the new photo to the carousel without reloading the user; the
	 * progress dialog is closed whatever the result.
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, UserDetailActivity.this)
					&& (msg.obj instanceof JSONObject)) {
				UserPhoto userPhoto = new UserPhoto((JSONObject) msg.obj);
				carousel.addItem(userPhoto, onPhotoClicked);
				ViewHelper.showToast(UserDetailActivity.this,
						R.string.prompt_upload_succeed);
			}
			if (pgDialog != null) {
				pgDialog.dismiss();
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);

		Global.initialize(this);
		Notification.read(getIntent());

		layout = (LinearLayout) findViewById(R.id.layout);

		// The launching intent must carry extras, because getBoolean is called on them directly;
		// "id" falls back to the current user.
		Bundle extrasBundle = getIntent().getExtras();
		totallyReload = extrasBundle.getBoolean("totally_reload", false);
		usernameString = extrasBundle.getString("username");
		int id = extrasBundle.getInt("id", Global.userId);
		me = id == Global.userId;

		Button btnBack = (Button) findViewById(R.id.btnBack);
		String backText = extrasBundle.getString("back");
		if (!Util.isNullOrEmpty(backText)) {
			btnBack.setText(backText);
		}
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishOrClearTop();
			}
		});

		// The title is a placeholder until the load finishes: profile title for oneself, else the
		// passed username, else a generic string. updateUserInfo then sets the real name for
		// others.
		if (me) {
			setText(R.id.tvTitle, getString(R.string.title_profile));
		} else if (Util.isNullOrEmpty(usernameString)) {
			setText(R.id.tvTitle, getString(R.string.sb));
		} else {
			setText(R.id.tvTitle, usernameString);
		}

		btnBackHome = (ImageButton) findViewById(R.id.btnHome);
		if (extrasBundle.getBoolean("show_home_btn", false)) {
			btnBackHome.setVisibility(View.VISIBLE);
			ViewHelper.setHomeButton(btnBackHome, this);
		} else {
			btnBackHome.setVisibility(View.GONE);
		}

		// The result is delivered through the handler on this thread, so it can only run after
		// onCreate returns; pgb and carousel below are assigned by then.
		User.load(id, handler);

		pgb = (ProgressBar) findViewById(R.id.pgb);
		// Kept invisible until updateUserInfo has filled it.
		layout.setVisibility(View.INVISIBLE);

		carousel = (Carousel) findViewById(R.id.carousel);

		btnRefresh = (RefreshButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnRefreshListener(onRefresh);
		if (me) {
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the loaded user into the views; runs after each successful load or refresh.
	 */
	private void updateUserInfo() {
		usernameString = user.getUsername();
		if (!me) {
			setText(R.id.tvTitle, usernameString);
		}
		((Avatar) findViewById(R.id.avatar)).update(user);
		setText(R.id.tvUsername, usernameString);
		setText(R.id.tvGender, user.getPrettyGender());
		setText(R.id.tvAge, DateHelper.getAgeString(user.getBirthday()));
		setText(R.id.tvSchool, user.getSchool().toFullString());
		// The empty args array makes setText use the value literally, so a '%' in the location is
		// not parsed; the label is added only when the value is non-empty.
		setText(R.id.tvLocation, getString(R.string.label_location) + " ",
				user.getLocation().toString(), new Object[0]);
		setText(R.id.tvHometown, getString(R.string.label_hometown) + " ",
				user.getHometown().toString(), new Object[0]);
		setText(R.id.tvBirthday, getString(R.string.label_birthday) + " ",
				DateHelper.getDateString(user.getBirthday()), new Object[0]);

		LinearLayout layoutOperation = (LinearLayout) findViewById(R.id.layoutOperation);
		Button btnUpload = (Button) findViewById(R.id.btnUpload);
		if (me) {
			layoutOperation.setVisibility(View.GONE);
			btnUpload.setVisibility(View.VISIBLE);
			btnUpload.setOnClickListener(onBtnUploadClick);
		} else {
			layoutOperation.setVisibility(View.VISIBLE);
			if (user.isActivityFriend()) {
				((ImageView) findViewById(R.id.imgActivity))
						.setVisibility(View.VISIBLE);
			}
			btnAddToCircle = (TextView) findViewById(R.id.btnAddToCircle);
			btnAddToCircle.setOnClickListener(onBtnCircleClicked);

			btnRemoveFromCircle = (TextView) findViewById(R.id.btnRemoveFromCircle);
			btnRemoveFromCircle.setOnClickListener(onBtnCircleClicked);

			if (!user.inCircle()) {
				btnAddToCircle.setVisibility(View.VISIBLE);
				btnRemoveFromCircle.setVisibility(View.GONE);
			} else {
				btnRemoveFromCircle.setVisibility(View.VISIBLE);
				btnAddToCircle.setVisibility(View.GONE);
			}

			btnRequest = (TextView) findViewById(R.id.btnRequest);
			if (user.inCircle()) {
				btnRequest.setEnabled(true);
				btnRequest.setOnClickListener(onBtnRequestClicked);
			} else {
				btnRequest.setEnabled(false);
				btnRequest.setTextColor(COLOR_DISABLED);
			}

			btnSendMessage = (TextView) findViewById(R.id.btnSendMessage);
			btnSendMessage.setOnClickListener(onBtnSendMessageClicked);

			btnUpload.setVisibility(View.GONE);

			// The common-activities and friends section is inflated from its stub only for another
			// user's profile.
			View view = ((ViewStub) findViewById(R.id.vsCommons)).inflate();
			updateCommons(view);
		}

		List<UserPhoto> photos = user.getUserPhotos();
		carousel.updateItems(photos, onPhotoClicked);

		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the inflated section: shared activities, a grid of friends and a link to the user's
	 * circle, each hidden or left out when it is empty.
	 */
	private void updateCommons(View view) {
		int activitiesCount = user.getCommonActivitiesCount();
		// With no shared activities the header is hidden rather than showing a zero count.
		if (activitiesCount > 0) {
			ViewHelper.setText(view, R.id.tvCommonActivities, getString(
					R.string.format_common_activities, activitiesCount));
			FlattenedList flCommonActivities = (FlattenedList) view
					.findViewById(R.id.flCommonActivities);
			flCommonActivities.update(user.getCommonActivities());
		} else {
			((TextView) findViewById(R.id.tvCommonActivities))
					.setVisibility(View.GONE);
		}

		int commonFriendsCount = user.getCommonFriendsCount();
		ViewHelper
				.setText(view, R.id.tvCommonFriends, getString(
						R.string.format_common_friends, user.hisOrHer(),
						commonFriendsCount));
		List<SimpleUser> friends = user.getFriends();
		int size = friends.size();
		if (size > 0) {
			AvatarListAdapter adapter = new AvatarListAdapter(this, friends,
					usernameString);
			((GridView) findViewById(R.id.gvCommonFriends)).setAdapter(adapter);
			// With one to four friends the grid height is fixed at 75dp converted to pixels; with
			// five or more the layout's own height is kept.
			if (size <= 4) {
				GridView gv = (GridView) findViewById(R.id.gvCommonFriends);
				ViewGroup.LayoutParams param = gv.getLayoutParams();
				param.height = Util.dpToPx(75);
			}
		} else {
			((GridView) findViewById(R.id.gvCommonFriends))
					.setVisibility(View.GONE);
		}

		// The link to the user's circle is shown only when the friend count is positive, e.g. "3"
		// appears in the formatted text.
		if (user.getFriendsCount() > 0) {
			ClickableTextView btnViewCircle = (ClickableTextView) findViewById(R.id.btnViewCircle);
			btnViewCircle.setText(getString(R.string.format_view_others_circle,
					user.hisOrHer(), user.getFriendsCount()));
			btnViewCircle.setVisibility(View.VISIBLE);
			btnViewCircle.setOnClickListener(onBtnViewCircleClicked);
		}
	}

	/**
	 * Gallery pick with crop extras; nothing starts if no cropped-file path is available.
	 */
	private void startGetPhotoActivity() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		if (setCropExtras(intent)) {
			startActivityForResult(intent, REQUEST_PHOTO);
		}
	}

	/**
	 * The camera writes the full picture to tempphoto.jpg; cropping happens later in
	 * onActivityResult.
	 */
	private void startTakePhotoActivity() {
		Uri tempUri = getTempUri();
		if (tempUri != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			startActivityForResult(intent, REQUEST_CAMERA);
		}
	}

	/**
	 * Asks for a square 1:1 crop scaled to 480x480 and saved as JPEG to tempphoto_f.jpg. Returns
	 * false and leaves the intent unchanged when no path exists.
	 */
	private boolean setCropExtras(Intent intent) {
		boolean res = false;

		Uri uri = getTargetUri();
		if (uri != null) {
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 480);
			intent.putExtra("outputY", 480);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
			res = true;
		}

		return res;
	}

	/**
	 * Gallery: REQUEST_PHOTO uploads the cropped file. Camera: REQUEST_CAMERA opens the crop
	 * action on the raw file under REQUEST_PHOTO, so its result comes back here and is uploaded.
	 * Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PHOTO) {
				Uri uri = getTargetUri();
				uploadPhoto(uri);
			} else {
				Uri uri = getTempUri();
				if (uri != null) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					setCropExtras(intent);
					startActivityForResult(intent, REQUEST_PHOTO);
				}
			}
		}
	}

	/**
	 * The dialog is stored in pgDialog so uploadHandler can dismiss it; a null uri shows the
	 * failure toast instead.
	 */
	private void uploadPhoto(Uri uri) {
		if (uri != null) {
			pgDialog = ProgressDialog.show(this, "",
					getString(R.string.prompt_uploading));

			User.uploadPhoto(uri, uploadHandler);
		} else {
			ViewHelper.showToast(this, R.string.prompt_upload_failed);
		}
	}

	/**
	 * Raw camera output path; null when IOHelper gives no cache path.
	 */
	private Uri getTempUri() {
		Uri uri = null;

		String path = IOHelper.getCacheFilePath("tempphoto.jpg", false);
		if (path == null) {
			LogHelper.e(LOGTAG, "WTF");
		} else {
			uri = Uri.fromFile(new File(path));
		}

		return uri;
	}

	/**
	 * Cropped-image path that the crop writes and the upload reads; null when no cache path is
	 * available.
	 */
	private Uri getTargetUri() {
		Uri uri = null;

		String path = IOHelper.getCacheFilePath("tempphoto_f.jpg", false);
		if (path == null) {
			LogHelper.e(LOGTAG, "WTF");
		} else {
			uri = Uri.fromFile(new File(path));
		}

		return uri;
	}

	private void setText(int id, String format, Object... args) {
		setText(id, null, format, args);
	}

	/**
	 * With no args the format string is the text as is; otherwise it is formatted. Empty or null
	 * text hides the view instead of setting it. The label goes in front only after that check, so
	 * a field with no value never shows a bare label.
	 */
	private void setText(int id, String label, String format, Object... args) {
		TextView tv = (TextView) findViewById(id);
		String text = args.length > 0 ? String.format(format, args) : format;
		if (Util.isNullOrEmpty(text)) {
			tv.setVisibility(View.GONE);
		} else {
			if (label != null) {
				text = label + text;
			}
			tv.setText(text);
		}
	}

	/**
	 * Reports the screen's pause and resume to the MobclickAgent analytics session.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		finishOrClearTop();
	}

	/**
	 * Used by the back button and the system back key. With totallyReload it brings MainActivity
	 * forward with FLAG_ACTIVITY_CLEAR_TOP before finishing; otherwise it only finishes.
	 */
	public void finishOrClearTop() {
		if (totallyReload) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}
}
