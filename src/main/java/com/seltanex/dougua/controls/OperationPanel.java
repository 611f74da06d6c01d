/*
 * Shows, for one activity, a tip line and the join, refuse, check-in, exit and cancel buttons that
 * fit that activity's state. update must run first: it stores the activity model and the detail
 * screen, which the click listener and every result handler use, then picks what to show. Join and
 * check-in clicks send their request at once. Exit, cancel and refuse first pass through one
 * shared confirm dialog, and the dialogMode field decides which request gets the typed reason.
 * Each request answers through its own Handler, which updates the model and buttons or closes the
 * detail screen.
 */
package com.seltanex.dougua.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.models.Activity;
import com.seltanex.dougua.models.Joining;
import com.seltanex.dougua.views.ActivityDetailActivity;
import com.seltanex.dougua.views.ViewHelper;

public class OperationPanel extends LinearLayout {

	/**
	 * Modes of the shared confirm dialog; dialogMode holds the one in effect when OK is pressed.
	 */
	private static final int DIALOG_EXIT = 0;
	private static final int DIALOG_CANCEL = 1;
	private static final int DIALOG_REFUSE = 2;

	private int dialogMode = DIALOG_EXIT;
	
	/**
	 * These three are set by update, and the click and result handlers dereference the last two,
	 * so update must run before any button is clicked.
	 */
	private Context context;
	private Activity activity;
	private ActivityDetailActivity detailActivity;

	private LayoutInflater inflater;
	private AlertDialog dialog;
	private TextView tvTip;
	public Button btnExit;
	public Button btnCancel;
	public Button btnCheckin;
	public Button btnJoin;
	public Button btnRefuse;

	/**
	 * One listener serves all five buttons, told apart by view id.
	 */
	private OnClickListener onBtnClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Exit, cancel and refuse only open the dialog, so only join and check-in enter the
			// waiting state; their handlers restore the normal state when the result fails.
			if (id != R.id.btnExit && id != R.id.btnCancel && id != R.id.btnRefuse) {
				ViewHelper.setButtonWaitingState(v);
			}

