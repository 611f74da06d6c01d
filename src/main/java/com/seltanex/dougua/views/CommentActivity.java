package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.CommentListAdapter;
import com.seltanex.dougua.controls.AudioPlayer;
import com.seltanex.dougua.controls.ImagePlus;
import com.seltanex.dougua.controls.ProgressBar;
import com.seltanex.dougua.helper.DateHelper;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Comment;
import com.seltanex.dougua.models.Live;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends ListActivity {
	private Live live;
	/**
	 * Set after a successful like change, so that going back reports RESULT_OK.
	 */
	private boolean changed = false;
	
	private ProgressBar pgb;
	private TextView tvLikeCount;
	private ImageView imgLike;
	private ImageView btnSend;
	private EditText txtContent;
	private CommentListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment);

		Global.initialize(this);
		((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String json = getIntent().getStringExtra("json");
		// A parse failure leaves live null. The screen then only wires the back button and loads
		// nothing.
		try{
			live = new Live(new JSONObject(json));
		}catch(JSONException je){}

		if (live != null){
			setListHeader();
			pgb = (ProgressBar)findViewById(R.id.pgb);

			txtContent = (EditText)findViewById(R.id.txtContent);
			if (Global.prefEnterToSend)
				txtContent.setOnKeyListener(keyListener);

			btnSend = (ImageView)findViewById(R.id.btnSend);
			// Stays disabled until the comment list loads, and again while a send is in flight.
			btnSend.setEnabled(false);
			btnSend.setOnClickListener(onBtnSendClicked);
			
			Comment.list(live.getId(), handler);
		}
	}
	
	private void setListHeader(){
		ImagePlus avatar = (ImagePlus) findViewById(R.id.avatar);
		avatar.setRoundedCorner(true);
		avatar.setImageDrawable(live.getAvatar());

		((TextView)findViewById(R.id.tvUsername)).setText(live.getUsername());
		((TextView)findViewById(R.id.tvCreateAt)).setText(DateHelper.prettifyDate(live.getSendTime()));
		((TextView)findViewById(R.id.tvCommentCount)).setText(String.valueOf(live.getCommentCount()));
		tvLikeCount = ((TextView)findViewById(R.id.tvLikeCount));
		tvLikeCount.setText(String.valueOf(live.getLikeCount()));
		
		imgLike = ((ImageView)findViewById(R.id.imgLike));
		imgLike.setOnClickListener(onLikeClicked);
		if (!live.isLike()){
			imgLike.setImageResource(R.drawable.dislike);
			tvLikeCount.setTextColor(getResources().getColor(R.color.dislike));
		}

		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.comment_header, null, false);
		TextView tvContent = (TextView) layout.findViewById(R.id.tvContent);
		// There are three kinds of content: text, voice, and otherwise a picture. Only pictures
		// get the view-photo click and the download menu.
		if (live.isText()){
			tvContent.setText(live.getContent());
			tvContent.setPadding(0, Util.dpToPx(5), 0, 0);
		} else if (live.isVoice()){
			((AudioPlayer)layout.findViewById(R.id.player)).setSource(live.getContent(), live.getExtra());
		} else {
			ImagePlus imgPicture = (ImagePlus) layout.findViewById(R.id.imgPicture);
			imgPicture.setImageDrawable(live.getContent());
			imgPicture.setVisibility(View.VISIBLE);
			imgPicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CommentActivity.this, ViewPhotoActivity.class);
					intent.putExtra("url", live.getContent());
					startActivity(intent);
				}
			});
			
			// imgMore is looked up in the activity layout, not in the inflated header.
			ImageView imgMore = (ImageView) findViewById(R.id.imgMore);
			imgMore.setOnClickListener(onMoreClicked);
			imgMore.setVisibility(View.VISIBLE);
		}
		// Non-text items show the description under the media, or hide the text view when the
		// description is null or empty.
		if (!live.isText()){
			String description = live.getDescription();
			if (!Util.isNullOrEmpty(description))
				tvContent.setText(description);
			else
				tvContent.setVisibility(View.GONE);
		}

		getListView().addHeaderView(layout);
		adapter = new CommentListAdapter(this, new ArrayList<Comment>());
		setListAdapter(adapter);
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, CommentActivity.this)){
				List<Comment> comments = Comment.safelyGetListFromObj(msg.obj);
				adapter.updateDatasource(comments);
				btnSend.setEnabled(true);
			}
			// The progress bar is hidden on failure too.
			pgb.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener onBtnSendClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String text = txtContent.getText().toString();
			// Empty text is rejected. Text of up to 255 characters is sent, and 256 or more is
			// rejected.
			if (Util.isNullOrEmpty(text))
				ViewHelper.showToast(CommentActivity.this, R.string.prompt_message_empty);
			else if (text.length() > 255)
				ViewHelper.showToast(CommentActivity.this, R.string.prompt_message_too_long);
			else{
				btnSend.setEnabled(false);
				pgb.setVisibility(View.VISIBLE);
				Comment.create(live.getId(), text, sentHandler);
			}
		}
	};
	
	/**
	 * On success the activity closes with RESULT_OK. On failure sending is enabled again, so the
	 * user can retry.
	 */
	private Handler sentHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (ViewHelper.checkResult(msg, CommentActivity.this)){
				ViewHelper.showToast(CommentActivity.this, R.string.prompt_message_sent);
				setResult(RESULT_OK);
				finish();
			}else
				btnSend.setEnabled(true);
			pgb.setVisibility(View.GONE);
			super.handleMessage(msg);
		}
	};
	
	private View.OnClickListener onMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this);
			
			builder.setTitle(R.string.menu_download_picture);
			builder.setItems(
					new String[] {
							getString(R.string.menu_download_thumbnail),
							getString(R.string.menu_download_original, Util.prettifyFilesize(live.getPictureFilesize()))
							}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							// The file is named after the current millisecond count plus ".jpg". A
							// null path is reported as no SD card.
							final String savePath = IOHelper.getGallerPath(String.format("%d.jpg", System.currentTimeMillis()), false);
							if (savePath == null)
								ViewHelper.showToast(CommentActivity.this, R.string.prompt_no_sd_card);
							else{
								ViewHelper.showToast(CommentActivity.this, R.string.prompt_saving_picture);
								new Thread(){
									@Override
									public void run() {
										// Item 0 downloads the thumbnail URL held in content, and
										// item 1 downloads the original.
										String url = which == 0 ? live.getContent() : live.getOriginalPath();
										try {
											if (IOHelper.saveInternetContent(url, savePath))
												savedHandler.sendMessage(savedHandler.obtainMessage(0, savePath));
											else
												savedHandler.sendEmptyMessage(1);
										} catch (Exception ex) {
											savedHandler.sendEmptyMessage(1);
										}
									}
								}.start();
							}
						}
					}
			);
			builder.setNegativeButton(R.string.btn_cancel, null);
			builder.create().show();
		}
	};
	
	private Handler savedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what == 0 carries the saved path in obj.
			if (msg.what == 0)
				ViewHelper.showToast(CommentActivity.this, getString(R.string.format_picture_saved_to, msg.obj));
			else
				ViewHelper.showToast(CommentActivity.this, R.string.prompt_picture_save_failed);
			super.handleMessage(msg);
		}
	};

	/**
	 * Optimistic: the like flag and icon flip before the reply arrives, and imgLike stays disabled
	 * so requests cannot overlap.
	 */
	private View.OnClickListener onLikeClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			pgb.setVisibility(View.VISIBLE);
			imgLike.setEnabled(false);
			if (live.isLike())
				live.dislike(likeHandler);
			else
				live.like(likeHandler);
			live.setLike(!live.isLike());
			imgLike.setImageResource(live.isLike() ? R.drawable.like : R.drawable.dislike);
		}
	};
	
	private Handler likeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The count and colour come from the reply. A missing "like" key is read as true.
			if (ViewHelper.checkResult(msg, CommentActivity.this)){
				if (msg.obj instanceof JSONObject){
					JSONObject json = (JSONObject)msg.obj;
					boolean like = json.optBoolean("like", true);
					tvLikeCount.setText(String.valueOf(json.optInt("count")));
					tvLikeCount.setTextColor(getResources().getColor(like ? R.color.like : R.color.dislike));
				}
				changed = true;
			}else {
				// Reverts the optimistic flip made in onLikeClicked.
				live.setLike(!live.isLike());
				imgLike.setImageResource(live.isLike() ? R.drawable.like : R.drawable.dislike);
			}
			pgb.setVisibility(View.GONE);
			imgLike.setEnabled(true);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Enter is consumed on key down even while sending is disabled, so no newline is typed. Only
	 * registered when prefEnterToSend is on.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean r = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if (keyCode == KeyEvent.KEYCODE_ENTER){
					r = true;
					if (btnSend.isEnabled())
						btnSend.performClick();
				}
			}
			return r;
		}
	};
	
	@Override
	public void onBackPressed(){
		// Reports RESULT_OK only if the like state changed.
		if (changed)
			setResult(RESULT_OK);
		finish();
	}
	
}