			switch (id) {
			case R.id.btnExit:
				dialogMode = DIALOG_EXIT;
				showConfirmDialog(R.string.dlg_confirm_exit_activity);
				break;
				
			case R.id.btnCheckin:
				Joining.checkin(activity.getId(), checkinHandler);
				break;

			case R.id.btnCancel:
				dialogMode = DIALOG_CANCEL;
				showConfirmDialog(R.string.dlg_confirm_cancel_activity);
				break;

			case R.id.btnJoin:
				Joining.create(activity.getId(), joinHandler);
				break;

			case R.id.btnRefuse:
				dialogMode = DIALOG_REFUSE;
				showConfirmDialog(R.string.dlg_refuse);
				break;
			}
		}
	};

	/**
	 * On success the local model is changed to the joined state, with its count raised by one, so
	 * the screen matches without a reload, and the buttons switch from join and refuse to exit and
	 * check-in.
	 */
	private Handler joinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, context)) {
				activity.setType("joined");
				activity.setJoiningCount(activity.getJoiningCount() + 1);
				detailActivity.showJoinSuccessDialog(activity.isInviteOnly());
				detailActivity.addMyself();
				btnJoin.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				btnExit.setVisibility(View.VISIBLE);
				btnCheckin.setVisibility(View.VISIBLE);
			} else
				ViewHelper.setButtonNormalState(btnJoin);
			
			super.handleMessage(msg);
		}
	};

	private Handler refuseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success the dialog is closed before the detail screen is left.
			if (ViewHelper.checkResult(msg, context)) {
				if (dialog != null)
					dialog.dismiss();
				detailActivity.finishOrClearTop();
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Unlike refuse, exit and cancel ask the detail screen for a full reload before it finishes.
	 */
	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, context)) {
				if (dialog != null)
					dialog.dismiss();
				detailActivity.setTotallyReload(true);
				detailActivity.finishOrClearTop();
			}
			super.handleMessage(msg);
		}
	};

	private Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, context)) {
				if (dialog != null)
					dialog.dismiss();
				// The message object is cast to CharSequence, so a successful result must carry
				// its text there.
				ViewHelper.showToast(context, (CharSequence) msg.obj);
				detailActivity.setTotallyReload(true);
				detailActivity.finishOrClearTop();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Marks the model as checked in and hides exit, the same layout that changeUI gives a
	 * checked-in user.
	 */
	private Handler checkinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, context)) {
				activity.setCheckinStatus("checkined");
				btnCheckin.setText(R.string.btn_checkined);
				btnExit.setVisibility(View.GONE);
				ViewHelper.showToast(context, (CharSequence) msg.obj);
			} else
				ViewHelper.setButtonNormalState(btnCheckin);

			super.handleMessage(msg);
		}
	};

	/**
	 * Inflates the layout into this view itself and wires each button to the shared listener;
	 * which buttons show is left to the layout until update runs.
	 */
	public OperationPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.activity_operation, this, true);
		setOrientation(VERTICAL);

		tvTip = (TextView) findViewById(R.id.tvTip);
		btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(onBtnClicked);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(onBtnClicked);

		btnCheckin = (Button) findViewById(R.id.btnCheckin);
		btnCheckin.setOnClickListener(onBtnClicked);

		btnJoin = (Button) findViewById(R.id.btnJoin);
		btnJoin.setOnClickListener(onBtnClicked);

		btnRefuse = (Button) findViewById(R.id.btnRefuse);
		btnRefuse.setOnClickListener(onBtnClicked);
	}

	public void update(Activity activity, ActivityDetailActivity activityDetailActivity) {
		this.activity = activity;
		this.detailActivity = activityDetailActivity;

		// Only a normal activity gets buttons; a canceled one gets just a tip, and any other state
		// leaves the panel as inflated.
		if (activity.isNormal())
			changeUI();
		else if (activity.isCanceled())
			setTip(R.drawable.ruling, R.string.prompt_activity_canceled);
	}

	private void setTip(int icon, int txt) {
		tvTip.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		tvTip.setText(txt);
		tvTip.setVisibility(View.VISIBLE);
	}

	/**
	 * Three cases: an ended activity gets only a tip; a public or invited one gets join and maybe
	 * refuse; any other gets the check-in controls.
	 */
	private void changeUI() {
		if (activity.isAfterEnd()) {
			setTip(R.drawable.checkined, R.string.prompt_activity_ended);
		} else if (activity.isPublic() || activity.isInvited()) {
			btnJoin.setVisibility(View.VISIBLE);
			// Invite-only activities hide join unless this user is invited.
			if (activity.isInviteOnly()) {
				if (activity.isInvited()) {
					setTip(R.drawable.normal, R.string.prompt_activity_been_invited);
				} else {
					setTip(R.drawable.normal, R.string.prompt_activity_invite_only);
					btnJoin.setVisibility(View.GONE);
				}
			}
			
			if (activity.isInvited())
				btnRefuse.setVisibility(View.VISIBLE);

			// Once the activity has started, the ongoing tip replaces any invite tip set above,
			// because setTip overwrites the same view.
			if (!activity.isBeforeStart()) {
				setTip(R.drawable.ongoing, R.string.prompt_activity_ongoing);
			}
		} else {
			// After the check-in period only the tip shows and no buttons are made visible.
			if (activity.isAfterCheckinPeriod()) {
				setTip(R.drawable.ongoing, R.string.prompt_activity_ongoing);
			} else {
				if (activity.isBeforeCheckinPeriod()) {
					setTip(R.drawable.normal, R.string.prompt_activity_before_checkin);
				} else {
					setTip(R.drawable.checkin, R.string.prompt_activity_checkin);
				}

				// The owner may cancel; anyone else may exit only until checked in.
				if (activity.isMine()) {
					btnCancel.setVisibility(View.VISIBLE);
				} else if (!activity.isCheckined()) {
					btnExit.setVisibility(View.VISIBLE);
				}

				btnCheckin.setVisibility(View.VISIBLE);
				// A checked-in user sees the button disabled with its done label, and the tip is
				// hidden.
				if (activity.isCheckined()) {
					btnCheckin.setText(R.string.btn_checkined);
					btnCheckin.setEnabled(false);
					tvTip.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The dialog is built once and reused for all three modes; only the message text changes per
	 * call. That text is set after show, because the dialog installs its content view when it is
	 * first shown.
	 */
	private void showConfirmDialog(int content) {
		if (dialog == null) {
			View view = inflater.inflate(R.layout.confirm_dialog, this, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dlg_info).setView(view)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// The reason is read when OK is pressed, and dialogMode, set by the
							// click that opened the dialog, picks which request it goes to.
							String reason = ((EditText) dialog.findViewById(R.id.txt)).getText().toString();
							switch (dialogMode) {
							case DIALOG_EXIT:
								Joining.destroy(activity.getId(), reason, exitHandler);
								break;
							case DIALOG_CANCEL:
								activity.destroy(reason, cancelHandler);
								break;
							case DIALOG_REFUSE:
								Joining.refuse(activity.getId(), reason, refuseHandler);
								break;
							}
						}
					}).setNegativeButton(R.string.btn_cancel, null);

			dialog = builder.create();
		}

		dialog.show();
		((TextView) dialog.findViewById(R.id.tvContent)).setText(content);
	}
}
